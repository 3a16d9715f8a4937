/*
 * Shows one book's details and lets the user open its catalog, start reading, add it to the shelf
 * or cache the whole book. onCreate wires the views, loads any stored download state, registers a
 * receiver for download broadcasts and posts a metadata request. The reply fills the views, loads
 * or builds the CollBookBean, parses the chapter list and starts a second request for other books
 * by the same author. The catalog, shelf and cache buttons do nothing until that chapter list is
 * non-empty. Shelf saves turn the chapters into BookChapterBean rows and write them with the book
 * through the DAO session; a cache request also hands downloadBook to DownloadService.
 */
package com.tellarix.qbxs.ui.activity;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tellarix.qbxs.MyApplication;
import com.tellarix.qbxs.R;
import com.tellarix.qbxs.db.DaoManager;
import com.tellarix.qbxs.model.bean.BookChapterBean;
import com.tellarix.qbxs.model.bean.CollBookBean;
import com.tellarix.qbxs.model.bean.DownloadBookBean;
import com.tellarix.qbxs.model.gen.CollBookBeanDao;
import com.tellarix.qbxs.model.gen.DaoSession;
import com.tellarix.qbxs.model.gen.DownloadBookBeanDao;
import com.tellarix.qbxs.model.my.Book;
import com.tellarix.qbxs.service.DownloadService;
import com.tellarix.qbxs.ui.adapter.BookAdapter;
import com.tellarix.qbxs.util.BehaviorUploader;
import com.tellarix.qbxs.util.Logger;
import com.tellarix.qbxs.util.ToastUtil;
import com.tellarix.qbxs.widget.LoadingDialog;
import com.tellarix.qbxs.widget.MyGridView;
import com.tellarix.qbxs.widget.page.ChapterInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.x;

/**
 * 书籍详情
 */
