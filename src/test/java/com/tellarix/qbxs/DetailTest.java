/*
 * Drives the book detail screen, the chapter catalog and the caching service through Robolectric,
 * and checks the screen texts, toasts, database rows and cache files they leave behind, against
 * the book server that one test also queries directly. Most tests start with openDetail, which
 * launches the detail activity for a book id and blocks until its loading dialog closes, so every
 * later assertion sees a finished load. Robolectric does not run services on its own, so the tests
 * capture or build the start intent, call onStartCommand themselves and poll until the service
 * writes its status. Status 1 marks a book being cached and status 2 a finished one.
 */
package com.tellarix.qbxs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.tellarix.qbxs.db.DaoManager;
import com.tellarix.qbxs.model.bean.BookChapterBean;
import com.tellarix.qbxs.model.bean.CollBookBean;
import com.tellarix.qbxs.model.bean.DownloadBookBean;
import com.tellarix.qbxs.model.gen.BookChapterBeanDao;
import com.tellarix.qbxs.model.gen.DaoSession;
import com.tellarix.qbxs.model.gen.DownloadBookBeanDao;
import com.tellarix.qbxs.model.my.Book;
import com.tellarix.qbxs.service.DownloadService;
import com.tellarix.qbxs.ui.activity.BookDetailActivity;
import com.tellarix.qbxs.ui.activity.CatalogActivity;
import com.tellarix.qbxs.ui.activity.ReadActivity;
import com.tellarix.qbxs.util.CacheFiles;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Book detail, the chapter catalog and the whole-book caching service. */
public class DetailTest extends AppTestBase {

