/*
 * Opens the app's greenDAO database with an empty upgrade step, so a schema version change keeps
 * existing tables and rows untouched and applies no schema changes.
 */
package com.tellarix.qbxs.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.tellarix.qbxs.model.gen.DaoMaster;

import org.greenrobot.greendao.database.Database;

public class DatabaseHelper extends DaoMaster.DevOpenHelper {

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        // 升级时不做任何处理，保留原有数据
    }
}
