/*
 * Opens one SQLite database, breath.db, in the app's data directory when the class is first
 * loaded, and shares it through a static field. handleDB runs raw SQL against that database.
 */
package com.zaltavik.software.ecgcivilianversion.db;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DataBaseManager {
    public static final SQLiteDatabase db;

    static {
        //根据包名来建立数据库 com.zaltavik.software.ecgcivilianversion
        db = SQLiteDatabase.openOrCreateDatabase("/data/data/com.zaltavik.software." +
                "ecgcivilianversion/databases/breath.db", null);
    }

    public static void handleDB(String sql) {
        // Runs the statement as given and returns nothing; execSQL throws SQLException on invalid
        // SQL.
        db.execSQL(sql);
    }
    public static void createUserTable(){

    }

    public static void createDeviceTable(){

    }

    public static void createAccountTable() {

    }

    public List getUsers() {
        List users = new ArrayList();

        return users;
    }

    public List getDevices() {
        List devices = new ArrayList();

        return devices;
    }

    public List getAccounts() {
        List accounts = new ArrayList();

        return accounts;
    }
}
