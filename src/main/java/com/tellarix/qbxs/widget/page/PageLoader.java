/*
 * Pages one book's chapters for PageView. The constructor restores the saved chapter and page, and
 * refreshChapterList loads the catalog and opens the first chapter. openChapter reads the cached
 * text or asks the listener to download it, and prepareDisplay gives the size that layoutChapter
 * needs to cut the text into pages. next, prev and skipToChapter move between pages and chapters,
 * draw paints the current page with its status bars, and listener callbacks report chapter, page
 * count and page changes. saveRecord persists the position.
 */
package com.tellarix.qbxs.widget.page;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;

import com.tellarix.qbxs.R;
import com.tellarix.qbxs.db.DaoManager;
import com.tellarix.qbxs.model.bean.BookChapterBean;
import com.tellarix.qbxs.model.bean.BookRecordBean;
import com.tellarix.qbxs.model.bean.CollBookBean;
import com.tellarix.qbxs.util.CacheFiles;
import com.tellarix.qbxs.util.DensityUtil;
import com.tellarix.qbxs.util.IoUtils;
import com.tellarix.qbxs.util.ReadSettings;
import com.tellarix.qbxs.util.TextUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits the cached chapter text into pages and draws the current page on its PageView.
 */
public class PageLoader {
    /**
     * draw shows a text message instead of a page for any status other than FINISH.
     */
    public static final int STATUS_LOADING = 1;
    public static final int STATUS_FINISH = 2;
    public static final int STATUS_ERROR = 3;
    public static final int STATUS_EMPTY = 4;

    private static final int DAY_TEXT_COLOR = 0xFF333333;
    private static final int NIGHT_TEXT_COLOR = 0xFFAAAAAA;
    // 段首缩进：两个全角空格
    private static final String INDENT = "\u3000\u3000";

    // 当前章节的分页
    public List<TxtPage> pageList = new ArrayList<>();

    private PageView pageView;
    private Context context;
    private CollBookBean collBook;
    private PageLoadListener listener;
    private List<ChapterInfo> chapterList = new ArrayList<>();
    // Paragraphs of the open chapter, kept to lay it out again on size or font changes.
    private List<String> paragraphs;

    private int status = STATUS_LOADING;
    private int chapterPos;
    private int pagePos;
    // Last chapter reported through onChapterChange.
    private int lastChapterPos = -1;
    /**
     * Set by the first openChapter with chapters, so refreshChapterList opens a chapter only once.
     */
    private boolean chapterOpened;
    // Set when prev() enters a chapter backwards, so it opens on its last page.
    private boolean toLastPage;

    private PageMode pageMode;
    private boolean nightMode;
    private int battery = 100;
    private String time;

    private Paint tipPaint, textPaint, titlePaint;

    // 尺寸（px）：视图、边距、状态栏字号
    private int width, height, marginH, tipMargin, tipSize;
    // 正文与标题的字号、行距、段距
    private int textSize, lineSpace, paraSpace, titleSize, titleLineSpace, titlePara;
    // 正文区域
    private int contentTop, visibleWidth, visibleHeight;

    /**
     * pageView is assigned and the paints created before applyTextSize and applyColors, which use
     * them.
     */
    PageLoader(PageView view, CollBookBean collBook) {
        this.pageView = view;
        this.context = view.getContext();
        this.collBook = collBook;
        ReadSettings settings = ReadSettings.getInstance();
        pageMode = settings.getPageMode();
        nightMode = settings.isNightMode();

        marginH = DensityUtil.dpToPx(context, 16);
        tipMargin = DensityUtil.dpToPx(context, 8);
        tipSize = DensityUtil.spToPx(context, 12);
        tipPaint = newPaint(tipSize);
        textPaint = newPaint(0);
        titlePaint = newPaint(0);
        // Fake bold avoids loading any typeface.
        titlePaint.setFakeBoldText(true);
        applyTextSize(settings.getTextSize());
        applyColors();
        time = TextUtil.formatTime(System.currentTimeMillis(), "HH:mm");

        // 读取阅读记录
        BookRecordBean record = DaoManager.getInstance().getDaoSession()
                .getBookRecordBeanDao().load(collBook.getId());
        if (record != null) {
            // Negative stored values become 0; values past the end are clamped once the chapter
            // list is known.
            chapterPos = Math.max(0, record.getChapter());
            pagePos = Math.max(0, record.getPagePos());
        }
    }

