/*
 * Shows keyword search results as a paged list with pull-to-refresh. onCreate reads the keyword
 * from the intent, hands the books list to TopBookAdapter and fetches the first page if the
 * network is up. Pulling the header resets to page 1 and fetches again; pulling the footer moves
 * to the next page. loadSearchResults posts the keyword with a size and offset worked out from
 * page and pageSize, appends the decoded books and reports the loaded titles. Tapping a row
 * reports the click and opens that book's detail screen.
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
import com.tellarix.qbxs.MyApplication;
import com.tellarix.qbxs.R;
import com.tellarix.qbxs.util.BehaviorUploader;
import com.tellarix.qbxs.util.NetworkUtil;
import com.tellarix.qbxs.util.ToastUtil;
import com.tellarix.qbxs.model.my.Book;
import com.tellarix.qbxs.ui.adapter.TopBookAdapter;
import com.tellarix.qbxs.widget.PullToRefreshView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class SearchResultActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView backImage;
    private TextView tvSearch;
    private PullToRefreshView refreshView;
    private ListView listView;
    private ImageView noDataImage, noNetImage;
    private TopBookAdapter adapter;
    private List<Book> books = new ArrayList<>();
    /**
     * page is 1-based and sets the request offset. It is moved forward before a footer load and
     * moved back when that load fails.
     */
    private int page = 1;
    private int pageSize = 10;
    private String key = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);

        // Replaces the empty default. getStringExtra gives null when the extra is absent, and that
        // value is then shown and sent as it is.
        key = getIntent().getStringExtra("key");

        backImage = (ImageView) findViewById(R.id.iv_back);
        tvSearch = (TextView) findViewById(R.id.tv_search);
        refreshView = (PullToRefreshView) findViewById(R.id.ptrv);
        listView = (ListView) findViewById(R.id.listView);
        noDataImage = (ImageView) findViewById(R.id.iv_no_data);
        noNetImage = (ImageView) findViewById(R.id.iv_no_net);

        tvSearch.setText(key);

        adapter = new TopBookAdapter(this, books);
        listView.setAdapter(adapter);

        refreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
            @Override
            public void onHeaderRefresh(PullToRefreshView view) {
                // Resets to the first page and empties the list, so the reply replaces the shown
                // results instead of extending them.
                page = 1;
                books.clear();
                adapter.notifyDataSetChanged();
                loadSearchResults(key);
            }
        });

        refreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
            @Override
            public void onFooterRefresh(PullToRefreshView view) {
                // Advanced before the request so loadSearchResults asks for the next offset. For
                // example, page 2 with pageSize 10 asks from offset 10.
                page += 1;
                loadSearchResults(key);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Builds "book:author" pairs for every loaded row, joined by commas (two rows give
                // "A:x,B:y"), and sends them with the clicked pair.
                String keys = "";
                for (int i=0; i<books.size(); i++) {
                    Book book = books.get(i);
                    if (i == 0) {
                        keys += book.getBook()+ ":" + book.getAuthor();
                    } else {
                        keys += "," + book.getBook()+ ":" + book.getAuthor();
                    }
                }

                Book book = books.get(position);
                String value = book.getBook() + ":" + book.getAuthor();
                // 上报搜索结果点击返回数据
                BehaviorUploader.reportSearchResult(MyApplication.deviceId, MyApplication.mobile, key, keys, value, MyApplication.address);

                // The whole Book goes in the "book" extra, so Book must be Parcelable or
                // Serializable for this putExtra overload.
                Intent intent= new Intent(SearchResultActivity.this, BookDetailActivity.class);
                intent.putExtra("book", book);
                startActivity(intent);
            }
        });

        backImage.setOnClickListener(this);
        tvSearch.setOnClickListener(this);

        // With no network, no request is made and only the no-network image is shown. The pull
        // listeners are still set, so a later pull tries again.
        if (NetworkUtil.isNetworkAvailable(this)) {
            loadSearchResults(key);
        } else {
            noNetImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Both the back arrow and the keyword text close this screen.
            case R.id.iv_back :
            case R.id.tv_search :
                finish();
                break;
        }
    }

    /**
     * 根据关键字进行请求
     * @param key 搜索关键字
     */
    private void loadSearchResults(final String key) {

        try {
            RequestParams params=new RequestParams("http://s1.search.example/rest/searchbykeyword");
            params.addHeader("Content-Type","application/json");

            JSONObject object = new JSONObject();
            object.put("keyword", key);
            object.put("size", pageSize+"");
            // Size and offset are sent as strings. With page 3 and pageSize 10, the offset is
            // "20".
            object.put("offset", (page-1)*pageSize+"");

            params.setBodyContent(object.toString());

            // The request runs asynchronously. Both onSuccess and onError end by closing the
            // header and footer spinners, whichever one started the load.
            x.http().post(params, new Callback.CommonCallback<String>() {

                @Override
                public void onSuccess(String result) {
                    Log.i("info", result);
                    try {
                        JSONObject object = new JSONObject(result);
                        int error = object.getInt("error");
                        if (error == 0) {
                            // 正常情况
                            String data = object.getString("data");
                            Gson gson = new Gson();
                            Type listType = new TypeToken<List<Book>>(){}.getType();
                            // Appends rather than replaces, so the list grows page by page. A
                            // header refresh has already cleared it.
                            books.addAll(gson.<List<Book>>fromJson(data, listType));
                            adapter.notifyDataSetChanged();

                            // Judged on the whole list, so an empty later page keeps the earlier
                            // rows and keeps the no-data image hidden.
                            if (books.size() > 0) {
                                noDataImage.setVisibility(View.GONE);
                            } else {
                                noDataImage.setVisibility(View.VISIBLE);
                            }

                            // 上报搜索结果数据
                            String keys = "";
                            // keys covers every book loaded so far, not only the page that just
                            // arrived.
                            for (int i=0; i<books.size(); i++) {
                                Book book = books.get(i);
                                if (i == 0) {
                                    keys += book.getBook()+ ":" + book.getAuthor();
                                } else {
                                    keys += "," + book.getBook()+ ":" + book.getAuthor();
                                }
                            }
                            BehaviorUploader.reportSearch(MyApplication.deviceId, MyApplication.mobile, key, keys, MyApplication.address);

                        } else {
                            // A nonzero error shows the server's desc text and leaves the list
                            // unchanged; the page that failed is asked for again next time.
                            String desc = object.getString("desc");
                            ToastUtil.showToast(desc);
                            if (page > 1) page--;
                        }
                    } catch (JSONException e) {
                        // A malformed reply is only logged, and the spinners are still closed
                        // below.
                        e.printStackTrace();
                    }

                    refreshView.onHeaderRefreshComplete();
                    refreshView.onFooterRefreshComplete();
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    ToastUtil.showToast("加载失败");
                    // Steps back a failed footer load so the next pull asks for the same offset.
                    // The check keeps page from going below 1.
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
            // Only building the request body can throw here, and when it does nothing is sent.
            e.printStackTrace();
        }

    }
}
