/*
 * Runs the app's browsing screens end to end against the local book server set up in AppTestBase.
 * Most tests build real activities under Robolectric, drive them with clicks, item clicks and
 * made-up touch gestures, then run the main looper until adapters, database rows, toasts, logs or
 * the server's recorded reports reach the expected state. Shared helpers open MainActivity on a
 * tab, find an attached fragment by type, read row texts through an adapter, follow the next
 * started activity and seed a shelf of stored books. Switching between offline() and online()
 * makes requests fail and then succeed, which checks both the failure toast and the recovery.
 */
package com.tellarix.qbxs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tellarix.qbxs.db.DaoManager;
import com.tellarix.qbxs.model.bean.BookChapterBean;
import com.tellarix.qbxs.model.bean.BookRecordBean;
import com.tellarix.qbxs.model.bean.CollBookBean;
import com.tellarix.qbxs.model.gen.CollBookBeanDao;
import com.tellarix.qbxs.model.gen.DaoSession;
import com.tellarix.qbxs.model.my.Book;
import com.tellarix.qbxs.ui.activity.BookDetailActivity;
import com.tellarix.qbxs.ui.activity.BookListActivity;
import com.tellarix.qbxs.ui.activity.MainActivity;
import com.tellarix.qbxs.ui.activity.ReadActivity;
import com.tellarix.qbxs.ui.activity.SearchActivity;
import com.tellarix.qbxs.ui.activity.SearchResultActivity;
import com.tellarix.qbxs.ui.activity.TopActivity;
import com.tellarix.qbxs.ui.adapter.TopBookAdapter;
import com.tellarix.qbxs.ui.fragment.BookSelfFragment;
import com.tellarix.qbxs.ui.fragment.MaleSortFragment;
import com.tellarix.qbxs.ui.fragment.TopFragment;
import com.tellarix.qbxs.util.AppConfig;
import com.tellarix.qbxs.util.CacheFiles;
import com.tellarix.qbxs.util.PrefStore;
import com.tellarix.qbxs.widget.PullToRefreshView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The browsing jobs: shelf, store, rankings, categories and search. */
public class BrowseTest extends AppTestBase {

    /**
     * The shelf is the tab shown at start, so it needs no click; idling the looper afterwards lets
     * the click's fragment work finish before callers look for the fragment's views.
     */
    private MainActivity openTab(int tab) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (tab != R.id.rb_shelf) ((View) main.findViewById(tab)).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Returns the first attached fragment of that type; the AssertionError names the missing type
     * so the failing test shows which screen was absent.
     */
    private static Fragment fragment(AppCompatActivity activity, Class<? extends Fragment> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static View fragmentView(AppCompatActivity activity, Class<? extends Fragment> type) {
        return fragment(activity, type).getView();
    }

    /** The texts a list shows in a column (rows made by its adapter). */
    static List<String> rowTexts(AdapterView<?> list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with no recycled view, so the texts come from the adapter's
            // data, not from which rows happen to be on screen.
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /**
     * A vertical drag at x=10 from half the view's height, in four equal steps then UP at y+dy;
     * with a height of 1000 and dy=-400 the points are 500, 400, 300, 200, 100, 100. Negative dy
     * drags upwards (a pull-up), positive dy downwards.
     */
    private static void pull(View view, float dy) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        // Event times start at t and step 10 ms per move, with UP at t+50, so the gesture looks
        // like one short continuous drag.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10, y + dy * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y + dy, 0));
    }

    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the recorded start, so each call checks the next
        // activity launched after the last one taken.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The started activity is built from the same intent, so the extras the app put in it
        // reach the new screen.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void shelfListsRecommendedBooksFirstThenStoredShelfByLastRead() throws Exception {
        MainActivity main = openTab(R.id.rb_shelf);
        final AdapterView<?> grid = fragmentView(main, BookSelfFragment.class).findViewById(R.id.gridView);
        // Before any row is stored, the shelf shows the server's recommended books.
        waitFor("the recommended books", () -> grid.getAdapter().getCount() == 4);
        assertEquals(Arrays.asList("星河归途", "职场风云录", "长安旧梦", "青云剑途"), rowTexts(grid, R.id.tv_book));
        final CollBookBeanDao dao = DaoManager.getInstance().getDaoSession().getCollBookBeanDao();
        // The rows are written after the grid has filled, so they get a wait of their own.
        waitFor("the refreshed shelf rows", () -> dao.count() == 4);

        // Giving one stored book a last-read time and opening the shelf again must put that book's
        // title first, because the stored shelf is ordered by last read.
        CollBookBean read = dao.load("b5");
        read.setLastRead("2026-12-10T10:00:00");
        dao.update(read);
        MainActivity again = openTab(R.id.rb_shelf);
        final AdapterView<?> shelf = fragmentView(again, BookSelfFragment.class).findViewById(R.id.gridView);
        waitFor("the stored shelf", () -> shelf.getAdapter().getCount() == 4);
        assertEquals("长安旧梦", rowTexts(shelf, R.id.tv_book).get(0));
    }