    public void setPageLoadListener(PageLoadListener l) {
        listener = l;
    }

    public int getPageStatus() {
        return status;
    }

    public CollBookBean getCollBook() {
        return collBook;
    }

    public int getChapterPos() {
        return chapterPos;
    }

    /**
     * Rebuilds the chapter list from the book. The first chapter is opened only on the first call
     * with a non-empty list; later calls keep the position.
     */
    public void refreshChapterList() {
        List<ChapterInfo> list = new ArrayList<>();
        List<BookChapterBean> beans = collBook.getBookChapters();
        if (beans != null) {
            for (BookChapterBean bean : beans) {
                list.add(ChapterInfo.of(bean));
            }
        }
        chapterList = list;
        // A saved position past the end of a shorter list moves to the last chapter; for example,
        // 40 with 30 chapters becomes 29.
        if (!list.isEmpty() && chapterPos >= list.size()) {
            chapterPos = list.size() - 1;
        }
        // The listener may rename titles in place and may call skipToChapter.
        if (listener != null) {
            listener.onCategoryFinish(list);
        }
        // If the listener already called skipToChapter, the chapter is open and is not opened a
        // second time.
        if (!chapterOpened) {
            openChapter();
        }
    }

    /**
     * Opens the current chapter from its cache file, or asks the listener to download it.
     */
    public void openChapter() {
        if (chapterList.isEmpty()) {
            status = STATUS_EMPTY;
            pageView.invalidate();
            return;
        }
        chapterOpened = true;
        // The list is non-empty here, so the clamp range starts at 0.
        chapterPos = clamp(chapterPos, chapterList.size() - 1);
        ChapterInfo chapter = chapterList.get(chapterPos);
        pageList.clear();
        if (!isCached(chapter)) {
            status = STATUS_LOADING;
            // Dropping the old paragraphs keeps setTextSize and prepareDisplay from laying out
            // stale text.
            paragraphs = null;
            pageView.invalidate();
            // 请求当前章节及后两章中未缓存的
            List<ChapterInfo> request = new ArrayList<>();
            // Requests the current chapter and up to two after it that have no cache file; at
            // position 5 of 7 chapters, only 5 and 6 are checked. The loader stays LOADING until
            // openChapter or chapterError is called again, and next and prev do nothing until
            // then.
            int end = Math.min(chapterPos + 2, chapterList.size() - 1);
            for (int i = chapterPos; i <= end; i++) {
                if (!isCached(chapterList.get(i))) {
                    request.add(chapterList.get(i));
                }
            }
            if (listener != null) {
                listener.requestChapters(request);
            }
            return;
        }
        // null means the file could not be read, which shows the error message.
        paragraphs = readParagraphs(chapter);
        if (paragraphs == null) {
            chapterError();
            return;
        }
        status = STATUS_FINISH;
        // Without a size there is nothing to lay out yet; prepareDisplay lays out the chapter once
        // it is called.
        if (width > 0 && height > 0) {
            showChapter();
        } else {
            // Laid out once prepareDisplay gives a size.
            pageView.invalidate();
        }
    }

    public void chapterError() {
        status = STATUS_ERROR;
        pageView.invalidate();
    }

    public boolean next() {
        if (status == STATUS_LOADING) {
            return false;
        }
        // Within the chapter only the page index moves, and there is no new layout.
        if (status == STATUS_FINISH && pagePos + 1 < pageList.size()) {
            pagePos++;
            pageChanged();
            return true;
        }
        // On the last page, or after an error or empty chapter, next moves to the following
        // chapter, which opens on its first page.
        if (chapterPos + 1 < chapterList.size()) {
            nextChapter();
            return true;
        }
        return false;
    }

