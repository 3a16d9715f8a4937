/*
 * Plain serializable holder for one book entry from the server, with no logic or checks of its
 * own. Gson fills each private field by its exact name, and callers read or change the values
 * through the paired getters and setters.
 */
package com.tellarix.qbxs.model.my;

import java.io.Serializable;

/**
 * A book as the server lists it (Gson field names).
 */
public class Book implements Serializable {
    /**
     * Gson matches JSON keys to these field names as written, so renaming a field without a
     * serialized-name annotation leaves it unfilled. id is a string while last_chapter_id is an
     * int.
     */
    private String id;
    private String book;
    private String author;
    private String intro;
    private String source;
    private String image;
    private String status;
    private String category;
    /**
     * Kept as the raw string the server sends; nothing here parses it as a date.
     */
    private String update;
    private int last_chapter_id;
    private String last_chapter_name;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getBook() { return book; }
    public void setBook(String book) { this.book = book; }
    public String getAuthor() { return author; }
    public void setAuthor(String author) { this.author = author; }
    public String getIntro() { return intro; }
    public void setIntro(String intro) { this.intro = intro; }
    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public String getUpdate() { return update; }
    public void setUpdate(String update) { this.update = update; }
    public int getLast_chapter_id() { return last_chapter_id; }
    public void setLast_chapter_id(int last_chapter_id) { this.last_chapter_id = last_chapter_id; }
    public String getLast_chapter_name() { return last_chapter_name; }
    public void setLast_chapter_name(String last_chapter_name) { this.last_chapter_name = last_chapter_name; }
}
