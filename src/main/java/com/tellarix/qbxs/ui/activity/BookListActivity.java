/*
 * Lists the books of one category, named by the "title" extra, fetched ten at a time from a
 * category search endpoint. Pulling the header resets to page 1, clears the list and reloads;
 * pulling the footer advances page and appends the next page. Each reply is appended to books, the
 * adapter's backing list, and the no-data image shows only while that list is empty. A failed load
 * steps page back, so the same offset is requested next time. Tapping a row opens
 * BookDetailActivity with that Book.
 */
package com.tellarix.qbxs.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tellarix.qbxs.R;
import com.tellarix.qbxs.model.my.Book;
import com.tellarix.qbxs.ui.adapter.TopBookAdapter;
import com.tellarix.qbxs.util.ToastUtil;
import com.tellarix.qbxs.widget.PullToRefreshView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 分类列表
 */
public class BookListActivity extends AppCompatActivity {

    private ImageView backButton;

    private TextView titleText;

    private PullToRefreshView refreshView;

    private ListView listView;

    private ImageView noDataImage;

    /**
     * Category name from the intent; it is both the heading and the search key.
     */
    private String title;

    private TopBookAdapter bookListAdapter;

    /**
     * Backing list of bookListAdapter; it is cleared and appended in place, so the adapter must
     * keep this same instance.
     */
    private List<Book> books = new ArrayList<>();

    /**
     * One-based page number; combined with pageSize it gives the request offset.
     */
    private int page = 1;

    private int pageSize = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_list);
        title = getIntent().getStringExtra("title");
        backButton = (ImageView) findViewById(R.id.iv_back);
        titleText = (TextView) findViewById(R.id.tv_title);
        refreshView = (PullToRefreshView) findViewById(R.id.ptrv);
        listView = (ListView) findViewById(R.id.listView);
        noDataImage = (ImageView) findViewById(R.id.iv_no_data);
        titleText.setText(title);
        bookListAdapter = new TopBookAdapter(this, books);
        listView.setAdapter(bookListAdapter);
        refreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
            @Override
            public void onHeaderRefresh(PullToRefreshView view) {
                // The list is cleared before the request, so it stays empty until the new first
                // page arrives.
                page = 1;
                books.clear();
                bookListAdapter.notifyDataSetChanged();
                loadBooks();
            }
        });
        refreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
            @Override
            public void onFooterRefresh(PullToRefreshView view) {
                // page is advanced before the request and stepped back if the request fails.
                page++;
                loadBooks();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Book book = books.get(position);
                Intent intent = new Intent(BookListActivity.this, BookDetailActivity.class);
                intent.putExtra("book", book);
                startActivity(intent);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        loadBooks();
    }

    /**
     * 获取图书信息
     */
    private void loadBooks() {

        try {
            RequestParams params = new RequestParams("http://api.example/rest/searchbycategory");
            params.addHeader("Content-Type", "application/json");
            JSONObject json = new JSONObject();
            json.put("category", title);
            json.put("size", "" + pageSize);
            // offset is (page - 1) * pageSize; for example, page 3 with size 10 asks for items
            // starting at 20.
            json.put("offset", "" + ((page - 1) * pageSize));
            params.setBodyContent(json.toString());
            x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    Log.i("info", result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int error = jsonObject.getInt("error");
                        if (error == 0) {
                            String data = jsonObject.getString("data");
                            Gson gson = new Gson();
                            TypeToken<List<Book>> typeToken = new TypeToken<List<Book>>() {
                            };
                            List<Book> bookList = gson.fromJson(data, typeToken.getType());
                            // New results are appended, so consecutive pages build one growing
                            // list; an empty page adds nothing.
                            books.addAll(bookList);
                            bookListAdapter.notifyDataSetChanged();
                            if (books.size() > 0) {
                                noDataImage.setVisibility(View.GONE);
                            } else {
                                noDataImage.setVisibility(View.VISIBLE);
                            }
                        } else {
                            ToastUtil.showToast(jsonObject.getString("desc"));
                            // The page that failed is asked for again next time.
                            if (page > 1) page--;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Both completions are called because either pull could have started this
                    // load.
                    refreshView.onHeaderRefreshComplete();
                    refreshView.onFooterRefreshComplete();
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    ToastUtil.showToast("加载失败");
                    // The check keeps page from going below 1 when the first page fails.
                    if (page > 1) page--;
                    refreshView.onHeaderRefreshComplete();
                    refreshView.onFooterRefreshComplete();
                }

                @Override
                public void onCancelled(CancelledException cex) {
                }

                @Override
                public void onFinished() {
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
