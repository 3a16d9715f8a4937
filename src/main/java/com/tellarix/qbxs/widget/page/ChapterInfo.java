/*
 * Serializable catalog entry, passed between the reader, the catalog screen and intents. The
 * static of() copies one stored chapter into it, and the getters and setters are otherwise plain.
 */
package com.tellarix.qbxs.widget.page;

import com.tellarix.qbxs.model.bean.BookChapterBean;

import java.io.Serializable;

/**
 * One entry of a book's catalog as the reader and the catalog show it.
 */
public class ChapterInfo implements Serializable {
    private String id;
    private String book;
    private String author;
    private String source;
    private String bookId;
    /**
     * The cache file of a chapter is located by the book id and this title in PageLoader, so a
     * changed title points at a different file.
     */
    private String title;

    /** The catalog entry of a stored chapter: its name is the title. */
    public static ChapterInfo of(BookChapterBean bean) {
        ChapterInfo info = new ChapterInfo();
        info.setId(bean.getId());
        info.setBook(bean.getBook());
        info.setAuthor(bean.getAuthor());
        info.setSource(bean.getSource());
        info.setBookId(bean.getBookId());
        info.setTitle(bean.getName());
        return info;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getBook() { return book; }
    public void setBook(String book) { this.book = book; }
    public String getAuthor() { return author; }
    public void setAuthor(String author) { this.author = author; }
    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }
    public String getBookId() { return bookId; }
    public void setBookId(String bookId) { this.bookId = bookId; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
}
