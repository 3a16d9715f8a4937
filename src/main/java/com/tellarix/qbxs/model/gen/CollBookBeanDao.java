/*
 * Maps CollBookBean objects to the COLL_BOOK_BEAN table for greenDAO, with fourteen columns in the
 * fixed order id through local. createTable defines them, bindValues fills prepared statements
 * from a bean and readEntity fills a bean from a cursor row, each using that order; the transient
 * chapter list has no column. Booleans become 0/1 integers and text fields may be NULL, while the
 * int and boolean columns are always set.
 */
package com.tellarix.qbxs.model.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.tellarix.qbxs.model.bean.CollBookBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "COLL_BOOK_BEAN".
 */
public class CollBookBeanDao extends AbstractDao<CollBookBean, String> {

    public static final String TABLENAME = "COLL_BOOK_BEAN";

    /**
     * Properties of entity CollBookBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal, field name and column name must match the positions in createTable and
         * readEntity; a query built on these properties uses the column names.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property Book = new Property(1, String.class, "book", false, "BOOK");
        public final static Property Author = new Property(2, String.class, "author", false, "AUTHOR");
        public final static Property Intro = new Property(3, String.class, "intro", false, "INTRO");
        public final static Property Source = new Property(4, String.class, "source", false, "SOURCE");
        public final static Property Image = new Property(5, String.class, "image", false, "IMAGE");
        public final static Property Status = new Property(6, String.class, "status", false, "STATUS");
        public final static Property Category = new Property(7, String.class, "category", false, "CATEGORY");
        /**
         * UPDATE is an SQL keyword; the double quotes around each name in createTable let it serve
         * as a column name.
         */
        public final static Property Update = new Property(8, String.class, "update", false, "UPDATE");
        public final static Property Last_chapter_id = new Property(9, int.class, "last_chapter_id", false, "LAST_CHAPTER_ID");
        public final static Property Last_chapter_name = new Property(10, String.class, "last_chapter_name", false, "LAST_CHAPTER_NAME");
        public final static Property LastRead = new Property(11, String.class, "lastRead", false, "LAST_READ");
        public final static Property HasUpdate = new Property(12, boolean.class, "hasUpdate", false, "HAS_UPDATE");
        public final static Property Local = new Property(13, boolean.class, "local", false, "LOCAL");
    }

    public CollBookBeanDao(DaoConfig config) {
        super(config);
    }

    public CollBookBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"COLL_BOOK_BEAN\" (" + //
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"BOOK\" TEXT," + // 1: book
                "\"AUTHOR\" TEXT," + // 2: author
                "\"INTRO\" TEXT," + // 3: intro
                "\"SOURCE\" TEXT," + // 4: source
                "\"IMAGE\" TEXT," + // 5: image
                "\"STATUS\" TEXT," + // 6: status
                "\"CATEGORY\" TEXT," + // 7: category
                "\"UPDATE\" TEXT," + // 8: update
                "\"LAST_CHAPTER_ID\" INTEGER NOT NULL ," + // 9: last_chapter_id
                "\"LAST_CHAPTER_NAME\" TEXT," + // 10: last_chapter_name
                "\"LAST_READ\" TEXT," + // 11: lastRead
                "\"HAS_UPDATE\" INTEGER NOT NULL ," + // 12: hasUpdate
                "\"LOCAL\" INTEGER NOT NULL );"); // 13: local
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"COLL_BOOK_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, CollBookBean entity) {
        // Cleared bindings stay NULL for any text field skipped below.
        stmt.clearBindings();
        // The first nine text fields, id through update, map to parameters 1 to 9; for example
        // image at array index 5 binds parameter 6.
        String[] texts = {entity.getId(), entity.getBook(), entity.getAuthor(), entity.getIntro(),
                entity.getSource(), entity.getImage(), entity.getStatus(), entity.getCategory(), entity.getUpdate()};
        for (int i = 0; i < texts.length; i++) {
            if (texts[i] != null) {
                stmt.bindString(i + 1, texts[i]);
            }
        }
        // Binding continues with explicit indices: last_chapter_id at 10, the two nullable strings
        // at 11 and 12.
        stmt.bindLong(10, entity.getLast_chapter_id());
        if (entity.getLast_chapter_name() != null) {
            stmt.bindString(11, entity.getLast_chapter_name());
        }
        if (entity.getLastRead() != null) {
            stmt.bindString(12, entity.getLastRead());
        }
        // Booleans are stored as 1 or 0 so the NOT NULL INTEGER columns always get a value;
        // readEntity turns any non-zero value back into true.
        stmt.bindLong(13, entity.isHasUpdate() ? 1L : 0L);
        stmt.bindLong(14, entity.isLocal() ? 1L : 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, CollBookBean entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads only the id so the base class can find a cached instance for it before building a
        // new one.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public CollBookBean readEntity(Cursor cursor, int offset) {
        // Uses the no-argument constructor, so the transient chapter list starts empty and the
        // setters then fill the columns.
        CollBookBean entity = new CollBookBean();
        readEntity(cursor, entity, offset);
        return entity;
    }

    /**
     * Every read is offset-relative: with offset 0 the HAS_UPDATE flag is column 12, with offset 2
     * it is column 14. Text columns map NULL to null, and int columns are read directly because
     * they are NOT NULL.
     */
    @Override
    public void readEntity(Cursor cursor, CollBookBean entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setBook(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAuthor(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setIntro(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSource(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setImage(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setStatus(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setCategory(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setUpdate(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setLast_chapter_id(cursor.getInt(offset + 9));
        entity.setLast_chapter_name(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setLastRead(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        // getShort is enough for the 0/1 values bindValues writes.
        entity.setHasUpdate(cursor.getShort(offset + 12) != 0);
        entity.setLocal(cursor.getShort(offset + 13) != 0);
    }

    @Override
    protected final String updateKeyAfterInsert(CollBookBean entity, long rowId) {
        // The text id is the key, so the SQLite row id is not used.
        return entity.getId();
    }

    @Override
    public String getKey(CollBookBean entity) {
        // Returns null for a null entity instead of failing.
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(CollBookBean entity) {
        // A book with a null id counts as having no key.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