    @Test
    public void aFirstShelfWithNoNetworkOrAFailingServerLeavesNoLoadingDialogUp() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the shelf shows its no-network image and must not leave the
        // loading dialog up.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View shelf = fragmentView(controller.get(), BookSelfFragment.class);
        // The dialog is a private field of the shelf fragment, read through reflection.
        Dialog loading = (Dialog) field(fragment(controller.get(), BookSelfFragment.class), "loadingDialog");
        assertEquals(View.VISIBLE, shelf.findViewById(R.id.iv_no_net).getVisibility());
        assertFalse(loading.isShowing());

        // The network is back but the proxy port points where nothing listens, so the reload
        // started by pause and resume fails on the HTTP request itself.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        offline();
        controller.pause().resume();
        // The dialog is checked only after the failure toast, so it has to be closed once the
        // request fails.
        waitFor("the failure", () -> "加载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(loading.isShowing());
    }

    @Test
    public void aShelfBookTheServerNoLongerKnowsFailsTheRefreshWithTheServersMessage() throws Exception {
        // The same preference shelve sets, then a stored book whose id the server has no book for.
        PrefStore.getInstance().putBoolean("isRecommend", true);
        CollBookBean gone = new CollBookBean();
        gone.setId("b99");
        gone.setLast_chapter_name("old");
        DaoManager.getInstance().getDaoSession().getCollBookBeanDao().insert(gone);
        openTab(R.id.rb_shelf);
        waitFor("the failure", () -> ShadowToast.getTextOfLatestToast() != null);
        // The toast has to carry the server's own message text, not a generic failure.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("书籍不存在"));
    }

    /** A shelf of stored books (one chapter each, cached), shown once the first refresh is done. */
    private AdapterView<?> shelve(MainActivity[] main, String... ids) throws Exception {
        // Each book is stored under its id as its title and with an old last-chapter name, so the
        // first refresh can both replace the title and flag a changed chapter.
        PrefStore.getInstance().putBoolean("isRecommend", true);
        final DaoSession session = DaoManager.getInstance().getDaoSession();
        for (String id : ids) {
            CollBookBean book = new CollBookBean();
            book.setId(id);
            book.setBook(id);
            book.setLast_chapter_name("old");
            session.getCollBookBeanDao().insert(book);
            BookChapterBean chapter = new BookChapterBean();
            chapter.setId(id + "_1");
            chapter.setBookId(id);
            chapter.setName("c1");
            session.getBookChapterBeanDao().insert(chapter);
            // Called for its effect: the deletion test relies on a cache entry under
            // AppConfig.cacheDir for each shelved id.
            CacheFiles.getCacheFile(id, "c1");
        }
        // Passed back through a one-element array so the caller gets both the activity and the
        // grid.
        main[0] = openTab(R.id.rb_shelf);
        // The wait below needs three things: every book is listed, the first one is flagged as
        // updated, and no row still shows a raw id as its title.
        final AdapterView<?> grid = fragmentView(main[0], BookSelfFragment.class).findViewById(R.id.gridView);
        // The first visit refreshes each book from the server and flags the changed chapter; the
        // rows show the server's titles once the shelf is reloaded after the rows are written.
        waitFor("the refreshed shelf", () -> grid.getAdapter().getCount() == ids.length
                && session.getCollBookBeanDao().load(ids[0]).isHasUpdate()
                && !rowTexts(grid, R.id.tv_book).contains(ids[0]));
        return grid;
    }

