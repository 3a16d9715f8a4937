/*
 * Lazily opens the writable qbxs.db database once and hands out one greenDAO DaoSession built on
 * it, using double-checked locking so concurrent first calls create only one instance.
 */
package com.tellarix.qbxs.db;

import android.database.sqlite.SQLiteDatabase;

import com.tellarix.qbxs.MyApplication;
import com.tellarix.qbxs.model.gen.DaoMaster;
import com.tellarix.qbxs.model.gen.DaoSession;

public class DaoManager {

    private static volatile DaoManager instance;
    private DaoMaster daoMaster;
    private DaoSession daoSession;
    private SQLiteDatabase database;

    /**
     * Reads MyApplication.getContext(), so the first getInstance call must come after the
     * application's onCreate has set it.
     */
    private DaoManager() {
        DatabaseHelper helper = new DatabaseHelper(MyApplication.getContext(),
                "qbxs.db", null);
        database = helper.getWritableDatabase();
        daoMaster = new DaoMaster(database);
        daoSession = daoMaster.newSession();
    }

    public static DaoManager getInstance() {
        if (instance == null) {
            synchronized (DaoManager.class) {
                if (instance == null) {
                    instance = new DaoManager();
                }
            }
        }
        return instance;
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

}
