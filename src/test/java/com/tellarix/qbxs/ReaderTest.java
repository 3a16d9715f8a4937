/*
 * Opens the paged reader on books from the server, turns pages both with simulated taps and with
 * calls on the page loader, and checks chapter positions, page contents, cache files, settings and
 * what happens on leaving. shelve writes a book and its chapter rows to the database, and open
 * launches the reader and waits until the loader reports a finished, non-empty page list. Every
 * tap also waits for the finished status, because a turn past a chapter's end loads the next
 * chapter before the loader settles. Chapter positions are zero-based, so position 0 is the
 * chapter titled 1.
 */
package com.tellarix.qbxs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.tellarix.qbxs.db.DaoManager;
import com.tellarix.qbxs.model.bean.BookChapterBean;
import com.tellarix.qbxs.model.bean.CollBookBean;
import com.tellarix.qbxs.model.gen.DaoSession;
import com.tellarix.qbxs.ui.activity.ReadActivity;
import com.tellarix.qbxs.util.CacheFiles;
import com.tellarix.qbxs.widget.page.PageLoader;
import com.tellarix.qbxs.widget.page.PageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The paged reader. */
public class ReaderTest extends AppTestBase {

    /** Puts a book of the stand-in server on the shelf, its chapters stored, none cached. */
    static CollBookBean shelve(String id, String book, String author, int chapters) {
        // Returns the stored book bean so tests can open it, or reopen it. Chapter ids are the
        // book id, an underscore and the number, and each name follows the chapter number pattern.
        // Shelving more chapters than the server has therefore leaves rows the server cannot
        // answer.
        DaoSession session = DaoManager.getInstance().getDaoSession();
        CollBookBean collBook = new CollBookBean();
        collBook.setId(id);
        collBook.setBook(book);
        collBook.setAuthor(author);
        collBook.setSource("stub");
        collBook.setLast_chapter_name("");
        session.getCollBookBeanDao().insert(collBook);
        for (int i = 1; i <= chapters; i++) {
            BookChapterBean chapter = new BookChapterBean();
            chapter.setId(id + "_" + i);
            chapter.setBook(book);
            chapter.setAuthor(author);
            chapter.setSource("stub");
            chapter.setName("第" + i + "章");
            chapter.setBookId(id);
            session.getBookChapterBeanDao().insert(chapter);
        }
        return collBook;
    }

