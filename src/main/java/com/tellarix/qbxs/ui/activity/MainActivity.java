/*
 * Main screen holding four tab fragments switched by a RadioGroup. onCreate reuses any fragments
 * the FragmentManager restored under the tags "tab0" to "tab3" and shows the first tab. It then
 * writes the device id and, if readable, the phone number into MyApplication statics, and starts
 * location updates. Each tab change adds its fragment the first time it is shown and hides the
 * others, so fragment state is kept rather than rebuilt.
 */
package com.tellarix.qbxs.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.widget.RadioGroup;

import com.tellarix.qbxs.MyApplication;
import com.tellarix.qbxs.R;
import com.tellarix.qbxs.ui.fragment.BookSelfFragment;
import com.tellarix.qbxs.ui.fragment.BookStoreFragment;
import com.tellarix.qbxs.ui.fragment.MaleSortFragment;
import com.tellarix.qbxs.ui.fragment.TopFragment;
import com.tellarix.qbxs.util.LocationHelper;

/**
 * 主界面: 书架、书城、排行、分类四个标签
 */
public class MainActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener {

    /**
     * Array index i is both the tab index and the suffix of the fragment tag "tab" + i, so order
     * must match the order of the radio buttons.
     */
    private final Fragment[] fragments = {new BookSelfFragment(), new BookStoreFragment(),
            new TopFragment(), new MaleSortFragment()};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // 重建时复用 FragmentManager 恢复的标签页
        for (int i = 0; i < fragments.length; i++) {
            // After recreation the manager has already re-added the old fragments, so swapping
            // them in keeps showTab from adding fresh duplicates over them.
            Fragment restored = getSupportFragmentManager().findFragmentByTag("tab" + i);
            if (restored != null) fragments[i] = restored;
        }
        RadioGroup tabs = (RadioGroup) findViewById(R.id.rg_tabs);
        tabs.setOnCheckedChangeListener(this);
        // Every onCreate, including one after recreation, shows tab 0 first.
        showTab(0);

        // Every behaviour report carries the device, the phone number and the address.
        MyApplication.deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            // getLine1Number can return null, and then MyApplication.mobile keeps whatever value
            // it already had.
            String number = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
            if (number != null) {
                MyApplication.mobile = number;
            }
        } catch (SecurityException e) {
            // 较新的系统读取号码需要额外的权限
        }
        LocationHelper.startLocating(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The checked button's index among the group's children is used as the tab index, so the
        // group must hold only the four buttons, in fragment order.
        showTab(group.indexOfChild(group.findViewById(checkedId)));
    }

    /**
     * The fragment at index is added once, under its tag, and shown; every other fragment already
     * added is hidden, never removed. All changes go in one transaction.
     */
    private void showTab(int index) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            Fragment fragment = fragments[i];
            if (i == index) {
                if (!fragment.isAdded()) transaction.add(R.id.fl_content, fragment, "tab" + i);
                transaction.show(fragment);
            } else if (fragment.isAdded()) {
                transaction.hide(fragment);
            }
        }
        transaction.commit();
    }
}
