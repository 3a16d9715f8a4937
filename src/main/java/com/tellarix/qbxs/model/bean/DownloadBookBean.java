/*
 * Tracks one book's whole-book caching job by book id with an integer status; it is Serializable,
 * and its DAO builds instances through the two-argument constructor when reading rows.
 */
package com.tellarix.qbxs.model.bean;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

import java.io.Serializable;

/**
 * A whole-book cache entry: status 0 queued, 1 downloading, 2 done.
 */
@Entity
public class DownloadBookBean implements Serializable {
    @Id
    private String bookId;
    private int status;

    public DownloadBookBean() {
    }

    public DownloadBookBean(String bookId, int status) {
        this.bookId = bookId;
        this.status = status;
    }

    public String getBookId() { return bookId; }
    public void setBookId(String bookId) { this.bookId = bookId; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
}
