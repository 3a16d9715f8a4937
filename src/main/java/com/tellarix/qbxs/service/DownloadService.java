package com.tellarix.qbxs.service;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.tellarix.qbxs.db.DaoManager;
import com.tellarix.qbxs.model.bean.BookChapterBean;
import com.tellarix.qbxs.model.bean.ChapterContent;
import com.tellarix.qbxs.model.bean.CollBookBean;
import com.tellarix.qbxs.model.bean.DownloadBookBean;
import com.tellarix.qbxs.model.gen.BookChapterBeanDao;
import com.tellarix.qbxs.model.gen.CollBookBeanDao;
import com.tellarix.qbxs.util.CacheFiles;
import com.tellarix.qbxs.util.IoUtils;
import com.tellarix.qbxs.util.Logger;
import com.tellarix.qbxs.util.ToastUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Background service that caches every chapter of queued books to local files. Entries move
 * through status 0, then 1 (downloading), then 2 (done) or back to 0 when a chapter could not be
 * fetched, and each change is saved and then broadcast.
 */
public class DownloadService extends Service {
    /**
     * Loaded once in onCreate from the database. Later entries arrive through start intents and
     * are written back only when their download starts.
     */
    private List<DownloadBookBean> downloadQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // 获取下载队列
        downloadQueue = DaoManager.getInstance().getDaoSession().getDownloadBookBeanDao().loadAll();
        // A status 1 entry left by a killed process downloads no more: it is queued again.
        for (DownloadBookBean item : downloadQueue) {
            if (item.getStatus() == 1) {
                item.setStatus(0);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 如果有新增的需要下载的任务
        // A sticky restart brings no intent.
        DownloadBookBean downloadBook = intent == null ? null : (DownloadBookBean)intent.getSerializableExtra("downloadBookBean");
        // A new entry is appended even if the same book is already queued, so both copies are
        // processed.
        if (downloadBook != null){
            downloadQueue.add(downloadBook);
        }

        // 遍历队列，开始下载已在书架的书
        List<DownloadBookBean> downloadItems = new ArrayList<>();
        for (DownloadBookBean item: downloadQueue) {
            // Only status 0 entries are started. Entries already at 1 or 2 are left alone; onCreate
            // has already queued again those that a killed process left at 1.
            if (item.getStatus() == 0) {
                CollBookBean collBook = DaoManager.getInstance().getDaoSession().getCollBookBeanDao().queryBuilder()
                        .where(CollBookBeanDao.Properties.Id.eq(item.getBookId())).unique();
                // Books not on the shelf stay at status 0 in the queue and are checked again on
                // the next start command.
                if (collBook != null) {
                    // 开始下载
                    item.setStatus(1);
                    // The status is saved before the broadcast, so the stored value already
                    // matches what is announced.
                    DaoManager.getInstance().getDaoSession().getDownloadBookBeanDao().insertOrReplace(item);
                    // 更新状态为下载中
                    Intent downloadIntent = new Intent(getPackageName());
                    downloadIntent.putExtra("downloadBookBean", item);
                    sendBroadcast(downloadIntent);

                    downloadItems.add(item);
                }
            }
        }

        if (downloadItems.size() > 0) {
            cacheBooks(downloadItems);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds one task per book and hands each finished book to onDownloaded. A book counts as
     * cached once every chapter has its cache file; otherwise it goes back to status 0.
     */
    private void cacheBooks(List<DownloadBookBean> downloadItems) {
        List<Single<DownloadBookBean>> observables = new ArrayList<>();
        for (int i = 0; i < downloadItems.size(); i++) {
            final DownloadBookBean downloadBook = downloadItems.get(i);
            observables.add(Single.create(new SingleOnSubscribe<DownloadBookBean>() {
                @Override
                public void subscribe(SingleEmitter<DownloadBookBean> e) {
                    List<BookChapterBean> chapters = DaoManager.getInstance().getDaoSession().getBookChapterBeanDao()
                            .queryBuilder().where(BookChapterBeanDao.Properties.BookId.eq(downloadBook.getBookId())).list();
                    boolean cached = true;
                    for (int j = 0; j < chapters.size(); j++) {
                        BookChapterBean chapter = chapters.get(j);
                        // Chapters whose cache file already exists are skipped, so restarting a
                        // book fetches only the missing ones.
                        if (!CacheFiles.cacheFileExists(chapter.getBookId(), chapter.getName())) {
                            downloadChapter(downloadBook.getBookId(), chapter);
                            cached &= CacheFiles.cacheFileExists(chapter.getBookId(), chapter.getName());
                        }
                    }
                    downloadBook.setStatus(cached ? 2 : 0);
                    e.onSuccess(downloadBook);
                }
            }));
        }
        Single.concat(observables).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<DownloadBookBean>() {
            // 每本书缓存完成时回调
            @Override
            public void onNext(DownloadBookBean downloadBook) {
                onDownloaded(downloadBook);
            }

            // 订阅时请求全部结果
            @Override
            public void onSubscribe(Subscription subscription) {
                subscription.request(Integer.MAX_VALUE);
            }

            // Runs once per book: saves its status (2 done, 0 a chapter failed), broadcasts it and
            // shows a toast.
            public void onDownloaded(DownloadBookBean downloadBook) {
                DaoManager.getInstance().getDaoSession().getDownloadBookBeanDao().insertOrReplace(downloadBook);
                // 更新状态为下载完成
                Intent downloadIntent = new Intent(getPackageName());
                downloadIntent.putExtra("downloadBookBean", downloadBook);
                sendBroadcast(downloadIntent);
                ToastUtil.showToast(downloadBook.getStatus() == 2 ? "缓存成功" : "缓存失败");
            }

            @Override
            public void onError(Throwable e) {
                // Failures are only logged. The book keeps status 1 until the service is created
                // again.
                Logger.errorWithDefaultTag(e);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Fetches one chapter from the server and, on success, writes it to the cache file keyed by
     * book id and chapter name.
     */
    private void downloadChapter(final String bookId, final BookChapterBean chapter) {
        Single.create(new SingleOnSubscribe<ChapterContent>() {
            @Override
            public void subscribe(SingleEmitter<ChapterContent> emitter) {
                try{
                    RequestParams requestParams = new RequestParams("http://s1.books.example/rest/bookchapter");
                    requestParams.addHeader("Content-Type", "application/json");
                    JSONObject obj = new JSONObject();
                    obj.put("book", chapter.getBook());
                    obj.put("author", chapter.getAuthor());
                    obj.put("source", chapter.getSource());
                    // The server expects the chapter number that follows the book id and "_". For
                    // example, id "b42_7" with book id "b42" sends "7".
                    obj.put("chapter", chapter.getId().substring(chapter.getBookId().length() + 1));
                    requestParams.setBodyContent(obj.toString());
                    // postSync blocks this thread until the response arrives.
                    String result = x.http().postSync(requestParams, String.class);
                    JSONObject json = new JSONObject(result);
                    // An error value of 0 means the text is in "data". Any other value fails with
                    // the server's "desc" message.
                    if (json.getInt("error") == 0) {
                        String content = json.getString("data");
                        ChapterContent chapterContent = new ChapterContent();
                        // The title must stay the chapter name: saveChapter uses it as the file
                        // key, and cacheBooks checks that same key to skip cached chapters.
                        chapterContent.setTitle(chapter.getName());
                        // Line breaks arrive as <br> tags and are stored as plain newlines.
                        chapterContent.setBody(content.replace("<br>", "\n"));
                        emitter.onSuccess(chapterContent);
                    }else{
                        emitter.onError(new Throwable(json.getString("desc")));
                    }
                }catch (Throwable throwable) {
                    throwable.printStackTrace();
                    emitter.onError(throwable);
                }
            }
        }).subscribe(new Consumer<ChapterContent>() {
            @Override
            public void accept(ChapterContent chapterContent) {
                onChapterLoaded(chapterContent);
            }

            public void onChapterLoaded(ChapterContent chapterContent) {
                // 保存章节到文件
                saveChapter(bookId, chapterContent.getTitle(), chapterContent.getBody());
            }
        }, new Consumer<Throwable>() {
            // A failed chapter stays uncached; cacheBooks then sends the book back to status 0.
            @Override
            public void accept(Throwable throwable) {
                Logger.errorWithDefaultTag(throwable);
            }
        });
    }

    /**
     * Overwrites the chapter file with content. An IOException is only printed, leaving the
     * chapter uncached or partly written.
     */
    public void saveChapter(String bookId, String title, String content) {
        // 获取章节的文件
        File file = CacheFiles.getCacheFile(bookId, title);

        // 创建Writer
        BufferedWriter bw = null;
        try {
            // FileWriter uses the platform default charset, which is UTF-8 on Android.
            bw = new BufferedWriter(new FileWriter(file));
            //写入文件
            bw.write(content);
            bw.flush();
        } catch (IOException e){
            e.printStackTrace();
        } finally {
            // Runs even when writing fails. bw is still null if opening the file threw.
            IoUtils.close(bw);
        }
    }
}
