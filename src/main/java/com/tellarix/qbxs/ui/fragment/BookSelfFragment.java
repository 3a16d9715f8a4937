/*
 * Shows the user's bookshelf as a grid, fills it from the local database or, on the first run,
 * from a recommendation list, and lets the user select and delete books. bookList is the one list
 * the adapter draws from, and checkedList holds one selection flag per bookList index while edit
 * mode is on. onResume picks the load path: loadLocalBooks, or fetchRecommend followed by
 * loadRecommendBooks, and whichever loads first calls refreshBookInfo once to pull fresh metadata
 * for network books. Network and database work runs on the io scheduler through RxJava Singles,
 * and results come back on the main thread to update bookList and the views.
 */
package com.tellarix.qbxs.ui.fragment;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.SingleTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tellarix.qbxs.MyApplication;
import com.tellarix.qbxs.R;
import com.tellarix.qbxs.db.DaoManager;
import com.tellarix.qbxs.util.BehaviorUploader;
import com.tellarix.qbxs.util.AppConfig;
import com.tellarix.qbxs.util.DensityUtil;
import com.tellarix.qbxs.util.FileUtils;
import com.tellarix.qbxs.util.Logger;
import com.tellarix.qbxs.util.NetworkUtil;
import com.tellarix.qbxs.util.PrefStore;
import com.tellarix.qbxs.util.ToastUtil;
import com.tellarix.qbxs.model.bean.BookRecordBean;
import com.tellarix.qbxs.model.bean.CollBookBean;
import com.tellarix.qbxs.model.gen.BookChapterBeanDao;
import com.tellarix.qbxs.model.gen.BookRecordBeanDao;
import com.tellarix.qbxs.model.gen.CollBookBeanDao;
import com.tellarix.qbxs.model.my.Book;
import com.tellarix.qbxs.ui.adapter.BookSelfAdapter;
import com.tellarix.qbxs.ui.activity.BookDetailActivity;
import com.tellarix.qbxs.ui.activity.ReadActivity;
import com.tellarix.qbxs.ui.activity.SearchActivity;
import com.tellarix.qbxs.widget.LoadingDialog;
import com.tellarix.qbxs.widget.page.DeleteResult;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class BookSelfFragment extends Fragment implements View.OnClickListener {

    private LoadingDialog loadingDialog;
    private GridView bookGridView;
    private ImageView deleteIcon;
    private ImageView searchIcon;
    private TextView cancelText;
    private ImageView noDataIcon;
    private ImageView noNetIcon;
    /**
     * Passed by reference to the adapter in onCreateView, so every change here must be followed by
     * notifyDataSetChanged for the grid to match.
     */
    private List<CollBookBean> bookList = new ArrayList<>();
    private BookSelfAdapter bookAdapter;
    private boolean inEditMode;
    /**
     * Indexed like bookList: entry i is true when book i is selected for deletion. It is filled on
     * entering edit mode and cleared on leaving it.
     */
    private ArrayList<Boolean> checkedList = new ArrayList<>();
    /**
     * Set from the stored preference in onResume; nothing else in this class reads it.
     */
    private boolean recommendLoaded = false;
    /**
     * Makes refreshBookInfo run only after the first successful load in this fragment instance,
     * not on every resume.
     */
    private boolean firstLoad = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params from the container are not applied to the
        // root view.
        View root = inflater.inflate(R.layout.fragment_book_self, null);
        loadingDialog = new LoadingDialog(getActivity());
        searchIcon = (ImageView) root.findViewById(R.id.iv_search);
        bookGridView = (GridView) root.findViewById(R.id.gridView);
        noDataIcon = (ImageView) root.findViewById(R.id.iv_no_data);
        noNetIcon = (ImageView) root.findViewById(R.id.iv_no_net);
        cancelText = (TextView) root.findViewById(R.id.tv_cancle);
        deleteIcon = (ImageView) root.findViewById(R.id.iv_delete);
        // The adapter keeps a reference to this fragment, so it can reach the edit state and
        // selection flags through the public getters below.
        bookAdapter = new BookSelfAdapter(getActivity(), bookList);
        bookAdapter.setFragment(this);
        bookGridView.setAdapter(bookAdapter);
        bookGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // In edit mode a tap only flips the selection flag at this position and swaps the
                // check image on the tapped cell; it never opens a book.
                if (inEditMode) {
                    ImageView imageView = (ImageView) view.findViewById(R.id.iv_checked);
                    Boolean checked = checkedList.get(position);
                    if (checked) {
                        imageView.setImageResource(R.drawable.ic_book_normal);
                        checkedList.set(position, false);
                    } else {
                        imageView.setImageResource(R.drawable.ic_book_check);
                        checkedList.set(position, true);
                    }
                } else {
                    final CollBookBean collBook = bookList.get(position);
                    if (collBook.isLocal()) {
                        String path = collBook.getImage();
                        File file = new File(path);
                    } else {
                        // A book with a saved reading record opens straight in the reader; one
                        // without a record goes to the detail page first.
                        BookRecordBean bookRecord = DaoManager.getInstance().getDaoSession().getBookRecordBeanDao().queryBuilder().where(BookRecordBeanDao.Properties.BookId.eq(collBook.getId())).unique();
                        if (bookRecord == null) {
                            // The detail page is given a Book holding only the id, status and
                            // category copied from the shelf entry.
                            Book book = new Book();
                            book.setId(collBook.getId());
                            book.setStatus(collBook.getStatus());
                            book.setCategory(collBook.getCategory());
                            Intent intent = new Intent(getActivity(), BookDetailActivity.class);
                            intent.putExtra("book", book);
                            startActivity(intent);
                        }else {
                            // Browsing is reported with the device id, mobile and address held as
                            // static fields on the application class.
                            BehaviorUploader.reportBrowseBook(MyApplication.deviceId, MyApplication.mobile, collBook.getBook(), collBook.getAuthor(), MyApplication.address);
                            Intent intent = new Intent(getActivity(), ReadActivity.class);
                            // Marks the book as already collected so the reader treats it as a
                            // shelf book.
                            intent.putExtra("extra_is_collected", true);
                            intent.putExtra("extra_coll_book", collBook);
                            startActivity(intent);
                        }

                    }
                }
            }
        });
        bookGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press while already in edit mode does nothing but consume the event.
                if (!inEditMode) {
                    // Resets every item to the unchecked image and appends one false per book, so
                    // checkedList ends with exactly bookList.size() entries. This depends on
                    // checkedList being empty beforehand, which each exit from edit mode ensures.
                    for (int i = 0; i < bookList.size(); i++) {
                        View convertView = bookAdapter.getView(i, view, parent);
                        ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_checked);
                        imageView.setImageResource(R.drawable.ic_book_normal);
                        checkedList.add(false);
                    }
                    inEditMode = true;
                    updateEditViews();
                    // The long-pressed book starts out selected, so a single long press followed
                    // by delete removes that book.
                    ImageView imageView = (ImageView) view.findViewById(R.id.iv_checked);
                    imageView.setImageResource(R.drawable.ic_book_check);
                    checkedList.set(position, true);
                    bookAdapter.setEditMode(true);
                }
                // Returning true consumes the long press, so the normal item click does not also
                // fire.
                return true;
            }
        });
        searchIcon.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        deleteIcon.setOnClickListener(this);
        return root;
    }

    /**
     * Edit mode swaps the search icon for the cancel and delete controls, and normal mode swaps
     * them back.
     */
    private void updateEditViews() {
        if (inEditMode) {
            searchIcon.setVisibility(View.GONE);
            cancelText.setVisibility(View.VISIBLE);
            deleteIcon.setVisibility(View.VISIBLE);
        } else {
            searchIcon.setVisibility(View.VISIBLE);
            cancelText.setVisibility(View.GONE);
            deleteIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The assignment stores the flag and tests it at once. Once the flag is true, every resume
        // reloads the shelf from the database.
        if (recommendLoaded = PrefStore.getInstance().getBoolean("isRecommend", false)) {
            loadLocalBooks();
        } else {
            if (NetworkUtil.isNetworkAvailable(getActivity())) {
                loadingDialog.show();
                // The flag is saved before the request is sent, so a failed or empty
                // recommendation fetch is not retried on later resumes.
                PrefStore.getInstance().putBoolean("isRecommend", true);
                fetchRecommend();
            } else {
                // Without a network on the first run, only the no-network icon is shown, and the
                // check runs again on the next resume.
                noNetIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    private void fetchRecommend() {
        // Asks for the ranking data; only the "tuijian" array of titles inside "data" is used.
        RequestParams params = new RequestParams("http://api.books.example/rest/rank");
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.i("info", result);
                try {
                    JSONObject rootObject = new JSONObject(result);

                    int error = rootObject.getInt("error");
                    // A non-zero error code shows the server's "desc" text and closes the loading
                    // dialog. On success the dialog stays open until loadRecommendBooks finishes.
                    if (error == 0) {
                        JSONObject dataObject = rootObject.getJSONObject("data");
                        Gson gson = new Gson();
                        Type type = new TypeToken<List<String>>() {}.getType();
                        // The "tuijian" value is read as JSON text and parsed by Gson into a list
                        // of title strings.
                        List<String> tuijian = gson.fromJson(dataObject.getString("tuijian"), type);
                        loadRecommendBooks(tuijian);
                    } else {
                        String desc = rootObject.getString("desc");
                        ToastUtil.showToast(desc);
                        loadingDialog.dismiss();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Any request failure shows a fixed failure toast and closes the loading dialog,
                // leaving the shelf as it was.
                ToastUtil.showToast("加载失败");
                loadingDialog.dismiss();
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Runs one keyword search per recommended title and appends the matches to the shelf.
     */
    private void loadRecommendBooks(List<String> titles) {
        // Builds one lazy search per title. Nothing is sent until the zipped Single is subscribed
        // below.
        List<Single<CollBookBean>> sources = new ArrayList<>();
        for (int j = 0; j < titles.size(); j++) {
            sources.add(searchBook(titles.get(j)));
        }
        // zip emits only after every search has emitted, and objects keeps the order of titles.
        Single.zip(sources, new Function<Object[], List<CollBookBean>>() {
            @Override
            public List<CollBookBean> apply(Object[] objects) throws Exception {

                // If any single search fails, zip fails as a whole, onError below only logs and
                // closes the dialog, and no titles are added.
                List<CollBookBean> books = new ArrayList<>(objects.length);
                for (int i = 0; i < objects.length; i++) {
                    CollBookBean newBook = (CollBookBean) objects[i];
                    //跳过未找到的书籍
                    if (TextUtils.isEmpty(newBook.getId())) {
                        continue;
                    } else {
                        books.add(newBook);
                    }
                }
                return books;
            }
        }).doOnSuccess(new Consumer<List<CollBookBean>>() {
            @Override
            public void accept(List<CollBookBean> collBooks) throws Exception {
                onBooks(collBooks);
            }

            public void onBooks(List<CollBookBean> collBooks){

            }
        }).compose(new SingleTransformer<List<CollBookBean>, List<CollBookBean>>() {
            @Override
            public SingleSource<List<CollBookBean>> apply(Single<List<CollBookBean>> upstream) {
                // subscribeOn(io) matters because each searchBook uses a blocking postSync, which
                // must not run on the main thread.
                return upstream
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
            }
        }).subscribe(new SingleObserver<List<CollBookBean>>() {
            @Override
            public void onSuccess(List<CollBookBean> collBooks) {
                onBooksLoaded(collBooks);
            }

            public void onBooksLoaded(List<CollBookBean> collBooks){
                // The found books are appended to the shelf in memory; this path does not save
                // them to the database.
                bookList.addAll(collBooks);
                bookAdapter.notifyDataSetChanged();
                if (firstLoad) {
                    firstLoad = false;
                    // On the first load this refreshes metadata for the books just added, and that
                    // refresh saves them to the database.
                    refreshBookInfo();
                }
                complete();
                loadingDialog.dismiss();
            }

            @Override
            public void onError(Throwable e) {
                Logger.errorWithDefaultTag(e);
                loadingDialog.dismiss();
            }

            @Override
            public void onSubscribe(Disposable d) {

            }
        });

    }

    /**
     * Returns a Single that, when subscribed, posts the keyword search and emits the first hit as
     * a CollBookBean. The request runs on the subscribing thread.
     */
    public Single<CollBookBean> searchBook(final String keywords) {
        return Single.create(new SingleOnSubscribe<CollBookBean>() {
            @Override
            public void subscribe(SingleEmitter<CollBookBean> emitter) throws Exception {
                try {
                    RequestParams params = new RequestParams("http://api.books.example/rest/searchbykeyword");
                    params.addHeader("Content-Type", "application/json");
                    JSONObject jsonContent = new JSONObject();
                    jsonContent.put("keyword", keywords);
                    // Requests at most one result starting from offset zero, matching the use of
                    // only the first item below.
                    jsonContent.put("size", "1");
                    jsonContent.put("offset", "0");
                    params.setBodyContent(jsonContent.toString());

                    String response = x.http().postSync(params, String.class);
                    JSONObject rootObject = new JSONObject(response);
                    int error = rootObject.getInt("error");
                    if (error == 0) {
                        String bookstr = rootObject.getString("data");
                        Gson gson = new Gson();
                        Type type = new TypeToken<List<Book>>() {}.getType();
                        List<Book> books = gson.fromJson(bookstr, type);
                        if (books.size() > 0) {
                            Book book = books.get(0);
                            CollBookBean collBook = buildCollBook(book.getId(), book.getBook(), book.getAuthor(), book.getIntro(), book.getSource(), book.getImage(), book.getStatus(), book.getCategory(), book.getUpdate(), book.getLast_chapter_id(), book.getLast_chapter_name());
                            emitter.onSuccess(collBook);
                        } else {
                            // An empty result is a success with a blank bean, not an error, so one
                            // unmatched title does not fail the whole zip in loadRecommendBooks.
                            emitter.onSuccess(new CollBookBean());
                        }
                    } else {
                        // A non-zero error code becomes an error carrying the server's "desc"
                        // text. Parse and network exceptions are caught below and sent to the
                        // emitter the same way.
                        emitter.onError(new Throwable(rootObject.getString("desc")));
                    }

                } catch (Throwable ex) {
                    ex.printStackTrace();
                    emitter.onError(ex);
                }
            }
        });
    }

    /**
     * Copies the given fields into a new CollBookBean and sets nothing else, so flags such as
     * hasUpdate and lastRead keep their defaults.
     */
    public CollBookBean buildCollBook(String bookId, String book, String author, String intro, String source, String image, String status, String category, String update, int last_chapter_id, String last_chapter_name) {
        CollBookBean collBook = new CollBookBean();
        //设置ID
        collBook.setId(bookId);
        //设置书名
        collBook.setBook(book);
        //设置作者
        collBook.setAuthor(author);
        //设置缩略介绍
        collBook.setIntro(intro);
        //设置来源
        collBook.setSource(source);
        //设置封面
        collBook.setImage(image);
        //设置状态
        collBook.setStatus(status);
        //设置分类
        collBook.setCategory(category);
        //设置更新信息
        collBook.setUpdate(update);
        //设置最后章节Id
        collBook.setLast_chapter_id(last_chapter_id);
        //设置最后章节名
        collBook.setLast_chapter_name(last_chapter_name);
        return collBook;
    }

    /**
     * Replaces the whole shelf with the stored books, ordered by LastRead descending, so the most
     * recently read book comes first.
     */
    public void loadLocalBooks() {
        bookList.clear();
        List<CollBookBean> collBooks = DaoManager.getInstance().getDaoSession().getCollBookBeanDao().queryBuilder().orderDesc(CollBookBeanDao.Properties.LastRead).list();
        bookList.addAll(collBooks);
        bookAdapter.notifyDataSetChanged();
        if (firstLoad) {
            firstLoad = false;
            refreshBookInfo();
        }
        // Updates the empty-shelf icon from the list just loaded.
        complete();
    }

    public void refreshBookInfo() {
        if (null != bookList && !bookList.isEmpty()) {
            // Works on a copy so later changes to bookList cannot shift the indices that the zip
            // result is matched against.
            final List<CollBookBean> snapshot = new ArrayList<>(bookList);
            List<Single<CollBookBean>> sources = new ArrayList<>(snapshot.size());
            Iterator<CollBookBean> iterator = snapshot.iterator();

            while(iterator.hasNext()) {
                final CollBookBean collBook = iterator.next();
                // 本地书籍不从网络刷新
                if (collBook.isLocal()) {
                    // Local books are removed from the snapshot as well as left out of sources.
                    // This keeps snapshot index i matched to objects[i] in the zip function.
                    iterator.remove();
                } else {
                    sources.add(fetchBookMeta(collBook));
                }
            }

            Single.zip(sources, new Function<Object[], List<CollBookBean>>() {
                public List<CollBookBean> apply(Object[] objects) throws Exception {
                    List<CollBookBean> books = new ArrayList<CollBookBean>(objects.length);

                    // Loops over snapshot.size(), which equals the number of sources, so each old
                    // book is paired with its own fetched result.
                    for(int i = 0; i < snapshot.size(); ++i) {
                        CollBookBean oldBook = snapshot.get(i);
                        CollBookBean newBook = (CollBookBean)objects[i];
                        // hasUpdate stays true once set, and becomes true when the last chapter
                        // name changes. For example, an old "Chapter 10" against a new "Chapter
                        // 11" sets it to true, while matching names with no earlier flag set it to
                        // false.
                        if (!oldBook.isHasUpdate() && oldBook.getLast_chapter_name().equals(newBook.getLast_chapter_name())) {
                            newBook.setHasUpdate(false);
                        } else {
                            newBook.setHasUpdate(true);
                        }

                        // The fetched bean has no read time of its own, so the old LastRead is
                        // copied over to keep the shelf order.
                        newBook.setLastRead(oldBook.getLastRead());
                        books.add(newBook);
                    }

                    // Runs inside the zip function, so the database write happens on the io thread
                    // before the result reaches the main thread.
                    saveBooks(books);
                    return books;
                }
            }).compose(new SingleTransformer<List<CollBookBean>, List<CollBookBean>>() {
                public SingleSource<List<CollBookBean>> apply(Single<List<CollBookBean>> upstream) {
                    return upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
                }
            }).subscribe(new SingleObserver<List<CollBookBean>>() {
                public void onSuccess(List<CollBookBean> collBooks) {
                    onBooksLoaded(collBooks);
                }

                public void onBooksLoaded(List<CollBookBean> collBooks) {
                    bookList.clear();
                    // Reloads from the database, not from the returned list, so local books that
                    // were skipped come back in LastRead order alongside the refreshed ones.
                    List<CollBookBean> shelfBooks = DaoManager.getInstance().getDaoSession().getCollBookBeanDao().queryBuilder().orderDesc(CollBookBeanDao.Properties.LastRead).list();
                    bookList.addAll(shelfBooks);
                    bookAdapter.notifyDataSetChanged();
                    complete();
                }

                public void onError(Throwable e) {
                    // Any single failed metadata request fails the whole refresh, nothing is
                    // saved, and the error text is shown as a toast.
                    ToastUtil.showToast(e.toString());

                    complete();
                    Logger.errorWithDefaultTag(e);
                }

                public void onSubscribe(Disposable d) {
                }
            });
        }
    }

    /**
     * Returns a Single that, when subscribed, posts the book's id and emits a new CollBookBean
     * built from the "m:"-prefixed fields in the response. The request blocks the subscribing
     * thread.
     */
    public Single<CollBookBean> fetchBookMeta(final CollBookBean collBook) {
        return Single.create(new SingleOnSubscribe<CollBookBean>() {
            @Override
            public void subscribe(SingleEmitter<CollBookBean> emitter) throws Exception {
                try {
                    RequestParams params = new RequestParams("http://api.books.example/rest/bookmetainfo");
                    params.addHeader("Content-Type", "application/json");
                    JSONObject jsonContent = new JSONObject();
                    jsonContent.put("row", collBook.getId());
                    params.setBodyContent(jsonContent.toString());
                    String response = x.http().postSync(params, String.class);
                    JSONObject rootObject = new JSONObject(response);
                    int error = rootObject.getInt("error");
                    if (error == 0) {
                        JSONObject dataObject = rootObject.getJSONObject("data");
                        // Each of these getString and getInt calls throws JSONException when its
                        // key is missing, and that exception is caught below and fails the refresh.
                        String image = dataObject.getString("m:image");
                        String book = dataObject.getString("m:book");
                        String author = dataObject.getString("m:author");
                        String intro = dataObject.getString("m:intro");
                        String status = dataObject.getString("m:status");
                        String source = dataObject.getString("m:source");
                        String update = dataObject.getString("m:update");
                        int last_chapter_id = dataObject.getInt("m:last_chapter_id");
                        String last_chapter_name = dataObject.getString("m:last_chapter_name");

                        // Builds a fresh bean instead of changing the stored one, so the old
                        // values stay available for the update comparison in refreshBookInfo.
                        CollBookBean newBook = new CollBookBean();

                        //设置ID
                        newBook.setId(collBook.getId());

                        //设置书名
                        newBook.setBook(book);

                        //设置作者
                        newBook.setAuthor(author);

                        //设置缩略介绍
                        newBook.setIntro(intro);

                        //设置状态
                        newBook.setStatus(status);

                        //设置分类
                        newBook.setCategory(collBook.getCategory());

                        //设置来源
                        newBook.setSource(source);

                        //设置封面
                        newBook.setImage(image);

                        //设置更新信息
                        newBook.setUpdate(update);

                        //设置最后章节Id
                        newBook.setLast_chapter_id(last_chapter_id);

                        //设置最后章节名
                        newBook.setLast_chapter_name(last_chapter_name);

                        emitter.onSuccess(newBook);
                    } else {
                        emitter.onError(new Throwable(rootObject.getString("desc")));
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    emitter.onError(ex);
                }


            }
        });
    }

    public void saveBooks(List<CollBookBean> books) {
        // Inserts the books or replaces them by key in one transaction, so refreshed metadata
        // overwrites the stored rows.
        DaoManager.getInstance().getDaoSession().getCollBookBeanDao().insertOrReplaceInTx(books);
    }

    /**
     * Shows the empty-shelf icon only when bookList has no books.
     */
    public void complete() {
        if (bookList.size() > 0) noDataIcon.setVisibility(View.GONE);
        else noDataIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_search:
                startActivity(new Intent(getActivity(), SearchActivity.class));
                break;
            // Cancel leaves edit mode and clears every selection, which is what lets the next long
            // press rebuild checkedList from empty.
            case R.id.tv_cancle:
                checkedList.clear();
                inEditMode = false;
                updateEditViews();
                bookAdapter.setEditMode(false);
                break;
            case R.id.iv_delete:
                // The delete dialog opens only when at least one flag is true; otherwise a hint
                // toast asks the user to select books.
                if(!checkedList.contains(true)){
                    ToastUtil.showToast("请选择删除的书籍");
                }else {
                    showDeleteDialog();
                }
                break;
        }
    }

    private void showDeleteDialog() {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_delete_book, null);
        TextView cancleText = (TextView) v.findViewById(R.id.tv_cancle);
        TextView confirmText = (TextView) v.findViewById(R.id.tv_confirm);
        final Dialog dialog = new Dialog(getActivity(), R.style.NoFrameNoDim_Dialog);
        dialog.setContentView(v);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Fixes the dialog width at 265dp, converted to pixels for the current screen density.
        lp.width = DensityUtil.dpToPx(getActivity(), 265.0F);
        dialogWindow.setAttributes(lp);
        dialog.show();

        cancleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collects the selected books by matching checkedList indices to bookList, so the
                // two lists must still line up when confirm is pressed.
                List<CollBookBean> deleteBooks = new ArrayList<>();
                for (int i = 0; i < checkedList.size(); i++) {
                    Boolean checked = checkedList.get(i);
                    if(checked){
                        deleteBooks.add(bookList.get(i));
                    }
                }
                deleteBooks(deleteBooks);
                dialog.dismiss();
            }
        });

    }

    /**
     * Returns the field itself, not a copy, so changes made by a caller change this fragment's
     * selection state.
     */
    public ArrayList<Boolean> getCheckedList() {
        return checkedList;
    }

    public boolean isInEditMode() {
        return inEditMode;
    }

    /**
     * Does the same as the cancel button: clears the selections, leaves edit mode and restores the
     * normal toolbar.
     */
    public void exitEditMode() {
        checkedList.clear();
        inEditMode = false;
        updateEditViews();
        bookAdapter.setEditMode(false);
    }

    private void deleteBooks(final List<CollBookBean> books) {
        // The dialog is set not to be dismissed by the user, so it stays up until onComplete or
        // onError closes it.
        loadingDialog.setMessage("正在删除，请稍等...");
        loadingDialog.setDismissible(false);
        loadingDialog.show();
        List<Single<DeleteResult>> sources = new ArrayList<>(books.size());
        for (int i = 0; i < books.size(); i++) {
            final  CollBookBean book = books.get(i);
            // Each deletion removes the book's cached files, chapter rows, reading record and
            // shelf row, in that order, when its Single is subscribed.
            Single<DeleteResult> deleteTask = Single.create(new SingleOnSubscribe<DeleteResult>() {
                @Override
                public void subscribe(SingleEmitter<DeleteResult> e) throws Exception {
                    //删除文件
                    deleteBookFile(book.getId());
                    //删除章节信息
                    deleteBookChapters(book.getId());
                    //删除阅读记录
                    deleteBookRecord(book.getId());
                    //删除收藏表
                    deleteCollBook(book);
                    e.onSuccess(new DeleteResult());
                }
            });
            sources.add(deleteTask);
        }
        // concat runs the deletions one after another on the io thread and delivers the results on
        // the main thread. The first failure stops the rest, and books already deleted stay
        // deleted.
        Single.concat(sources).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<DeleteResult>() {
            @Override
            public void onSubscribe(Subscription s) {
                // Requests every item at once, since each deletion emits exactly one result.
                s.request(Long.MAX_VALUE);
            }

            @Override
            public void onNext(DeleteResult deleteResult) {

            }

            @Override
            public void onError(Throwable t) {
                // On failure the list, the selections and edit mode are left unchanged, and only
                // the dialog is closed.
                Logger.errorWithDefaultTag(t);
                loadingDialog.dismiss();
            }

            @Override
            public void onComplete() {
                // The objects removed here are the ones taken from bookList in showDeleteDialog,
                // so each one matches its own shelf entry.
                for(CollBookBean collBook:books){
                    bookList.remove(collBook);
                }
                checkedList.clear();
                inEditMode = false;
                updateEditViews();
                bookAdapter.setEditMode(false);

                // Updates the empty-shelf icon the same way complete() does.
                if (bookList.size() > 0) noDataIcon.setVisibility(View.GONE);
                else noDataIcon.setVisibility(View.VISIBLE);

                loadingDialog.dismiss();
                ToastUtil.showToast("删除成功！");
            }
        });
    }

    public void deleteBookFile(String id) {
        // The path is the cache directory string with the book id appended directly, with no
        // separator added.
        FileUtils.deleteRecursively(AppConfig.cacheDir + id);
    }

    public void deleteBookChapters(String id) {
        // Deletes every chapter row for the book in one bulk query; entities already loaded into
        // the session are not detached.
        DaoManager.getInstance().getDaoSession().getBookChapterBeanDao().queryBuilder()
                .where(BookChapterBeanDao.Properties.BookId.eq(id))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities();
    }

    public void deleteBookRecord(String id) {
        // Deletes the reading record by primary key, using the book id as the key.
        DaoManager.getInstance().getDaoSession().getBookRecordBeanDao().deleteByKey(id);
    }

    public void deleteCollBook(CollBookBean collBook) {
        // Deletes the shelf row for this bean through the DAO.
        DaoManager.getInstance().getDaoSession().getCollBookBeanDao().delete(collBook);
    }
}