    /**
     * Returns the text of the TextView with the given id; a view of another type makes the cast
     * throw. It is package-visible so other tests in the package can read screen texts the same
     * way.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Launches the detail screen for the given book id and returns only after its load has ended,
     * whether the load succeeded or failed.
     */
    private BookDetailActivity openDetail(String id) throws Exception {
        Book book = new Book();
        book.setId(id);
        book.setStatus("0");
        // Two comma-separated categories go in, and the first test expects only the first of them
        // on screen.
        book.setCategory("玄幻,修真");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookDetailActivity.class);
        intent.putExtra("book", book);
        // setup() takes the activity through create, start and resume, which starts the detail
        // request.
        final BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class, intent).setup().get();
        // The loading dialog is private, so it is read by reflection. Its closing is the one
        // signal shared by the success, unknown-book and offline paths, so each test can assert
        // right after this returns.
        waitFor("the book's detail", () -> !((android.app.Dialog) field(detail, "loadingDialog")).isShowing());
        return detail;
    }

    @Test
    public void detailShowsTheBookAndOtherBooksOfItsAuthor() throws Exception {
        BookDetailActivity detail = openDetail("b1");
        assertEquals("青云剑途", text(detail, R.id.tv_book));
        assertEquals("作者:林墨白", text(detail, R.id.tv_author));
        assertEquals("连载", text(detail, R.id.tv_status));
        assertEquals("玄幻", text(detail, R.id.tv_category));
        assertEquals("第5章 旧人", text(detail, R.id.tv_last_chapter_name));
        final AdapterView<?> others = detail.findViewById(R.id.gv_other);
        // The author's other books arrive after the detail itself, so the grid is polled until its
        // adapter has rows.
        waitFor("the related books", () -> others.getAdapter().getCount() > 0);
        assertEquals(Arrays.asList("星河归途", "都市灵医"), BrowseTest.rowTexts(others, R.id.tv_book));
    }

    @Test
    public void unknownBookShowsTheServersMessage() throws Exception {
        // The server answers this id with its own message instead of a book, and that message is
        // expected as the latest toast.
        openDetail("b99");
        assertEquals("书籍不存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDetailThatCannotLoadSaysSoAndClosesItsDialog() throws Exception {
        // Cutting the network before the launch makes the detail request fail. openDetail
        // returning at all shows that the dialog was closed on this path too.
        offline();
        openDetail("b1");
        assertEquals("加载失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addToShelfStoresTheBookAndItsChapters() throws Exception {
        BookDetailActivity detail = openDetail("b1");
        // The click stores the book in the background, so the test waits for the shelf row before
        // counting chapter rows. Five matches the last chapter number shown for b1.
        detail.findViewById(R.id.tv_add_bookshelf).performClick();
        final DaoSession session = DaoManager.getInstance().getDaoSession();
        waitFor("the shelf rows", () -> session.getCollBookBeanDao().load("b1") != null);
        assertEquals(5, session.getBookChapterBeanDao().queryBuilder()
                .where(BookChapterBeanDao.Properties.BookId.eq("b1")).count());
        assertEquals("已在书架", text(detail, R.id.tv_add_bookshelf));
    }

    @Test
    public void cacheAllFetchesEveryChapterAndEndsWithStatusTwo() throws Exception {
        final BookDetailActivity detail = openDetail("b2");
        detail.findViewById(R.id.tv_cache_all).performClick();
        // A one-element array lets the lambda hand back the intent, because captured locals must
        // be effectively final.
        final Intent[] start = new Intent[1];
        waitFor("the caching service to be started", () -> {
            // Started services are taken one at a time, and intents without the downloadBookBean
            // extra are skipped until the caching one appears.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next != null && next.hasExtra("downloadBookBean")) start[0] = next;
            return start[0] != null;
        });
        // The captured intent is replayed into a built service with start id 1, since nothing else
        // would run it.
        Robolectric.buildService(DownloadService.class, start[0]).create().startCommand(0, 1);
        // The detail screen follows the service's progress, and the button text for status 2
        // appears only when caching ends.
        waitFor("status 2", () -> "缓存完成".equals(text(detail, R.id.tv_cache_all)));

        DownloadBookBean stored = DaoManager.getInstance().getDaoSession().getDownloadBookBeanDao().load("b2");
        assertEquals(2, stored.getStatus());
        // loadAll reads every chapter row, and here those belong only to b2. Each row must have a
        // cache file named by book id and chapter name.
        for (BookChapterBean chapter : DaoManager.getInstance().getDaoSession().getBookChapterBeanDao().loadAll()) {
            assertTrue(CacheFiles.cacheFileExists("b2", chapter.getName()));
        }
        // Asks the server for chapter 1 directly, so the cached file can be compared with what the
        // server sends.
        HttpURLConnection request = (HttpURLConnection) new URL("http://s1.books.example/rest/bookchapter").openConnection();
        request.setDoOutput(true);
        request.getOutputStream().write("{\"book\":\"星河归途\",\"author\":\"林墨白\",\"chapter\":\"1\"}".getBytes("UTF-8"));
        // The \A delimiter matches only at the start of the input, so next() returns the whole
        // reply as one token.
        String reply = new Scanner(request.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        // The cache holds the reply's data field with each <br> turned into a newline.
        assertEquals(new JSONObject(reply).getString("data").replace("<br>", "\n"),
                new String(Files.readAllBytes(CacheFiles.getCacheFile("b2", "第1章 休眠舱").toPath()), "UTF-8"));
    }

    @Test
    public void cachingSkipsCachedChaptersAndLeavesBooksOffTheShelfQueued() throws Exception {
        DaoSession session = DaoManager.getInstance().getDaoSession();
        // Three chapters are shelved and the first one is cached by hand with marker content. This
        // shows that caching skips an existing file instead of refetching it.
        ReaderTest.shelve("b7", "逆袭人生", "赵云帆", 3);
        Files.write(CacheFiles.getCacheFile("b7", "第1章").toPath(), "kept".getBytes("UTF-8"));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadService.class);
        // b8 is sent first as start id 1. The same intent, with its extra replaced by b7, then
        // goes in as start id 2, so b7 is queued behind a book that is not on the shelf.
        intent.putExtra("downloadBookBean", new DownloadBookBean("b8", 0));
        DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
        intent.putExtra("downloadBookBean", new DownloadBookBean("b7", 0));
        service.onStartCommand(intent, 0, 2);
        final DownloadBookBeanDao downloads = session.getDownloadBookBeanDao();
        // The row is loaded twice because it may not exist yet. Status 2 means every chapter is
        // cached.
        waitFor("b7 cached", () -> downloads.load("b7") != null && downloads.load("b7").getStatus() == 2);
        // The marker content proves chapter 1 was not overwritten, while chapter 3 was fetched.
        assertEquals("kept", new String(Files.readAllBytes(CacheFiles.getCacheFile("b7", "第1章").toPath()), "UTF-8"));
        assertTrue(CacheFiles.cacheFileExists("b7", "第3章"));
        // b8 is not on the shelf: it stays queued, unsaved.
        assertEquals(null, downloads.load("b8"));
    }

    @Test
    public void aChapterTheServerLacksLeavesTheBookUncachedAndReachesNoErrorHook() throws Exception {
        // The server has 3 chapters of b7.
        ReaderTest.shelve("b7", "逆袭人生", "赵云帆", 5);
        // Chapters 4 and 5 exist only as local rows, so the caching run reaches a chapter it
        // cannot fetch.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadService.class);
        intent.putExtra("downloadBookBean", new DownloadBookBean("b7", 0));
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        // No toast exists before the run ends, so the first non-null toast marks its end. The
        // failure toast is expected here, not the completion one.
        waitFor("the end of caching", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("缓存失败", ShadowToast.getTextOfLatestToast());
        // The status ends at 0 rather than staying at 1. Chapters fetched before the failure, up
        // to 3, keep their files, while chapter 4 has none.
        assertEquals(0, DaoManager.getInstance().getDaoSession().getDownloadBookBeanDao().load("b7").getStatus());
        assertTrue(CacheFiles.cacheFileExists("b7", "第3章"));
        assertFalse(CacheFiles.cacheFileExists("b7", "第4章"));
    }

    @Test
    public void aStickyRestartCachesTheBookAKilledProcessLeftCaching() throws Exception {
        // Four chapters are shelved, and a status 1 row records that caching was under way when
        // the process died.
        ReaderTest.shelve("b2", "星河归途", "林墨白", 4);
        final DownloadBookBeanDao downloads = DaoManager.getInstance().getDaoSession().getDownloadBookBeanDao();
        downloads.insert(new DownloadBookBean("b2", 1));
        // The system restarts a sticky service with no intent.
        Robolectric.buildService(DownloadService.class).create().get().onStartCommand(null, 0, 1);
        // With no intent, the service picks up the row left at status 1 and finishes it. The last
        // chapter's file shows that all four were fetched.
        waitFor("status 2", () -> downloads.load("b2").getStatus() == 2);
        assertTrue(CacheFiles.cacheFileExists("b2", "第4章"));
    }

    @Test
    public void cacheAllWhileCachingOrCachedOnlySaysSo() throws Exception {
        DownloadBookBeanDao downloads = DaoManager.getInstance().getDaoSession().getDownloadBookBeanDao();
        // The rows are inserted before the screens open, so each detail screen reads its status on
        // load: 1 for b1 and 2 for b2.
        downloads.insert(new DownloadBookBean("b1", 1));
        downloads.insert(new DownloadBookBean("b2", 2));
        BookDetailActivity caching = openDetail("b1");
        assertEquals("缓存中...", text(caching, R.id.tv_cache_all));
        // While a book is caching, a click only shows a wait toast and starts nothing.
        caching.findViewById(R.id.tv_cache_all).performClick();
        assertEquals("正在缓存，请稍等...", ShadowToast.getTextOfLatestToast());
        BookDetailActivity cached = openDetail("b2");
        assertEquals("缓存完成", text(cached, R.id.tv_cache_all));
        // Once the book is cached, a click only reports that it is already cached.
        cached.findViewById(R.id.tv_cache_all).performClick();
        assertEquals("书籍已缓存", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void catalogFromTheReaderReturnsTheTappedChapter() {
        DaoSession session = DaoManager.getInstance().getDaoSession();
        // Four chapter rows go straight into the database, so the catalog lists them without the
        // server.
        for (int i = 1; i <= 4; i++) {
            BookChapterBean chapter = new BookChapterBean();
            chapter.setId("b2_" + i);
            chapter.setBookId("b2");
            chapter.setName("第" + i + "章");
            session.getBookChapterBeanDao().insert(chapter);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CatalogActivity.class);
        intent.putExtra("bookId", "b2");
        // Position 2 is the chapter the reader was on, and the catalog colours that row.
        intent.putExtra("position", 2);
        CatalogActivity catalog = Robolectric.buildActivity(CatalogActivity.class, intent).setup().get();
        ListView list = catalog.findViewById(R.id.listView);
        // The row is built through the adapter directly, so the check does not depend on the list
        // having laid out its children.
        TextView current = list.getAdapter().getView(2, null, list).findViewById(R.id.tv_name);
        assertEquals(Color.parseColor("#30C17C"), current.getCurrentTextColor());

        // Clicks position 3 with no view. Opened with a position, the catalog returns the tapped
        // position as its result and finishes instead of starting the reader.
        list.performItemClick(null, 3, 3);
        assertEquals(Activity.RESULT_OK, shadowOf(catalog).getResultCode());
        assertEquals(3, shadowOf(catalog).getResultIntent().getIntExtra("position", -1));
        assertTrue(catalog.isFinishing());
    }

    @Test
    public void catalogFromTheDetailOpensTheReaderAtTheTappedChapter() throws Exception {
        BookDetailActivity detail = openDetail("b1");
        detail.findViewById(R.id.layout_catalog).performClick();
        // The catalog button starts the catalog activity, and its intent is taken and replayed to
        // build it.
        Intent intent = shadowOf(detail).getNextStartedActivity();
        CatalogActivity catalog = Robolectric.buildActivity(CatalogActivity.class, intent).setup().get();
        ListView list = catalog.findViewById(R.id.listView);
        // b1 has five chapters on the server, as the detail's last chapter name shows.
        assertEquals(5, list.getAdapter().getCount());

        list.performItemClick(null, 2, 2);
        // Opened from the detail, a tap starts the reader at the tapped position, passing the book
        // and a collected flag of false.
        Intent read = shadowOf(catalog).getNextStartedActivity();
        assertEquals(ReadActivity.class.getName(), read.getComponent().getClassName());
        assertEquals(2, read.getIntExtra("position", -1));
        assertEquals("b1", ((CollBookBean) read.getParcelableExtra("extra_coll_book")).getId());
        // With a default of true, this check would fail if the extra were missing, so it proves
        // that false was sent.
        assertFalse(read.getBooleanExtra("extra_is_collected", true));
    }
}
