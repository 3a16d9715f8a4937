/*
 * Holds one shelf book's metadata, which the book DAO stores column by column and which also
 * travels between Android components as a Parcelable. writeToParcel and the Parcel constructor
 * must handle the fourteen persisted fields in the same order and with the same types, while the
 * chapter list is neither stored nor parcelled. The two boolean flags become bytes in a parcel and
 * 0/1 integers in the table.
 */
package com.tellarix.qbxs.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Transient;

import java.util.ArrayList;
import java.util.List;

/**
 * A book on the shelf; the row's key is the book id.
 */
@Entity
public class CollBookBean implements Parcelable {
    /**
     * Primary key of the shelf table; a null id means the DAO sees the book as having no key.
     */
    @Id
    private String id;
    private String book;
    private String author;
    private String intro;
    private String source;
    private String image;
    private String status;
    private String category;
    private String update;
    private int last_chapter_id;
    private String last_chapter_name;
    private String lastRead;
    private boolean hasUpdate;
    private boolean local;

    /**
     * Transient, so the DAO neither creates a column for it nor fills it, and writeToParcel skips
     * it; books read from the database or from a parcel start with the empty list from this
     * initializer.
     */
    @Transient
    private List<BookChapterBean> bookChapters = new ArrayList<>();

    /**
     * Used when a row is read from the database; every field stays at its default until the DAO
     * calls the setters.
     */
    public CollBookBean() {
    }

    public CollBookBean(String id, String book, String author, String intro, String source, String image,
                        String status, String category, String update, int last_chapter_id,
                        String last_chapter_name, String lastRead, boolean hasUpdate, boolean local) {
        this.id = id;
        this.book = book;
        this.author = author;
        this.intro = intro;
        this.source = source;
        this.image = image;
        this.status = status;
        this.category = category;
        this.update = update;
        this.last_chapter_id = last_chapter_id;
        this.last_chapter_name = last_chapter_name;
        this.lastRead = lastRead;
        this.hasUpdate = hasUpdate;
        this.local = local;
    }

    /**
     * Reads values in exactly the order writeToParcel wrote them: nine strings, one int, two
     * strings, two bytes, each byte becoming true when non-zero. Reordering either side shifts
     * every later value into the wrong field.
     */
    protected CollBookBean(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readString(), in.readString(), in.readInt(),
                in.readString(), in.readString(), in.readByte() != 0, in.readByte() != 0);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(book);
        dest.writeString(author);
        dest.writeString(intro);
        dest.writeString(source);
        dest.writeString(image);
        dest.writeString(status);
        dest.writeString(category);
        dest.writeString(update);
        dest.writeInt(last_chapter_id);
        dest.writeString(last_chapter_name);
        dest.writeString(lastRead);
        // Booleans go out as one byte each, 1 for true and 0 for false, matching the non-zero test
        // on the read side.
        dest.writeByte((byte) (hasUpdate ? 1 : 0));
        dest.writeByte((byte) (local ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are zero.
        return 0;
    }

    /**
     * Lets Android rebuild books from a parcel, one at a time through the Parcel constructor or as
     * typed arrays of the requested size.
     */
    public static final Creator<CollBookBean> CREATOR = new Creator<CollBookBean>() {
        @Override
        public CollBookBean createFromParcel(Parcel in) {
            return new CollBookBean(in);
        }

        @Override
        public CollBookBean[] newArray(int size) {
            return new CollBookBean[size];
        }
    };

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
    public String getLastRead() { return lastRead; }
    public void setLastRead(String lastRead) { this.lastRead = lastRead; }
    public boolean isHasUpdate() { return hasUpdate; }
    public void setHasUpdate(boolean hasUpdate) { this.hasUpdate = hasUpdate; }
    public boolean isLocal() { return local; }
    public void setLocal(boolean local) { this.local = local; }
    public List<BookChapterBean> getBookChapters() { return bookChapters; }
    public void setBookChapters(List<BookChapterBean> bookChapters) { this.bookChapters = bookChapters; }
}