    @Test
    public void shelfTapOpensTheDetailWithoutAReadingRecordAndTheReaderWithOne() throws Exception {
        // Only the second book has a reading record, so one tap should open the detail and the
        // other the reader.
        BookRecordBean record = new BookRecordBean();
        record.setBookId("b2");
        DaoManager.getInstance().getDaoSession().getBookRecordBeanDao().insert(record);
        MainActivity[] main = new MainActivity[1];
        AdapterView<?> grid = shelve(main, "b1", "b2");
        // Positions are looked up by title because the shelf order is not fixed by the order of
        // the ids.
        List<String> titles = rowTexts(grid, R.id.tv_book);

        grid.performItemClick(null, titles.indexOf("青云剑途"), 0);
        Intent detail = shadowOf(main[0]).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("b1", ((Book) detail.getSerializableExtra("book")).getId());

        grid.performItemClick(null, titles.indexOf("星河归途"), 0);
        Intent read = shadowOf(main[0]).getNextStartedActivity();
        assertEquals(ReadActivity.class.getName(), read.getComponent().getClassName());
        // The reader is told the book is on the shelf, and the server is then sent a browse report
        // naming the book's title.
        assertTrue(read.getBooleanExtra("extra_is_collected", false));
        waitFor("the browse report", () -> server.reports("browsebook").stream()
                .anyMatch(r -> r.contains("\"book\":\"星河归途\"")));
    }

    @Test
    public void shelfLongPressAndDeleteRemovesTheBookRowsAndCache() throws Exception {
        MainActivity[] main = new MainActivity[1];
        final AdapterView<?> grid = shelve(main, "b1", "b2");
        View shelfView = fragmentView(main[0], BookSelfFragment.class);
        final DaoSession session = DaoManager.getInstance().getDaoSession();
        // b1's position is found by its title from the server.
        int b1 = rowTexts(grid, R.id.tv_book).indexOf("青云剑途");

        // The long-press listener is called directly with a freshly made row. The test then taps
        // the delete icon and confirms in the dialog shown last.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(b1, null, grid), b1, 0);
        shelfView.findViewById(R.id.iv_delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_confirm).performClick();
        waitFor("the deletion", () -> grid.getAdapter().getCount() == 1);
        // Deleting removes the book row, all its chapter rows and its cache entry, while the other
        // book's cache entry stays.
        assertNull(session.getCollBookBeanDao().load("b1"));
        assertEquals(0, session.getBookChapterBeanDao().queryBuilder().where(
                com.tellarix.qbxs.model.gen.BookChapterBeanDao.Properties.BookId.eq("b1")).count());
        assertFalse(new File(AppConfig.cacheDir + "b1").exists());
        assertTrue(new File(AppConfig.cacheDir + "b2").exists());
        assertEquals("星河归途", rowTexts(grid, R.id.tv_book).get(0));
    }