    public boolean prev() {
        if (status == STATUS_LOADING) {
            return false;
        }
        // The upper bound guards a pagePos left past a shorter page list.
        if (status == STATUS_FINISH && pagePos > 0 && pagePos < pageList.size()) {
            pagePos--;
            pageChanged();
            return true;
        }
        if (chapterPos > 0 && !chapterList.isEmpty()) {
            chapterPos--;
            pagePos = 0;
            // The previous chapter opens on its last page once it is laid out, even if that waits
            // for a download.
            toLastPage = true;
            openChapter();
            return true;
        }
        return false;
    }

    public void nextChapter() {
        if (status != STATUS_LOADING && chapterPos + 1 < chapterList.size()) {
            skipToChapter(chapterPos + 1);
        }
    }

    public void skipToChapter(int pos) {
        // With an empty list the clamp gives 0, and openChapter then shows the empty message.
        chapterPos = clamp(pos, chapterList.size() - 1);
        pagePos = 0;
        toLastPage = false;
        openChapter();
    }

    /**
     * Saves the size first, then rebuilds the pages of an open chapter. pagePos is clamped to the
     * new page count, but onPageChange is not called.
     */
    public void setTextSize(int sp) {
        ReadSettings.getInstance().setTextSize(sp);
        applyTextSize(sp);
        if (status == STATUS_FINISH && paragraphs != null && width > 0 && height > 0) {
            layoutChapter();
            if (listener != null) {
                listener.onPageCountChange(pageList.size());
            }
        }
        pageView.invalidate();
    }

    /**
     * Only colours depend on the mode here, so nothing is laid out again.
     */
    public void setPageMode(PageMode mode) {
        ReadSettings.getInstance().setPageMode(mode);
        pageMode = mode;
        applyColors();
    }

    public void setNightMode(boolean night) {
        ReadSettings.getInstance().setNightMode(night);
        nightMode = night;
        applyColors();
    }

    public void updateBattery(int level) {
        battery = level;
        pageView.invalidate();
    }

    public void updateTime() {
        time = TextUtil.formatTime(System.currentTimeMillis(), "HH:mm");
        pageView.invalidate();
    }

    /**
     * Saves chapter and page indices under the book id, replacing any earlier record; with no
     * chapters nothing is written.
     */
    public void saveRecord() {
        if (chapterList.isEmpty()) {
            return;
        }
        BookRecordBean record = new BookRecordBean();
        record.setBookId(collBook.getId());
        record.setChapter(chapterPos);
        record.setPagePos(pagePos);
        DaoManager.getInstance().getDaoSession().getBookRecordBeanDao().insertOrReplace(record);
    }

    /**
     * The listener is dropped, so later calls notify nobody; the book and view stay referenced.
     */
    public void closeBook() {
        pageList.clear();
        chapterList = new ArrayList<>();
        paragraphs = null;
        listener = null;
    }

    /**
     * Called by PageView with its size; lays the open chapter out again.
     */
    void prepareDisplay(int w, int h) {
        width = w;
        height = h;
        // The tip band has a margin above and below its text, and the same band is kept at the top
        // for the title and at the bottom for the status line. For example, 24px text and 16px
        // margins give 56px, so a 1920px view has 1808px of text height.
        int tipArea = tipSize + tipMargin * 2;
        contentTop = tipArea;
        visibleWidth = w - marginH * 2;
        visibleHeight = h - tipArea * 2;
        if (status == STATUS_FINISH && paragraphs != null && w > 0 && h > 0) {
            showChapter();
        } else {
            pageView.invalidate();
        }
    }