public class BookDetailActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView backButton;

    private ScrollView scrollView;

    private ImageView bookImage;

    private TextView bookNameText;

    private TextView authorText;
    private TextView statusText;

    private TextView categoryText;

    private TextView introText;

    private TextView lastChapterText;

    private LinearLayout catalogLayout;

    private MyGridView otherBooksGrid;

    private TextView cacheAllText;

    private TextView readText;

    private TextView addShelfText;

    private BookAdapter otherBooksAdapter;

    /**
     * Book passed in by the caller under the "book" extra; its id keys every lookup and request,
     * and its category goes into a newly built shelf record.
     */
    private Book book;

    /**
     * Book id taken from book. It keys the download-row lookup, the metadata request, chapter ids,
     * the filter on broadcasts and the exclusion of this book from the related list.
     */
    private String id;

    private DownloadReceiver receiver;

    /**
     * Download state for this book: the stored row, or a new row with status 0 when none exists.
     * It is replaced whenever a broadcast for this id arrives. Status 0, 1 and 2 select the idle,
     * caching and done labels.
     */
    private DownloadBookBean downloadBook;

    /**
     * Shelf record: the stored one if the book is on the shelf, otherwise one built from the
     * metadata reply and not yet saved. It is null until that reply succeeds.
     */
    private CollBookBean collBook;

    /**
     * Chapters parsed from the metadata reply. The list is empty until then, which keeps the
     * catalog, shelf and cache buttons inert. It is declared as an ArrayList so putExtra can take
     * it whole for CatalogActivity.
     */
    private ArrayList<ChapterInfo> chapters = new ArrayList<>();

    /**
     * Backing list of otherBooksAdapter. loadRelatedBooks fills it in place, so the adapter must
     * keep this same instance.
     */
    private List<Book> relatedBooks = new ArrayList<>();

    private LoadingDialog loadingDialog;

    /**
     * Whether the book is on the shelf. It is set from the database after the metadata reply, by
     * the shelf and cache buttons, and by ReadActivity's result.
     */
    private boolean isCollected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_detail);
        // The activity needs the "book" extra; the next line dereferences it at once.
        book = (Book) getIntent().getSerializableExtra("book");
        id = book.getId();
        loadingDialog = new LoadingDialog(this);
        backButton = (ImageView) findViewById(R.id.iv_back);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        bookImage = (ImageView) findViewById(R.id.iv_book);
        bookNameText = (TextView) findViewById(R.id.tv_book);
        authorText = (TextView) findViewById(R.id.tv_author);
        statusText = (TextView) findViewById(R.id.tv_status);
        categoryText = (TextView) findViewById(R.id.tv_category);
        introText = (TextView) findViewById(R.id.tv_intro);
        lastChapterText = (TextView) findViewById(R.id.tv_last_chapter_name);
        catalogLayout = (LinearLayout) findViewById(R.id.layout_catalog);
        otherBooksGrid = (MyGridView) findViewById(R.id.gv_other);
        cacheAllText = (TextView) findViewById(R.id.tv_cache_all);
        readText = (TextView) findViewById(R.id.tv_read);
        addShelfText = (TextView) findViewById(R.id.tv_add_bookshelf);
        // Returns the single stored download row for this book id, or null when the book was never
        // queued for download.
        downloadBook = DaoManager.getInstance().getDaoSession().getDownloadBookBeanDao().queryBuilder().where(DownloadBookBeanDao.Properties.BookId.eq(id)).unique();
        if (downloadBook == null) {
            downloadBook = new DownloadBookBean(id, 0);
        }
        // 0 is idle, 1 caching and 2 done; any other status leaves the layout's default label.
        switch (downloadBook.getStatus()) {
            case 0:
                cacheAllText.setText("全本缓存");
                break;
            case 1:
                cacheAllText.setText("缓存中...");
                break;
            case 2:
                cacheAllText.setText("缓存完成");
                break;
        }
        // The status string "0" shows serializing and "1" shows finished; any other value keeps
        // the layout's text.
        if ("0".equals(book.getStatus())) {
            statusText.setText("连载");
        } else if ("1".equals(book.getStatus())) {
            statusText.setText("完结");
        }
        if (TextUtils.isEmpty(book.getCategory())) {
            categoryText.setText("其它");
        } else {
            // Category may be a comma-separated list and only its first entry is shown, e.g. "A,B"
            // shows "A".
            categoryText.setText(book.getCategory().split(",")[0]);
        }
        otherBooksAdapter = new BookAdapter(this, relatedBooks);
        otherBooksGrid.setAdapter(otherBooksAdapter);
        // Tapping a related book starts another instance of this activity for that book, on top of
        // this one.
        otherBooksGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Book book = relatedBooks.get(position);
                Intent intent = new Intent(BookDetailActivity.this, BookDetailActivity.class);
                intent.putExtra("book", book);
                startActivity(intent);
            }
        });
        backButton.setOnClickListener(this);
        catalogLayout.setOnClickListener(this);
        cacheAllText.setOnClickListener(this);
        readText.setOnClickListener(this);
        addShelfText.setOnClickListener(this);
        receiver = new DownloadReceiver();
        // The receiver only hears broadcasts whose action is this app's package name.
        IntentFilter filter = new IntentFilter(getPackageName());
        registerReceiver(receiver, filter);
        // The dialog stays up until the metadata request succeeds or fails; both callbacks dismiss
        // it.
        loadingDialog.show();
        loadBookDetail();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.layout_catalog:
                // Chapters arrive only with a successful metadata reply, so an empty list means
                // the detail is not loaded yet or failed, and the tap is ignored.
                if (chapters.size() == 0) return;
                Intent catalogIntent = new Intent(this, CatalogActivity.class);
                catalogIntent.putExtra("bookId", id);
                catalogIntent.putExtra("isDetail", true);
                catalogIntent.putExtra("isCollected", isCollected);
                // collBook may be a record built from the reply and not yet stored; isCollected
                // tells the catalog which case it is.
                catalogIntent.putExtra("mCollBookBean", collBook);
                catalogIntent.putExtra("chapters", chapters);
                startActivity(catalogIntent);
                break;
            case R.id.tv_add_bookshelf:
                if (chapters.size() == 0) return;
                if (isCollected) {
                    ToastUtil.showToast("该书籍已加入书架");
                } else {
                    // saveBook works asynchronously, so the toast, the flag and the label change
                    // at once, before the rows are written.
                    saveBook(collBook, false);
                    ToastUtil.showToast("加入书架成功");
                    isCollected = true;
                    addShelfText.setText("已在书架");
                }
                break;
            case R.id.tv_cache_all:
                if (chapters.size() == 0) return;
                // Only status 0 starts a cache; 1 and 2 just report the current state.
                if (downloadBook.getStatus() == 0) {
                    loadingDialog.setMessage("已为您缓存");
                    loadingDialog.show();
                    // The dialog is a two-second confirmation, dismissed by a Handler on the main
                    // looper whether or not the download has begun.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            loadingDialog.dismiss();
                        }

                    }, 2000);
                    // A book already on the shelf goes straight to DownloadService. Otherwise
                    // saveBook with cacheAll true stores the book and its chapters first and
                    // starts the service itself once both writes are done.
                    if (isCollected) {
                        Intent intent = new Intent(this, DownloadService.class);
                        intent.putExtra("downloadBookBean", downloadBook);
                        startService(intent);
                    } else {
                        saveBook(collBook, true);
                        isCollected = true;
                        addShelfText.setText("已在书架");
                    }
                } else if (downloadBook.getStatus() == 1) {
                    ToastUtil.showToast("正在缓存，请稍等...");
                } else if (downloadBook.getStatus() == 2) {
                    ToastUtil.showToast("书籍已缓存");
                }
                break;
            case R.id.tv_read:
                // collBook is null until the metadata reply succeeds, so reading is unavailable
                // before then. The browse event is reported before ReadActivity opens, and request
                // code 100 brings the shelf state back through onActivityResult.
                if (collBook != null) {
                    BehaviorUploader.reportBrowseBook(MyApplication.deviceId, MyApplication.mobile, collBook.getBook(), collBook.getAuthor(), MyApplication.address);
                    Intent readIntent = new Intent(BookDetailActivity.this, ReadActivity.class);
                    readIntent.putExtra("extra_is_collected", isCollected);
                    readIntent.putExtra("extra_coll_book", collBook);
                    startActivityForResult(readIntent, 100);
                }
                break;
        }
    }

    /**
     * 获取图书信息
     */
    private void loadBookDetail() {
        try {
            // Posts the JSON body {"row": id} to the metadata endpoint.
            RequestParams params = new RequestParams("http://api.example/rest/bookmetainfo");
            params.addHeader("Content-Type", "application/json");
            JSONObject json = new JSONObject();
            json.put("row", id);
            params.setBodyContent(json.toString());
            x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    Log.i("info", result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // error 0 means success; any other value shows the server's desc text
                        // instead.
                        int error = jsonObject.getInt("error");
                        if (error == 0) {
                            JSONObject dataObject = jsonObject.getJSONObject("data");
                            // A missing key makes getString or getInt throw JSONException, which
                            // skips the rest of the parse; the dialog is still dismissed below.
                            String img = dataObject.getString("m:image");
                            String book = dataObject.getString("m:book");
                            String author = dataObject.getString("m:author");
                            String intro = dataObject.getString("m:intro");
                            String status = dataObject.getString("m:status");
                            String source = dataObject.getString("m:source");
                            String updateTime = dataObject.getString("m:update");
                            int lastChapterId = dataObject.getInt("m:last_chapter_id");
                            String lastChapterName = dataObject.getString("m:last_chapter_name");
                            ImageOptions imageOptions = new ImageOptions.Builder()
                                    .setImageScaleType(ImageView.ScaleType.FIT_XY)
                                    .setLoadingDrawableId(R.drawable.book_default)
                                    .setFailureDrawableId(R.drawable.book_default)
                                    .setUseMemCache(true)
                                    .build();
                            if (img != null) {
                                x.image().bind(bookImage, img, imageOptions);
                            }
                            bookNameText.setText(book);
                            authorText.setText("作者:" + author);
                            introText.setText(intro);
                            lastChapterText.setText(lastChapterName);
                            // The related-books request is fired as soon as the author is known,
                            // while this method goes on filling the detail.
                            loadRelatedBooks(author);
                            scrollView.scrollTo(0, 0);
                            // A stored shelf record wins over the reply and is kept as is.
                            // Otherwise a fresh record is built from the reply fields plus the
                            // category of the passed-in book, and it is stored only when the shelf
                            // or cache button is used.
                            collBook = queryCollBook(id);
                            if (collBook != null) {
                                isCollected = true;
                                addShelfText.setText("已在书架");
                            } else {
                                addShelfText.setText("加入书架");
                                collBook = buildCollBook(id, book, author, intro, source, img, status, BookDetailActivity.this.book.getCategory(), updateTime, lastChapterId, lastChapterName);
                            }
                            // 章节标题在 m:c{序号}n 字段中，只收录同时带有 m:c{序号}c 的章节
                            for (int i = 1; i <= lastChapterId; i++) {
                                // Numbers run from 1 to lastChapterId and each must have both
                                // keys. For example, with lastChapterId 5 and no "m:c3c", the list
                                // holds chapters 1, 2, 4 and 5. With lastChapterId 0 the list
                                // stays empty.
                                if (dataObject.has("m:c" + i + "n") && dataObject.has("m:c" + i + "c")) {
                                    ChapterInfo chapterInfo = new ChapterInfo();
                                    // The chapter id is the book id, "_" and the chapter number.
                                    // For example, book "b7" chapter 12 gives "b7_12", which no
                                    // other book's chapter can share.
                                    chapterInfo.setId(id + "_" + i);
                                    chapterInfo.setBook(book);
                                    chapterInfo.setAuthor(author);
                                    chapterInfo.setSource(source);
                                    chapterInfo.setBookId(id);
                                    chapterInfo.setTitle(dataObject.getString("m:c" + i + "n"));
                                    chapters.add(chapterInfo);
                                }
                            }
                        } else {
                            // On a non-zero error, chapters stay empty, so the catalog, shelf and
                            // cache buttons remain inert.
                            ToastUtil.showToast(jsonObject.getString("desc"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reached after both a parsed reply and a parse failure, so the dialog never
                    // outlives a successful response.
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // A network failure leaves chapters empty and collBook null, so the buttons
                    // stay inert and reading stays unavailable.
                    ToastUtil.showToast("加载失败");
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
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

    /**
     * 加载相关推荐书籍
     *
     * @param author 作者
     */
    private void loadRelatedBooks(String author) {
        try {
            // Searches with the author's name as the keyword, asking for 3 results from offset 0.
            RequestParams params = new RequestParams("http://api.example/rest/searchbykeyword");
            params.addHeader("Content-Type", "application/json");
            JSONObject json = new JSONObject();
            json.put("keyword", author);
            json.put("size", "3");
            json.put("offset", "0");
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
                            List<Book> books = gson.fromJson(data, typeToken.getType());
                            int count = 0;
                            for (Book b : books) {
                                // The current book can appear among its own author's results and
                                // is skipped before counting. At most three others are kept, e.g.
                                // results [this, A, B] give [A, B].
                                if (id.equals(b.getId())) continue;
                                if (count >= 3) break;
                                relatedBooks.add(b);
                                count++;
                            }
                            // Refreshes the grid from relatedBooks, which now holds the new
                            // entries.
                            otherBooksAdapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Failures are ignored and the grid simply stays empty.
                @Override
                public void onError(Throwable ex, boolean isOnCallback) {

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

    /**
     * Returns the stored shelf record with this id, or null when the book is not on the shelf.
     */
    private CollBookBean queryCollBook(String bookId) {
        return DaoManager.getInstance().getDaoSession()
                .getCollBookBeanDao()
                .queryBuilder()
                .where(CollBookBeanDao.Properties.Id.eq(bookId))
                .unique();
    }

    /**
     * Copies the metadata fields into a new CollBookBean without saving it; saveBook stores it
     * later.
     */
    public CollBookBean buildCollBook(String id, String book, String author,
                                  String intro, String source, String image, String status, String category, String update,
                                  int last_chapter_id, String last_chapter_name) {
        CollBookBean collBook = new CollBookBean();
        collBook.setId(id);
        collBook.setBook(book);
        collBook.setAuthor(author);
        collBook.setIntro(intro);
        collBook.setSource(source);
        collBook.setImage(image);
        collBook.setStatus(status);
        collBook.setCategory(category);
        collBook.setUpdate(update);
        collBook.setLast_chapter_id(last_chapter_id);
        collBook.setLast_chapter_name(last_chapter_name);
        return collBook;
    }

    /**
     * 存储书籍信息
     *
     * @param collBook 要存储的书籍
     * @param cacheAll 存储后是否开始全本缓存
     */
    public void saveBook(final CollBookBean collBook, final boolean cacheAll) {
        Single.create(new SingleOnSubscribe<List<BookChapterBean>>() {
            @Override
            public void subscribe(SingleEmitter<List<BookChapterBean>> e) {
                List<BookChapterBean> beans = new ArrayList<>();
                // Reads the chapters field when the Single runs, so it is meant to run only after
                // the metadata reply has filled it; the size checks in onClick ensure that.
                for (ChapterInfo chapterInfo : chapters) {
                    BookChapterBean bean = new BookChapterBean();
                    bean.setId(chapterInfo.getId());
                    bean.setBook(chapterInfo.getBook());
                    bean.setAuthor(chapterInfo.getAuthor());
                    bean.setSource(chapterInfo.getSource());
                    bean.setName(chapterInfo.getTitle());
                    bean.setBookId(chapterInfo.getBookId());
                    beans.add(bean);
                }
                // Each ChapterInfo becomes one BookChapterBean with the same id, so the id format
                // from the parse loop becomes the row key.
                e.onSuccess(beans);
            }
        })
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable d) {
                        onSubscribe(d);
                    }

                    public void onSubscribe(Disposable d) {
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<BookChapterBean>>() {
                    @Override
                    public void accept(List<BookChapterBean> bookChapters) {
                        // Runs on the main thread, as observeOn selects; it only dispatches the
                        // writes, which happen on other threads.
                        saveChapters(bookChapters);
                    }

                    public void saveChapters(List<BookChapterBean> bookChapters) {
                        collBook.setBookChapters(bookChapters);
                        final DaoSession daoSession = DaoManager.getInstance().getDaoSession();
                        // With cacheAll, the writes run on a new thread and DownloadService starts
                        // only after both inserts. Without it, the writes are queued as one
                        // transaction on an async session and nothing waits for them.
                        if (cacheAll) {
                            new Thread() {
                                public void run() {
                                    if (collBook.getBookChapters() != null) {
                                        // insertOrReplace means saving the same book again
                                        // overwrites its chapter rows by id rather than adding
                                        // copies.
                                        daoSession.getBookChapterBeanDao().insertOrReplaceInTx(collBook.getBookChapters());
                                    }
                                    daoSession.insertOrReplace(collBook);
                                    Intent intent = new Intent(BookDetailActivity.this, DownloadService.class);
                                    intent.putExtra("downloadBookBean", downloadBook);
                                    startService(intent);
                                }

                            }.start();
                        } else {
                            daoSession.startAsyncSession().runInTx(new Runnable() {
                                public void run() {
                                    if (collBook.getBookChapters() != null) {
                                        daoSession.getBookChapterBeanDao().insertOrReplaceInTx(collBook.getBookChapters());
                                    }
                                    daoSession.insertOrReplace(collBook);
                                }
                            });
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        handleError(throwable);
                    }

                    // A failure is only logged; the shelf flag and label already set by the caller
                    // are not rolled back.
                    public void handleError(Throwable throwable) {
                        Logger.errorWithDefaultTag(throwable);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; the receiver must be unregistered before the
        // activity goes away.
        unregisterReceiver(receiver);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply to request 100 from ReadActivity that carries data updates the
        // shelf state; a missing extra counts as not collected.
        if (RESULT_OK == resultCode) {
            if (requestCode == 100) {
                if (data == null) return;
                isCollected = data.getBooleanExtra("isCollected", false);
                if (isCollected) {
                    addShelfText.setText("已在书架");
                } else {
                    addShelfText.setText("加入书架");
                }
            }
        }
    }

    /**
     * Tracks download progress for this book only. Broadcasts about other book ids are ignored,
     * and a status outside 0 to 2 keeps the previous label.
     */
    class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast on this action must carry a "downloadBookBean" extra, since its book
            // id is read at once.
            DownloadBookBean downloadBookBean = (DownloadBookBean) intent.getSerializableExtra("downloadBookBean");
            if (downloadBookBean.getBookId().equals(id)) {
                downloadBook = downloadBookBean;
                if (downloadBook.getStatus() == 0) {
                    cacheAllText.setText("全本缓存");
                }
                if (downloadBook.getStatus() == 1) {
                    cacheAllText.setText("缓存中...");
                }
                if (downloadBook.getStatus() == 2) {
                    cacheAllText.setText("缓存完成");
                }
            }
        }
    }
}