    @Test
    public void storeChapterLinkOpensTheBookDetail() throws Exception {
        MainActivity main = openTab(R.id.rb_store);
        WebView webView = main.findViewById(R.id.webView);
        // The shadow WebView only records the loaded URL, so the page is fetched again over HTTP
        // through the proxy settings to find a link in it.
        assertEquals("http://h5.novel.example/", shadowOf(webView).getLastLoadedUrl());
        String page;
        try (InputStream in = new URL("http://h5.novel.example/").openStream()) {
            // The \A delimiter makes the Scanner return the whole stream as a single token.
            page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        assertTrue(link.find());
        // True means the client takes the link itself; it must start the detail screen with the
        // book's id and its categories joined by commas.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1)));
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
        Book book = (Book) detail.getSerializableExtra("book");
        assertEquals("b1", book.getId());
        assertEquals("玄幻,修真,都市", book.getCategory());
    }

    @Test
    public void rankingsShowThreeBooksEachAndMoreListsTheWholeRanking() throws Exception {
        MainActivity main = openTab(R.id.rb_top);
        View top = fragmentView(main, TopFragment.class);
        final List<AdapterView<?>> grids = new ArrayList<>();
        // Each of the four ranking grids on the tab shows exactly three books.
        for (int id : new int[]{R.id.gridView1, R.id.gridView2, R.id.gridView3, R.id.gridView4}) {
            grids.add((AdapterView<?>) top.findViewById(id));
        }
        waitFor("four rankings", () -> {
            for (AdapterView<?> g : grids) if (g.getAdapter().getCount() != 3) return false;
            return true;
        });
        assertEquals(Arrays.asList("青云剑途", "商海沉浮", "长安旧梦"), rowTexts(grids.get(0), R.id.tv_book));

        // The first ranking's "more" link opens the full list, five books long.
        top.findViewById(R.id.tv_more1).performClick();
        TopActivity ranking = follow(main, TopActivity.class);
        final ListView list = ranking.findViewById(R.id.listView);
        waitFor("the whole ranking", () -> list.getAdapter().getCount() == 5);
        assertEquals("九霄龙吟", rowTexts(list, R.id.tv_book).get(4));
    }

    @Test
    public void aRankingsViewMadeAgainShowsItsBooksOnce() throws Exception {
        MainActivity main = openTab(R.id.rb_top);
        Fragment top = fragment(main, TopFragment.class);
        waitFor("the first ranking", () -> ((AdapterView<?>) top.getView().findViewById(R.id.gridView1)).getCount() == 3);
        // Detaching and attaching again rebuilds the fragment's view; after a looper run long
        // enough for any reload to land, the first grid must still hold three books, not six.
        main.getSupportFragmentManager().beginTransaction().detach(top).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(top).commitNow();
        idleFor(1500);
        assertEquals(3, ((AdapterView<?>) top.getView().findViewById(R.id.gridView1)).getCount());
    }

    @Test
    public void aRankingListLogsFailedSearchesFromItsOwnLines() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TopActivity.class);
        // The activity gets ranking titles as an extra and searches for them offline, so each
        // search fails.
        intent.putExtra("list", new ArrayList<>(Arrays.asList("青云剑途", "商海沉浮")));
        offline();
        Robolectric.buildActivity(TopActivity.class, intent).setup();
        waitFor("the error's log", () -> !ShadowLog.getLogsForTag("IReader").isEmpty());
        // The first logged error must name TopActivity.java, tying the log line to that activity's
        // own code.
        assertTrue(ShadowLog.getLogsForTag("IReader").get(0).msg.contains("TopActivity.java"));
    }

    @Test
    public void aRecycledRankingRowShowsTheDefaultCoverForABookWithoutOne() {
        Book withCover = new Book();
        withCover.setImage("http://img.example/1.jpg");
        // The second book has no image set.
        TopBookAdapter adapter = new TopBookAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(withCover, new Book()));
        View row = adapter.getView(0, null, null);
        ImageView cover = row.findViewById(R.id.image);
        // The first book's cover, once loaded.
        cover.setImageResource(R.drawable.ic_wanjie);
        adapter.getView(1, row, null);
        assertEquals(R.drawable.book_default, shadowOf(cover.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void categoryListsItsBooksPullUpAppendsTheNextPageAndPullDownReloads() throws Exception {
        MainActivity main = openTab(R.id.rb_sort);
        AdapterView<?> sorts = fragmentView(main, MaleSortFragment.class).findViewById(R.id.gridView);
        // The category is found by its name in the sort grid, not by a fixed position.
        int city = rowTexts(sorts, R.id.tv_name).indexOf("都市");
        sorts.performItemClick(null, city, 0);
        BookListActivity books = follow(main, BookListActivity.class);
        assertEquals("都市", ((TextView) books.findViewById(R.id.tv_title)).getText().toString());
        final ListView list = books.findViewById(R.id.listView);
        waitFor("the first page", () -> list.getAdapter().getCount() == 10);

        // Scrolling to the last row puts the pull-to-refresh view at the list's end, where an
        // upward drag is taken as a pull-up.
        list.setSelection(9);
        waitFor("the list's end", () -> list.getLastVisiblePosition() == 9);
        // A failed pull-up says so; the next one asks for the same page. (The shelf behind may
        // still be loading: its failures show toasts too.)
        offline();
        pull(books.findViewById(R.id.ptrv), -400);
        // showedToast checks every toast so far, since a toast from the shelf behind could follow
        // the failure and hide it as the latest one.
        waitFor("the failure", () -> ShadowToast.showedToast("加载失败"));
        online();
        pull(books.findViewById(R.id.ptrv), -400);
        // The next page has one book, so the list grows from 10 to 11 rows.
        waitFor("the next page", () -> list.getAdapter().getCount() == 11);
        assertEquals("职场风云录", rowTexts(list, R.id.tv_book).get(10));

        // Pulling down at the top starts again from the first page, the list emptied meanwhile.
        list.setSelection(0);
        waitFor("the list's top", () -> list.getFirstVisiblePosition() == 0);
        offline();
        // Clearing the toasts keeps the earlier failure from satisfying the next wait.
        ShadowToast.reset();
        pull(books.findViewById(R.id.ptrv), 400);
        // A pull-down clears the list at once, before the request has any answer.
        assertEquals(0, list.getCount());
        waitFor("the failure", () -> ShadowToast.showedToast("加载失败"));
        online();
        pull(books.findViewById(R.id.ptrv), 400);
        waitFor("the first page again", () -> list.getAdapter().getCount() == 10);
    }

    @Test
    public void searchRefusesAnEmptyKeywordListsMatchesAndReportsSearchAndClick() throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // With an empty keyword the search shows a prompt and starts no activity.
        search.findViewById(R.id.tv_search).performClick();
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(search).getNextStartedActivity());

        ((EditText) search.findViewById(R.id.et_search)).setText("林墨白");
        search.findViewById(R.id.tv_search).performClick();
        SearchResultActivity results = follow(search, SearchResultActivity.class);
        final ListView list = results.findViewById(R.id.listView);
        waitFor("the results", () -> list.getAdapter().getCount() == 4);
        // The search report sent to the server has to carry the typed keyword as its search key.
        waitFor("the search report", () -> server.reports("search").size() == 1);
        assertTrue(server.reports("search").get(0).contains("\"search_key\":\"林墨白\""));

        // Tapping the second result sends a report whose selected value joins the book's title and
        // author with a colon, and opens that book, b2.
        list.performItemClick(null, 1, 1);
        waitFor("the click report", () -> server.reports("searchresult").size() == 1);
        assertTrue(server.reports("searchresult").get(0).contains("\"selected\":\"星河归途:林墨白\""));
        assertEquals("b2", ((Book) shadowOf(results).getNextStartedActivity().getSerializableExtra("book")).getId());

        // A failed pull-down empties the list and says so; the next one fills it again.
        offline();
        // The same pull-down check as for categories, here comparing only the latest toast.
        pull(results.findViewById(R.id.ptrv), 400);
        assertEquals(0, list.getCount());
        waitFor("the failure", () -> "加载失败".equals(ShadowToast.getTextOfLatestToast()));
        online();
        pull(results.findViewById(R.id.ptrv), 400);
        waitFor("the results again", () -> list.getAdapter().getCount() == 4);
    }
}
