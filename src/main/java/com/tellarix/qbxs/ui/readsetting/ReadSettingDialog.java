/*
 * Shows a bottom-anchored, full-width dialog for reading text size and page mode, passing each
 * change straight to the PageLoader given at construction. onCreate sets the layout and looks up
 * the views before loading settings, filling the grid and binding listeners, since those steps use
 * the looked-up views. Text size and page mode start from the ReadSettings singleton. The grid's
 * highlighted cell follows the page mode by its ordinal position.
 */
package com.tellarix.qbxs.ui.readsetting;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.tellarix.qbxs.R;
import com.tellarix.qbxs.util.ReadSettings;
import com.tellarix.qbxs.ui.adapter.ReadStyleAdapter;
import com.tellarix.qbxs.widget.page.PageLoader;
import com.tellarix.qbxs.widget.page.PageMode;

public class ReadSettingDialog extends Dialog {
    private Activity activity;
    private PageLoader pageLoader;

    private ReadSettings settings;
    private int textSize;
    private PageMode pageMode;

    private TextView fontMinusView;
    private TextView fontPlusView;
    private GridView gridView;
    private ReadStyleAdapter adapter;

    public ReadSettingDialog(Activity activity, PageLoader pageLoader) {
        super(activity, R.style.ReadSettingDialog);
        this.activity = activity;
        this.pageLoader = pageLoader;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_read_setting);
        fontMinusView = (TextView) findViewById(R.id.tv_font_minus);
        fontPlusView = (TextView) findViewById(R.id.tv_font_plus);
        gridView = (GridView) findViewById(R.id.gridView);
        configureWindow();

        // Must run before initGridView, which reads pageMode to choose the highlighted cell.
        loadSettings();
        initGridView();
        bindListeners();
    }

    //配置Window
    private void configureWindow() {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
    }

    //加载阅读界面设置参数
    private void loadSettings() {
        // textSize is read once when the dialog is created; later changes are only passed on
        // to the page loader.
        settings = ReadSettings.getInstance();
        textSize = settings.getTextSize();
        pageMode = settings.getPageMode();
    }

    private void initGridView() {
        adapter = new ReadStyleAdapter(activity);
        // Grid positions are matched to PageMode ordinals, so the mode with ordinal 2 highlights
        // the third cell.
        adapter.setSelectedIndex(pageMode.ordinal());
        gridView.setAdapter(adapter);
    }

    private void bindListeners() {
        fontMinusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps the size at least 1: at size 1, 1 - 1 is 0, so it stays 1, yet the
                // unchanged size is still sent to the loader.
                if (textSize - 1 > 0) {
                    textSize--;
                }
                pageLoader.setTextSize(textSize);
            }
        });
        fontPlusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textSize++;
                pageLoader.setTextSize(textSize);
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes PageMode.values() directly, so the grid must have no more
                // cells than there are modes; the new mode reaches the loader before the highlight
                // moves.
                pageLoader.setPageMode(PageMode.values()[position]);
                adapter.setSelectedIndex(position);
                // Redraws the cells so the old highlight clears and the new one shows.
                adapter.notifyDataSetChanged();
            }
        });
    }
}
