/*
 * Shows a ranked list of books whose titles arrive in the intent's "list" extra. loadBooks makes
 * one searchBook Single per title and zips them, so the list is built only once every search has
 * answered. Titles with no match are dropped, and the rest keep their order. The searches run on
 * the io scheduler because each makes a blocking HTTP call, and the result is handled on the main
 * thread, where it fills the list given to TopBookAdapter. The subscription is kept so onDestroy
 * can stop searches still in flight, and tapping a row opens that book's detail screen.
 */
package com.tellarix.qbxs.ui.activity;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.SingleTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tellarix.qbxs.R;
import com.tellarix.qbxs.util.Logger;
import com.tellarix.qbxs.model.my.Book;
import com.tellarix.qbxs.ui.adapter.TopBookAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class TopActivity extends AppCompatActivity {

    private ImageView backImage;
    private TextView titleView;
    private ListView listView;
    private ImageView noDataImage;
    private TopBookAdapter adapter;
    private List<Book> books = new ArrayList<>();
    private String title;
    /**
     * Titles to look up, in display order. One search is made per entry.
     */
    private List<String> titles;
    private Disposable disposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top);

        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        // Unchecked cast of the Serializable extra, which must hold a List of String.
        titles = (List<String>) intent.getSerializableExtra("list");

        backImage = (ImageView) findViewById(R.id.iv_back);
        titleView = (TextView) findViewById(R.id.tv_title);
        listView = (ListView) findViewById(R.id.listView);
        noDataImage = (ImageView) findViewById(R.id.iv_no_data);

        titleView.setText(title);

        adapter = new TopBookAdapter(this, books);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Book book = books.get(position);
                Intent intent= new Intent(TopActivity.this, BookDetailActivity.class);
                intent.putExtra("book", book);
                startActivity(intent);
            }
        });

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Loaded once per onCreate; this screen has no pull-to-refresh.
        loadBooks();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 离开页面时停止尚未完成的搜索
        if (disposable != null) {
            disposable.dispose();
        }
    }

    /**
     * 网络加载书籍
     */
    private void loadBooks() {

        // The sources keep title order, and zip returns results in that same order, so the list
        // keeps the ranking.
        List<SingleSource<Book>> sources = new ArrayList<>();
        for (int i=0; i<titles.size(); i++) {
            sources.add(searchBook(titles.get(i)));
        }

        Single.zip(sources, new Function<Object[], List<Book>> () {

            @Override
            public List<Book> apply(Object[] singles) {
                List<Book> result = new ArrayList<Book>();
                for (int i = 0; i < singles.length; i++) {
                    Book book = (Book) singles[i];
                    // A title with no hit comes back from searchBook as a bare new Book(). It is
                    // skipped here when its id is empty instead of being shown blank.
                    if (TextUtils.isEmpty(book.getId())) {
                        // 该书籍没有找到，继续
                        continue;
                    }
                    result.add(book);
                }
                return result;
            }

        }).compose(new SingleTransformer<List<Book>, List<Book>>() {
            @Override
            public SingleSource<List<Book>> apply(Single<List<Book>> upstream) {
                // subscribeOn moves the blocking postSync calls off the main thread. observeOn
                // brings onSuccess back to the main thread for the adapter and views.
                return upstream.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
            }
        }).subscribe(new SingleObserver<List<Book>>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Kept so onDestroy can cancel the searches.
                disposable = d;
            }

            @Override
            public void onSuccess(List<Book> books) {
                // Appends to the field rather than to the parameter of the same name, which
                // shadows it.
                TopActivity.this.books.addAll(books);
                adapter.notifyDataSetChanged();

                if (TopActivity.this.books.size() > 0) {
                    noDataImage.setVisibility(View.GONE);
                } else {
                    noDataImage.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(Throwable e) {
                // If any single search fails, the whole zip fails. The failure is only logged, and
                // the list stays empty.
                Logger.errorWithDefaultTag(e);
            }
        });

    }

    /**
     * 按书名搜索，取第一条结果；没有结果时返回空的书籍
     */
    public Single<Book> searchBook(final String title) {

        // Asks for one result at offset 0, which is the top hit. If there are no hits, it emits an
        // empty Book instead of failing, so one missing title does not fail the whole zip. A
        // failed search fails it; after the screen is left, tryOnError drops the failure.
        return Single.create(new SingleOnSubscribe<Book>() {
            @Override
            public void subscribe(SingleEmitter<Book> e) {

                try {
                    RequestParams params=new RequestParams("http://s1.search.example/rest/searchbykeyword");
                    params.addHeader("Content-Type","application/json");

                    JSONObject object = new JSONObject();
                    object.put("keyword", title);
                    object.put("size", "1");
                    object.put("offset", "0");
                    params.setBodyContent(object.toString());
                    // Blocks the calling thread until the reply arrives, which is why loadBooks
                    // subscribes on the io scheduler.
                    String result = x.http().postSync(params, String.class);
                    JSONObject response = new JSONObject(result);
                    int error = response.getInt("error");
                    if (error == 0) {
                        String data = response.getString("data");
                        Gson gson = new Gson();
                        Type listType = new TypeToken<List<Book>>(){}.getType();
                        List<Book> books = gson.fromJson(data, listType);
                        if (books.size() > 0) {
                            e.onSuccess(books.get(0));
                        } else {
                            e.onSuccess(new Book());
                        }

                    } else {
                        e.tryOnError(new Throwable(response.getString("desc")));
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    // Request, parse and JSON errors all end up here and reach the zip as a
                    // failure.
                    e.tryOnError(throwable);
                }
            }
        });

    }


}
