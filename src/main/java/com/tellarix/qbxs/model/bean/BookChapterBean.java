/*
 * Holds one chapter row for the chapter table: a string key plus book, author, source, name, a
 * count and a book id, exposed through plain getters and setters that the chapter DAO calls when
 * binding and reading rows.
 */
package com.tellarix.qbxs.model.bean;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * One chapter of a book; id is the book id followed by the chapter number.
 */
@Entity
public class BookChapterBean {
    /**
     * Primary key of the chapter table; it must be set before saving, because the DAO treats a
     * null id as having no key.
     */
    @Id
    private String id;
    private String book;
    private String author;
    private String source;
    private String name;
    private int count;
    private String bookId;

    public BookChapterBean() {
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getBook() { return book; }
    public void setBook(String book) { this.book = book; }
    public String getAuthor() { return author; }
    public void setAuthor(String author) { this.author = author; }
    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }
    public String getBookId() { return bookId; }
    public void setBookId(String bookId) { this.bookId = bookId; }
}