    void draw(Canvas canvas) {
        // page is null while loading, on error, when empty, or when pagePos is past the list; a
        // message is drawn instead.
        TxtPage page = status == STATUS_FINISH && pagePos < pageList.size() ? pageList.get(pagePos) : null;
        // 顶部：章节名
        String top = chapterPos < chapterList.size() ? chapterList.get(chapterPos).getTitle() : collBook.getBook();
        if (top != null) {
            canvas.drawText(top, marginH, tipMargin + tipSize - tipPaint.descent(), tipPaint);
        }
        if (page == null) {
            String msg = status == STATUS_ERROR ? "加载失败" : status == STATUS_EMPTY ? "暂无章节" : "正在加载...";
            canvas.drawText(msg, (width - textPaint.measureText(msg)) / 2, height / 2f, textPaint);
        } else {
            // Title lines are only on page 0, so their count is worked out again here to pick the
            // title paint and spacing for them.
            int titleCount = page.position == 0 ? breakLines(page.title, titlePaint).size() : 0;
            float y = contentTop;
            for (int i = 0; i < page.lines.size(); i++) {
                boolean isTitle = i < titleCount;
                Paint paint = isTitle ? titlePaint : textPaint;
                int h = isTitle ? titleSize : textSize;
                // The baseline is placed so the glyph bottom sits at y + h, matching the line
                // heights layoutChapter counted.
                canvas.drawText(page.lines.get(i), marginH, y + h - paint.descent(), paint);
                if (isTitle) {
                    y += h + (i == titleCount - 1 ? titlePara : titleLineSpace);
                } else {
                    // Every paragraph starts with INDENT, so a next line that starts with it marks
                    // the end of a paragraph and gets paraSpace, as in layoutChapter.
                    boolean paraEnd = i + 1 < page.lines.size() && page.lines.get(i + 1).startsWith(INDENT);
                    y += h + (paraEnd ? paraSpace : lineSpace);
                }
            }
        }
        // 底部状态栏：时间、电量、页码
        float bottom = height - tipMargin - tipPaint.descent();
        canvas.drawText(time + "  " + battery + "%", marginH, bottom, tipPaint);
        if (page != null) {
            // Pages are shown 1-based, for example "3/12".
            String pages = (pagePos + 1) + "/" + pageList.size();
            canvas.drawText(pages, width - marginH - tipPaint.measureText(pages), bottom, tipPaint);
        }
    }

    // Lays the chapter out, lands on the right page, redraws and notifies the listener.
    private void showChapter() {
        layoutChapter();
        // Consumed once, after layout, so it applies to the first display of the chapter entered
        // by prev.
        if (toLastPage) {
            pagePos = pageList.size() - 1;
            toLastPage = false;
        }
        pageView.invalidate();
        if (listener != null) {
            // onChapterChange fires once per new chapter, while the count and page are sent on
            // every layout.
            if (chapterPos != lastChapterPos) {
                lastChapterPos = chapterPos;
                listener.onChapterChange(chapterPos);
            }
            listener.onPageCountChange(pageList.size());
            listener.onPageChange(pagePos);
        }
    }

    private void pageChanged() {
        pageView.invalidate();
        if (listener != null) {
            listener.onPageChange(pagePos);
        }
    }

    /**
     * Fills pages line by line: the title lines first, then every paragraph. A line is placed while
     * it still fits in the text area; otherwise a new page starts.
     */
    private void layoutChapter() {
        // Needs the size from prepareDisplay and non-null paragraphs; callers check both.
        String title = chapterList.get(chapterPos).getTitle();
        List<TxtPage> pages = new ArrayList<>();
        List<String> lines = new ArrayList<>();
        int used = 0;
        int bottom = 0;
        // Pass p = -1 lays out the title before the paragraphs, using the title paint and sizes.
        for (int p = -1; p < paragraphs.size(); p++) {
            boolean isTitle = p < 0;
            List<String> parts = isTitle ? breakLines(title, titlePaint) : breakLines(paragraphs.get(p), textPaint);
            int h = isTitle ? titleSize : textSize;
            for (int i = 0; i < parts.size(); i++) {
                // Only the line height must fit, not the spacing after it. With 36px text and 18px
                // line space, 1800px used leaves no room for another line in 1808px, so a new page
                // starts; a line always goes on an empty page even if too tall.
                if (!lines.isEmpty() && used + h > visibleHeight) {
                    pages.add(newPage(pages.size(), title, lines, bottom));
                    lines = new ArrayList<>();
                    used = 0;
                }
                lines.add(parts.get(i));
                bottom = used + h;
                boolean last = i == parts.size() - 1;
                used = bottom + (isTitle ? (last ? titlePara : titleLineSpace) : (last ? paraSpace : lineSpace));
            }
        }
        // An empty chapter still gets one page holding only the title.
        if (!lines.isEmpty() || pages.isEmpty()) {
            pages.add(newPage(pages.size(), title, lines, bottom));
        }
        pageList.clear();
        pageList.addAll(pages);
        pagePos = clamp(pagePos, pageList.size() - 1);
    }

