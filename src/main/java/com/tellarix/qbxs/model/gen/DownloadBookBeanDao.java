/*
 * Maps DownloadBookBean objects to the two-column DOWNLOAD_BOOK_BEAN table for greenDAO, keyed by
 * book id with an integer status. bindValues and both readEntity overloads use the same order as
 * Properties and createTable, bookId then status.
 */
package com.tellarix.qbxs.model.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.tellarix.qbxs.model.bean.DownloadBookBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "DOWNLOAD_BOOK_BEAN".
 */
public class DownloadBookBeanDao extends AbstractDao<DownloadBookBean, String> {

    public static final String TABLENAME = "DOWNLOAD_BOOK_BEAN";

    /**
     * Properties of entity DownloadBookBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property BookId = new Property(0, String.class, "bookId", true, "BOOK_ID");
        public final static Property Status = new Property(1, int.class, "status", false, "STATUS");
    }

    public DownloadBookBeanDao(DaoConfig config) {
        super(config);
    }

    public DownloadBookBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // STATUS is NOT NULL because the bean holds a primitive int, so a new row always carries a
        // number.
        db.execSQL("CREATE TABLE " + constraint + "\"DOWNLOAD_BOOK_BEAN\" (" + //
                "\"BOOK_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: bookId
                "\"STATUS\" INTEGER NOT NULL );"); // 1: status
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DOWNLOAD_BOOK_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DownloadBookBean entity) {
        // Clearing bindings makes a null bookId reach the statement as SQL NULL rather than a
        // stale value.
        stmt.clearBindings();
        if (entity.getBookId() != null) {
            stmt.bindString(1, entity.getBookId());
        }
        // status is bound at parameter 2 though it is cursor column 1, since statement parameters
        // count from 1.
        stmt.bindLong(2, entity.getStatus());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DownloadBookBean entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads only the key column so the base class can return an already-cached entry for that
        // book id.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public DownloadBookBean readEntity(Cursor cursor, int offset) {
        // Builds the bean in one call with the two-argument constructor instead of creating and
        // then filling it; at offset 2 the status comes from column 3.
        return new DownloadBookBean(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), cursor.getInt(offset + 1));
    }

    @Override
    public void readEntity(Cursor cursor, DownloadBookBean entity, int offset) {
        // Overwrites an existing instance in place with the row's values.
        entity.setBookId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setStatus(cursor.getInt(offset + 1));
    }

    @Override
    protected final String updateKeyAfterInsert(DownloadBookBean entity, long rowId) {
        // The book id is the key, so the SQLite row id is ignored.
        return entity.getBookId();
    }

    @Override
    public String getKey(DownloadBookBean entity) {
        return entity != null ? entity.getBookId() : null;
    }

    @Override
    public boolean hasKey(DownloadBookBean entity) {
        return entity.getBookId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