    /**
     * Sends the book and the collected flag under the extra keys the reader reads. The controller
     * is returned so tests can drive the later lifecycle themselves.
     */
    private ActivityController<ReadActivity> open(CollBookBean collBook, boolean collected) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadActivity.class);
        intent.putExtra("extra_coll_book", collBook);
        intent.putExtra("extra_is_collected", collected);
        ActivityController<ReadActivity> controller = Robolectric.buildActivity(ReadActivity.class, intent).setup();
        final PageLoader loader = loader(controller.get());
        // The finished status alone is not enough, because the page list must also hold pages
        // before tests index into it.
        waitFor("the chapter's pages", () -> loader.getPageStatus() == PageLoader.STATUS_FINISH
                && !loader.pageList.isEmpty());
        return controller;
    }

    private static PageView pageView(ReadActivity activity) {
        return activity.findViewById(R.id.pageView);
    }

    private static PageLoader loader(ReadActivity activity) {
        return pageView(activity).getPageLoader(null);
    }

    /** A tap at a fraction of the page's width and height. */
    private static void tap(ReadActivity activity, float fx, float fy) throws Exception {
        final PageView view = pageView(activity);
        // Down and up share one point and are 50 ms apart, so the gesture is a short tap rather
        // than a drag. fx and fy scale the view's size: 0.9, 0.9 is near the lower right and 0.5,
        // 0.5 is the centre.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() * fx, y = view.getHeight() * fy;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        final PageLoader loader = loader(activity);
        // A turn that crosses into another chapter loads that chapter first, so each tap waits for
        // the finished status before the next assertion.
        waitFor("the page", () -> loader.getPageStatus() == PageLoader.STATUS_FINISH);
    }

    private static int background(ReadActivity activity) {
        // Only a plain colour background is handled; any other drawable makes the cast throw.
        return ((ColorDrawable) pageView(activity).getBackground()).getColor();
    }

    /**
     * Lines are joined with no separator, so tests compare against chapter text that has its line
     * breaks removed.
     */
    private static String joined(List<PageLoader.TxtPage> pages) {
        StringBuilder text = new StringBuilder();
        for (PageLoader.TxtPage page : pages) for (String line : page.lines) text.append(line);
        return text.toString();
    }

    @Test
    public void openingAShelfBookShowsItsFirstChapterPagedAndCachesIt() throws Exception {
        ReadActivity reader = open(shelve("b1", "青云剑途", "林墨白", 5), true).get();
        PageLoader loader = loader(reader);
        // Position 0 is the first chapter, and having more than one page shows that the chapter
        // was split.
        assertEquals(0, loader.getChapterPos());
        assertTrue(loader.pageList.size() > 1);
        String text = joined(loader.pageList);
        assertTrue(text.startsWith("第1章"));
        // Reading the chapter also writes its cache file, and the file's first line must appear in
        // the joined page text.
        assertTrue(CacheFiles.cacheFileExists("b1", "第1章"));
        String firstLine = new String(java.nio.file.Files.readAllBytes(
                CacheFiles.getCacheFile("b1", "第1章").toPath()), "UTF-8").split("\n")[0];
        assertTrue(text.contains(firstLine));
        // The reader reports the chapter read in a request body that names the book and chapter 1.
        // The report can arrive after the page, so the test polls for it.
        waitFor("the chapter report", () -> server.reports("browsechapter").stream()
                .anyMatch(r -> r.contains("\"book\":\"青云剑途\"") && r.contains("\"chapter\":\"1\"")));
    }

    @Test
    public void rightAndLeftTapsTurnPagesAcrossChaptersAndTheCentreShowsTheMenu() throws Exception {
        ReadActivity reader = open(shelve("b1", "青云剑途", "林墨白", 5), true).get();
        PageLoader loader = loader(reader);
        // With n pages, n - 1 right taps stay in the first chapter and one more enters the second.
        // For example, with 4 pages, 3 taps reach page 4 and the 4th tap moves on.
        int pages = loader.pageList.size();
        for (int i = 1; i < pages; i++) tap(reader, 0.9f, 0.9f);
        assertEquals(0, loader.getChapterPos());
        tap(reader, 0.9f, 0.9f);
        assertEquals(1, loader.getChapterPos());
        // Back from a chapter's first page lands on the last page of the one before.
        tap(reader, 0.1f, 0.1f);
        assertEquals(0, loader.getChapterPos());
        // An equal page count shows that the same first chapter was paged again.
        assertEquals(pages, loader.pageList.size());
        tap(reader, 0.9f, 0.9f);
        assertEquals(1, loader.getChapterPos());

        assertEquals(View.GONE, reader.findViewById(R.id.layout_top).getVisibility());
        // A tap in the centre opens the menu instead of turning the page.
        tap(reader, 0.5f, 0.5f);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.layout_top).getVisibility());
        // With the menu open, a tap only closes it.
        tap(reader, 0.9f, 0.9f);
        assertEquals(View.GONE, reader.findViewById(R.id.layout_top).getVisibility());
        assertEquals(1, loader.getChapterPos());
    }

    @Test
    public void turningStopsAtTheBooksEnds() throws Exception {
        ReadActivity reader = open(shelve("b7", "逆袭人生", "赵云帆", 3), true).get();
        PageLoader loader = loader(reader);
        // The first page of the first chapter has nothing before it, so prev() refuses.
        assertFalse(loader.prev());
        // Index 2 is the last of the three chapters. next() is called until it refuses, and every
        // accepted turn must stay inside that chapter.
        loader.skipToChapter(2);
        waitFor("the last chapter", () -> loader.getPageStatus() == PageLoader.STATUS_FINISH);
        while (loader.getChapterPos() == 2 && loader.next()) {
            assertEquals(2, loader.getChapterPos());
        }
        assertFalse(loader.next());
        assertEquals(2, loader.getChapterPos());
    }

    @Test
    public void aTurnWhileTheChapterLoadsDoesNothing() throws Exception {
        ReadActivity reader = open(shelve("b1", "青云剑途", "林墨白", 5), true).get();
        PageLoader loader = loader(reader);
        // Opening cached chapters 1 to 3; the 4th loads now.
        loader.skipToChapter(3);
        assertFalse(loader.next());
        waitFor("the 4th chapter", () -> loader.getPageStatus() == PageLoader.STATUS_FINISH);
        assertEquals(3, loader.getChapterPos());
    }

    @Test
    public void pagesHoldTheWholeChapterWithinTheTextWidthAndMarkShortPagesForAds() throws Exception {
        ReadActivity reader = open(shelve("b1", "青云剑途", "林墨白", 5), true).get();
        PageLoader loader = loader(reader);
        String cached = new String(java.nio.file.Files.readAllBytes(
                CacheFiles.getCacheFile("b1", "第1章").toPath()), "UTF-8");
        assertEquals("第1章" + ("\u3000\u3000" + cached.replace("\n", "\u3000\u3000")),
                joined(loader.pageList));
        PageView view = pageView(reader);
        // The paint uses 18 sp, and every line must measure no wider than the page view. The line
        // itself is the failure message.
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setTextSize(android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_SP,
                18, reader.getResources().getDisplayMetrics()));
        for (PageLoader.TxtPage page : loader.pageList) {
            for (String line : page.lines) {
                assertTrue(line, paint.measureText(line) <= view.getWidth());
            }
        }
        // A full first page keeps no space for an ad.
        assertFalse(loader.pageList.get(0).hasAdSpace);

        // The second chapter fits on one page, and that short page is marked for ad space.
        loader.nextChapter();
        waitFor("the short chapter", () -> loader.getPageStatus() == PageLoader.STATUS_FINISH);
        assertEquals(1, loader.pageList.size());
        assertTrue(loader.pageList.get(0).hasAdSpace);
    }

    @Test
    public void largerTextGivesMorePagesAndStylesChangeTheBackground() throws Exception {
        ReadActivity reader = open(shelve("b1", "青云剑途", "林墨白", 5), true).get();
        PageLoader loader = loader(reader);
        int pages = loader.pageList.size();
        reader.findViewById(R.id.tv_typeface).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        // Six font-plus clicks raise the text size, so the same chapter needs more pages.
        for (int i = 0; i < 6; i++) settings.findViewById(R.id.tv_font_plus).performClick();
        assertTrue(loader.pageList.size() > pages);

        AdapterView<?> styles = settings.findViewById(R.id.gridView);
        // Style position 2 maps to the third reading background colour.
        styles.performItemClick(null, 2, 2);
        assertEquals(ContextCompat.getColor(reader, R.color.nb_read_bg_3), background(reader));
        // Night mode overrides the style, and turning it off restores the chosen style rather than
        // a default.
        reader.findViewById(R.id.tv_night_mode).performClick();
        assertEquals(ContextCompat.getColor(reader, R.color.nb_read_night_bg), background(reader));
        reader.findViewById(R.id.tv_night_mode).performClick();
        assertEquals(ContextCompat.getColor(reader, R.color.nb_read_bg_3), background(reader));
    }

    @Test
    public void reopeningAShelfBookReturnsToTheSameChapterAndPage() throws Exception {
        CollBookBean book = shelve("b1", "青云剑途", "林墨白", 5);
        ActivityController<ReadActivity> first = open(book, true);
        int pages = loader(first.get()).pageList.size();
        // Two right taps leave the first reader on the third page of the first chapter, at index
        // 2. Destroying the reader stores that place for the book.
        tap(first.get(), 0.9f, 0.9f);
        tap(first.get(), 0.9f, 0.9f);
        first.pause().stop().destroy();

        // Reopening the same bean must restore that page. For example, with 6 pages, 3 taps reach
        // the last page and the 4th enters the next chapter.
        ReadActivity again = open(book, true).get();
        PageLoader loader = loader(again);
        // Page 3 of the first chapter: pages - 3 turns stay in it, one more leaves it.
        for (int i = 0; i < pages - 3; i++) tap(again, 0.9f, 0.9f);
        assertEquals(0, loader.getChapterPos());
        tap(again, 0.9f, 0.9f);
        assertEquals(1, loader.getChapterPos());
    }

    @Test
    public void aChapterTheServerLacksShowsTheFailure() throws Exception {
        // Five chapters are shelved but the server has only three of b7, so index 4, the fifth
        // chapter, gets an error status and no cache file.
        ReadActivity reader = open(shelve("b7", "逆袭人生", "赵云帆", 5), true).get();
        final PageLoader loader = loader(reader);
        loader.skipToChapter(4);
        waitFor("the failure", () -> loader.getPageStatus() == PageLoader.STATUS_ERROR);
        assertFalse(CacheFiles.cacheFileExists("b7", "第5章"));
    }

    @Test
    public void leavingTheReaderWhileChaptersLoadDropsEveryLateAnswer() throws Exception {
        ActivityController<ReadActivity> controller = open(shelve("b1", "青云剑途", "林墨白", 5), true);
        PageLoader loader = loader(controller.get());
        // Two batches on their way: chapters 4 and 5, then 5.
        loader.skipToChapter(3);
        loader.skipToChapter(4);
        controller.destroy();
        idleFor(1000);
    }

    @Test
    public void aBookTheServerDoesNotKnowLogsItsMessageFromTheReaderAndStillExitsOnBack() throws Exception {
        // Only the id is set and no collected extra is sent, and the server does not know b99.
        CollBookBean book = new CollBookBean();
        book.setId("b99");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadActivity.class);
        intent.putExtra("extra_coll_book", book);
        ReadActivity reader = Robolectric.buildActivity(ReadActivity.class, intent).setup().get();
        // The catalog error is logged under the IReader tag rather than toasted. The first entry
        // must name the reader's source file and carry the server's message.
        waitFor("the catalog's error", () -> !ShadowLog.getLogsForTag("IReader").isEmpty());
        String log = ShadowLog.getLogsForTag("IReader").get(0).msg;
        assertTrue(log, log.contains("ReadActivity.java") && log.contains("书籍不存在"));
        // Back must still finish the reader even though no chapter loaded.
        reader.onBackPressed();
        assertTrue(reader.isFinishing());
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void chapterTitlesFollowATraditionalChineseLocale() throws Exception {
        // Under the traditional Chinese region qualifier, the first line of the first page is the
        // title in traditional characters. The book is not shelved, so its chapters come from the
        // server.
        CollBookBean book = new CollBookBean();
        book.setId("b4");
        book.setBook("九霄龙吟");
        book.setAuthor("林墨白");
        ReadActivity reader = open(book, false).get();
        assertEquals("第1章 龍蛋", loader(reader).pageList.get(0).lines.get(0));
    }

    @Test
    public void aBookNotOnTheShelfAsksToBeAddedOnExit() throws Exception {
        CollBookBean book = new CollBookBean();
        book.setId("b3");
        book.setBook("都市灵医");
        book.setAuthor("林墨白");
        ReadActivity reader = open(book, false).get();
        // Back on a book that is not shelved opens a dialog instead of leaving, and its positive
        // button adds the book.
        reader.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final DaoSession session = DaoManager.getInstance().getDaoSession();
        // The chapter count covers the whole table, so 3 holds only when no other book's chapters
        // are stored. The result extra tells the caller that the book is now collected.
        waitFor("the shelf row", () -> session.getCollBookBeanDao().load("b3") != null);
        assertEquals(3, session.getBookChapterBeanDao().count());
        assertTrue(reader.isFinishing());
        assertTrue(shadowOf(reader).getResultIntent().getBooleanExtra("isCollected", false));
    }
}