    private TxtPage newPage(int position, String title, List<String> lines, int bottom) {
        TxtPage page = new TxtPage();
        page.position = position;
        page.title = title;
        page.lines = lines;
        // True when the last line ends in the upper half of the text area: bottom 900 in 1808px
        // gives 1800 ≤ 1808.
        page.hasAdSpace = bottom * 2 <= visibleHeight;
        return page;
    }

    // Breaks text by measured width, character by character (Chinese has no spaces).
    private List<String> breakLines(String text, Paint paint) {
        List<String> lines = new ArrayList<>();
        if (text == null) {
            return lines;
        }
        int start = 0;
        while (start < text.length()) {
            // Counts how many characters fit in the text width, measured forwards from start.
            int n = paint.breakText(text, start, text.length(), true, visibleWidth, null);
            // Forces progress when a single character is wider than the line, so the loop always
            // ends.
            if (n <= 0) {
                n = 1;
            }
            // Do not split a surrogate pair.
            if (n > 1 && start + n < text.length() && Character.isHighSurrogate(text.charAt(start + n - 1))) {
                // A high surrogate at the end of a line moves down with its low half to the next
                // line.
                n--;
            }
            lines.add(text.substring(start, start + n));
            start += n;
        }
        return lines;
    }

    private List<String> readParagraphs(ChapterInfo chapter) {
        List<String> list = new ArrayList<>();
        BufferedReader reader = null;
        try {
            // Read as UTF-8 from the cache file found by book id and chapter title.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(
                    CacheFiles.getCacheFile(collBook.getId(), chapter.getTitle())), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // 去掉首尾空白（含全角空格），跳过空行
                line = line.replaceAll("^[\\s\u3000]+|[\\s\u3000]+$", "");
                if (!line.isEmpty()) {
                    // INDENT both indents the text and marks each paragraph start for draw.
                    list.add(INDENT + line);
                }
            }
            return list;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            IoUtils.close(reader);
        }
    }

    private boolean isCached(ChapterInfo chapter) {
        return CacheFiles.cacheFileExists(collBook.getId(), chapter.getTitle());
    }

    private void applyTextSize(int sp) {
        // A size below 1sp is raised to 1. For 18sp at density 2: text 36px, title 44px, line
        // space 18, paragraph space 27, title line space 22, and 44 after the title.
        textSize = DensityUtil.spToPx(context, Math.max(1, sp));
        titleSize = textSize + DensityUtil.spToPx(context, 4);
        lineSpace = textSize / 2;
        paraSpace = textSize * 3 / 4;
        titleLineSpace = titleSize / 2;
        titlePara = titleSize;
        textPaint.setTextSize(textSize);
        titlePaint.setTextSize(titleSize);
    }

    private void applyColors() {
        // Night mode uses its own background, otherwise the page mode's colour resource; every
        // paint gets the same text colour.
        int bg = ContextCompat.getColor(context, nightMode ? R.color.nb_read_night_bg : pageMode.bgColor);
        int textColor = nightMode ? NIGHT_TEXT_COLOR : DAY_TEXT_COLOR;
        tipPaint.setColor(textColor);
        textPaint.setColor(textColor);
        titlePaint.setColor(textColor);
        pageView.setBackgroundColor(bg);
        pageView.invalidate();
    }

    private Paint newPaint(int size) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(size);
        return paint;
    }

    /**
     * Limits value to 0..max; a negative max still gives 0.
     */
    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }

    public static class TxtPage {
        public int position;
        public String title;
        public List<String> lines;
        public boolean hasAdSpace;
    }

    public interface PageLoadListener {
        void onChapterChange(int pos);
        void requestChapters(List<ChapterInfo> chapters);
        void onCategoryFinish(List<ChapterInfo> chapters);
        void onPageCountChange(int count);
        void onPageChange(int pos);
    }
}
