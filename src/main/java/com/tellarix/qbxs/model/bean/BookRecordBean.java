/*
 * Stores a book's reading position keyed by book id; the record DAO keeps chapter and pagePos as
 * non-null integers, so a new record holds chapter 0, page 0 until set.
 */
package com.tellarix.qbxs.model.bean;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * Where reading stopped in a book: chapter index and page index.
 */
@Entity
public class BookRecordBean {
    @Id
    private String bookId;
    private int chapter;
    private int pagePos;

    public BookRecordBean() {
    }

    public String getBookId() { return bookId; }
    public void setBookId(String bookId) { this.bookId = bookId; }
    public int getChapter() { return chapter; }
    public void setChapter(int chapter) { this.chapter = chapter; }
    public int getPagePos() { return pagePos; }
    public void setPagePos(int pagePos) { this.pagePos = pagePos; }
}
