/*
 * Search entry screen: the search button trims the typed text and, if anything is left, opens
 * SearchResultActivity with it as the "key" extra. Otherwise it shows a toast. The back icon
 * finishes the screen.
 */
package com.tellarix.qbxs.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.tellarix.qbxs.R;
import com.tellarix.qbxs.util.ToastUtil;

/**
 * 搜索: 输入书名或作者
 */
public class SearchActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText searchEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        searchEdit = (EditText) findViewById(R.id.et_search);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_search).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_search:
                String key = searchEdit.getText().toString().trim();
                // Text made only of spaces is empty after trimming, so it gets the toast instead
                // of a search.
                if (TextUtils.isEmpty(key)) {
                    ToastUtil.showToast("请输入搜索内容");
                    return;
                }
                Intent intent = new Intent(this, SearchResultActivity.class);
                intent.putExtra("key", key);
                // This screen is not finished, so back from the results returns here with the text
                // still entered.
                startActivity(intent);
                break;
        }
    }
}
