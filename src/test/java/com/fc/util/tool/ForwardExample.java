/*
 * Runs as a printing runner rather than an assertion test. It forwards the action from the action
 * system property, falling back to an open_url example, with report code "example" and extra "1".
 * It then prints the result, every started activity, every broadcast and, if the report database
 * exists, all its rows.
 */
package com.fc.util.tool;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

/** Runs FCActionTool.forward on the action given as -Daction=... and prints what Android was handed. */
@RunWith(RobolectricTestRunner.class)
public class ForwardExample {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        String action = System.getProperty("action", "open_url|https://example.com");

        int result = FCActionTool.forward(app, action, "example", "1");
        System.out.println("forward(" + action + ") = " + result);

        ShadowApplication shadow = shadowOf(app);
        // getNextStartedActivity removes each intent it returns, so the loop drains the queue
        // until it yields null.
        for (Intent intent; (intent = shadow.getNextStartedActivity()) != null; ) {
            System.out.println("started:   " + intent + " extras=" + intent.getExtras());
        }
        for (Intent intent : shadow.getBroadcastIntents()) {
            System.out.println("broadcast: " + intent + " extras=" + intent.getExtras());
        }
        // The file exists only if a report was written, and opening a missing database read-only
        // would fail.
        if (app.getDatabasePath(FCDataReport.DB_NAME).exists()) {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(FCDataReport.DB_NAME).getPath(), null,
                    SQLiteDatabase.OPEN_READONLY);
            try (Cursor cursor = db.query(FCDataReport.TABLE, null, null, null, null, null, null)) {
                System.out.println("reports:   " + DatabaseUtils.dumpCursorToString(cursor));
            }
            db.close();
        }
    }
}
