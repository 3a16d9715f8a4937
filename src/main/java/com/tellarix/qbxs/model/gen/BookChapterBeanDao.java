/*
 * Maps BookChapterBean objects to the BOOK_CHAPTER_BEAN table for greenDAO: createTable and
 * dropTable manage the schema, bindValues copies a bean into a prepared statement and readEntity
 * copies a cursor row back. Properties, the CREATE statement, the bind indices and the cursor
 * offsets all follow one column order, id through bookId, so a new field must be added to each in
 * the same position.
 */
package com.tellarix.qbxs.model.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.tellarix.qbxs.model.bean.BookChapterBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "BOOK_CHAPTER_BEAN".
 */
public class BookChapterBeanDao extends AbstractDao<BookChapterBean, String> {

    public static final String TABLENAME = "BOOK_CHAPTER_BEAN";

    /**
     * Properties of entity BookChapterBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals here are the column positions readEntity uses; the true flag marks id as the
         * primary key.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property Book = new Property(1, String.class, "book", false, "BOOK");
        public final static Property Author = new Property(2, String.class, "author", false, "AUTHOR");
        public final static Property Source = new Property(3, String.class, "source", false, "SOURCE");
        public final static Property Name = new Property(4, String.class, "name", false, "NAME");
        public final static Property Count = new Property(5, int.class, "count", false, "COUNT");
        public final static Property BookId = new Property(6, String.class, "bookId", false, "BOOK_ID");
    }

    public BookChapterBeanDao(DaoConfig config) {
        super(config);
    }

    public BookChapterBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists false the CREATE fails when the table already exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"BOOK_CHAPTER_BEAN\" (" + //
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"BOOK\" TEXT," + // 1: book
                "\"AUTHOR\" TEXT," + // 2: author
                "\"SOURCE\" TEXT," + // 3: source
                "\"NAME\" TEXT," + // 4: name
                "\"COUNT\" INTEGER NOT NULL ," + // 5: count
                "\"BOOK_ID\" TEXT);"); // 6: bookId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BOOK_CHAPTER_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, BookChapterBean entity) {
        // Clearing first makes every parameter left unbound below go in as SQL NULL instead of
        // keeping a value from the previous entity.
        stmt.clearBindings();
        // The five text fields take parameters 1 to 5 in array order, since statement parameters
        // start at 1; for example author at index 2 binds parameter 3.
        String[] texts = {entity.getId(), entity.getBook(), entity.getAuthor(), entity.getSource(), entity.getName()};
        for (int i = 0; i < texts.length; i++) {
            if (texts[i] != null) {
                stmt.bindString(i + 1, texts[i]);
            }
        }
        // count is a primitive, so it is always bound and its column is NOT NULL.
        stmt.bindLong(6, entity.getCount());
        if (entity.getBookId() != null) {
            stmt.bindString(7, entity.getBookId());
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, BookChapterBean entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads only the key column so the base class can look up an already-loaded instance
        // before reading the rest of the row.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public BookChapterBean readEntity(Cursor cursor, int offset) {
        BookChapterBean entity = new BookChapterBean();
        readEntity(cursor, entity, offset);
        return entity;
    }

    /**
     * offset is where this entity's columns begin in the cursor; with offset 3, name comes from
     * column 7. Null text columns become null fields.
     */
    @Override
    public void readEntity(Cursor cursor, BookChapterBean entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setBook(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAuthor(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSource(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCount(cursor.getInt(offset + 5));
        entity.setBookId(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
    }

    @Override
    protected final String updateKeyAfterInsert(BookChapterBean entity, long rowId) {
        // The key is the text id, not SQLite's row id, so the id already on the entity is returned
        // unchanged.
        return entity.getId();
    }

    @Override
    public String getKey(BookChapterBean entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(BookChapterBean entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
