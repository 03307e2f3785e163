/*
 * Stores report records in a local SQLite database. from wraps the application context, report
 * copies one ReportData into a row's columns and inserts it, and the nested helper creates the
 * table the first time the file is opened. Each report call opens and closes its own helper, so no
 * connection stays open between calls.
 */
package com.fc.util.tool;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据上报：每条上报存为应用数据库中的一行
 */
public class FCDataReport {

    /**
     * Package-private so tests can find the database file and count rows in this table.
     */
    static final String DB_NAME = "fc_data_report.db";
    static final String TABLE = "report";

    private final Context context;

    private FCDataReport(Context context) {
        // Keeping only the application context means the instance does not hold on to an Activity
        // or other short-lived context passed in.
        this.context = context.getApplicationContext();
    }

    public static FCDataReport from(Context context) {
        return new FCDataReport(context);
    }

    public void report(ReportData data) {
        ContentValues values = new ContentValues();
        values.put("type", data.type);
        values.put("time", data.time);
        values.put("content", data.content);
        values.put("status", data.status);
        values.put("extra", data.extra);
        values.put("extend", data.extend);

        // getWritableDatabase runs onCreate on first use, and closing in finally releases the
        // connection even when the insert throws.
        DBHelper helper = new DBHelper(context);
        try {
            helper.getWritableDatabase().insert(TABLE, null, values);
        } finally {
            helper.close();
        }
    }

    public static class ReportData {
        public final String type;
        public final String time;
        public final String content;
        public final int status;
        public final String extra;
        public final String extend;

        public ReportData(String type, String time, String content, int status, String extra, String extend) {
            this.type = type;
            this.time = time;
            this.content = content;
            this.status = status;
            this.extra = extra;
            this.extend = extend;
        }
    }

    private static class DBHelper extends SQLiteOpenHelper {

        DBHelper(Context context) {
            // Version 1 with no cursor factory; onCreate builds the table only when the file is
            // new.
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, time TEXT,"
                    + " content TEXT, status INTEGER, extra TEXT, extend TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
