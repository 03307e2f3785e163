/*
 * Robolectric tests that drive FCActionTool.forward with pipe-separated action strings and check
 * what reached Android through the shadow application: started activities, sent broadcasts and
 * rows written by FCDataReport. The expected forms are open_url, the open_app variants by_pkg,
 * by_pkg_activity, by_action, by_uri, by_uri_ext and broadcast, and open_dialog, some taking a
 * trailing JSON object of typed extras. forward must return 1 on success and 0 on each failure
 * tried, and a failure with a non-empty code leaves one report row.
 */
package com.fc.util.tool;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import com.fc.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FCActionToolTest {

    /**
     * Each entry maps a key to a [type, value] pair, with one of every supported scalar type; it
     * is reused at two nesting depths below.
     */
    private static final String TYPES = "\"i\":[\"int\",\"7\"],\"s\":[\"str\",\"x\"],\"b\":[\"bool\",\"true\"],"
            + "\"c\":[\"char\",\"c\"],\"y\":[\"byte\",\"8\"],\"f\":[\"float\",\"1.5\"],\"h\":[\"short\",\"9\"],"
            + "\"l\":[\"long\",\"10\"],\"d\":[\"doub\",\"2.5\"]";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadow = shadowOf(app);

    /**
     * Forwards with no report code, requires result 1 and pops the started activity.
     * FLAG_ACTIVITY_NEW_TASK must be set because the activity is started from the application
     * context rather than from an Activity.
     */
    private Intent started(String action) {
        assertEquals(action, 1, FCActionTool.forward(app, action, null, null));
        Intent intent = shadow.getNextStartedActivity();
        assertTrue(action, (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return intent;
    }

    @Test
    public void openUrlViewsIt() {
        Intent intent = started("open_url|https://example.com/a");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/a"), intent.getData());
    }

    @Test
    public void openAppByEachForm() {
        ComponentName main = new ComponentName("com.other", "com.other.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // by_pkg resolves the package's launcher entry, so the package manager needs an activity
        // with a MAIN/LAUNCHER filter before that form can succeed.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        assertEquals(main, started("open_app|by_pkg|com.other").getComponent());

        ComponentName other = new ComponentName("com.other", "com.other.B");
        // by_pkg_activity names the component directly and succeeds here without registering
        // com.other.B, because Robolectric does not check activities by default.
        assertEquals(other, started("open_app|by_pkg_activity|com.other|com.other.B").getComponent());

        assertEquals("com.other.GO", started("open_app|by_action|com.other.GO").getAction());

        // by_uri takes action, data URI and MIME type in that order, and by_uri_ext puts package
        // and class in front of the same three.
        Intent intent = started("open_app|by_uri|com.other.SEE|content://a/1|text/plain");
        assertEquals("com.other.SEE", intent.getAction());
        assertEquals(Uri.parse("content://a/1"), intent.getData());
        assertEquals("text/plain", intent.getType());

        intent = started("open_app|by_uri_ext|com.other|com.other.B|com.other.SEE|content://a/2|image/png");
        assertEquals(other, intent.getComponent());
        assertEquals("com.other.SEE", intent.getAction());
        assertEquals(Uri.parse("content://a/2"), intent.getData());
        assertEquals("image/png", intent.getType());
    }

    @Test
    public void broadcastSendsItWithExtras() {
        // The broadcast form sends rather than starts, so its intent is read from the broadcast
        // list; the JSON extras follow the action.
        assertEquals(1, FCActionTool.forward(app, "open_app|broadcast|com.other.PING|{\"k\":[\"str\",\"v\"]}", null, null));
        Intent intent = shadow.getBroadcastIntents().get(0);
        assertEquals("com.other.PING", intent.getAction());
        assertEquals("v", intent.getStringExtra("k"));
    }

    @Test
    public void typedExtrasArriveWithTheirTypes() {
        // Nests a bundle holding every type plus another, empty bundle, checking that extras are
        // parsed recursively and that an empty object still yields a Bundle.
        String json = "{" + TYPES + ",\"n\":[\"bundle\",{" + TYPES + ",\"n\":[\"bundle\",{}]}]}";
        Bundle extras = started("open_app|by_action|com.other.GO|" + json).getExtras();
        assertTyped(extras);
        assertTyped(extras.getBundle("n"));
        assertNotNull(extras.getBundle("n").getBundle("n"));
    }

    private static void assertTyped(Bundle b) {
        assertEquals(7, b.getInt("i"));
        assertEquals("x", b.getString("s"));
        assertTrue(b.getBoolean("b"));
        assertEquals('c', b.getChar("c"));
        assertEquals(8, b.getByte("y"));
        assertEquals(1.5f, b.getFloat("f"), 0);
        assertEquals(9, b.getShort("h"));
        assertEquals(10L, b.getLong("l"));
        assertEquals(2.5, b.getDouble("d"), 0);
    }

    @Test
    public void openDialogBroadcastsTitleAndContent() {
        assertEquals(1, FCActionTool.forward(app, "open_dialog|by_default|Hello|World", null, null));
        Intent intent = shadow.getBroadcastIntents().get(0);
        assertEquals(Constants.DIALOG.ACTION_DIALOG, intent.getAction());
        assertEquals("Hello", intent.getStringExtra(Constants.DIALOG.TITLE));
        assertEquals("World", intent.getStringExtra(Constants.DIALOG.CONTENT));
    }

    @Test
    public void failedForwardIsReported() {
        // Neither call may write a report: the first succeeds, and the second fails but passes an
        // empty code.
        FCActionTool.forward(app, "open_url|https://example.com", "code", "ext");
        FCActionTool.forward(app, "open_url|not a url", "", "ext");
        // The where clause "1" is always true, so this counts every row.
        assertEquals(0, reports("1"));

        assertEquals(0, FCActionTool.forward(app, "open_url|not a url", "code", "ext"));
        assertEquals(1, reports("1"));
        // The row stores type 999001 and content made of code, extra and package name joined with
        // pipes.
        assertEquals(1, reports("type = ? AND content = ?", "999001", "code|ext|" + app.getPackageName()));
    }

    private long reports(String where, String... args) {
        // Opening read-only does not create the file, so a missing database means no report was
        // written and counts as zero.
        if (!app.getDatabasePath(FCDataReport.DB_NAME).exists()) {
            return 0;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(FCDataReport.DB_NAME).getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.queryNumEntries(db, FCDataReport.TABLE, where, args);
        } finally {
            db.close();
        }
    }

    @Test
    public void failuresReturnZeroAndStartNothing() {
        assertEquals(0, FCActionTool.forward(null, "open_url|https://example.com", "code", "ext"));
        // Each string is malformed or unresolvable: empty or unknown verb, too few fields, an
        // unknown sub-form, a package with no launcher, an unknown or ill-formed type at top level
        // or inside a bundle, a non-numeric int, or broken JSON.
        String[] actions = {
                "", "open_url", "open_movie|https://example.com", "open_url|not a url",
                "open_app|by_pkg", "open_app|by_pkg_activity|com.other", "open_app|by_uri|com.other.SEE",
                "open_app|by_uri_ext|com.other|com.other.B|com.other.SEE", "open_app|by_other|x",
                "open_dialog|by_default|Hello", "open_dialog|by_other|Hello|World",
                "open_app|by_pkg|com.missing",
                "open_app|by_action|com.other.GO|{\"k\":[\"date\",\"1\"]}",
                "open_app|broadcast|com.other.PING|{\"k\":[\"date\",\"1\"]}",
                "open_app|by_action|com.other.GO|{\"k\":[\"char\",\"ab\"]}",
                "open_app|by_action|com.other.GO|{\"k\":[\"bundle\",{\"c\":[\"char\",\"ab\"]}]}",
                "open_app|by_action|com.other.GO|{\"k\":[\"bundle\",{\"c\":[\"date\",\"1\"]}]}",
                "open_app|by_action|com.other.GO|{\"k\":[\"int\",\"x\"]}",
                "open_app|by_action|com.other.GO|{bad",
        };
        for (String action : actions) {
            assertEquals(action, 0, FCActionTool.forward(app, action, null, null));
        }
        // With activity checks on, starting an intent that no activity resolves throws, so forward
        // must turn the unregistered by_action target into 0.
        shadow.checkActivities(true);
        assertEquals(0, FCActionTool.forward(app, "open_app|by_action|com.other.GO", null, null));

        // None of the failing calls may have started an activity or sent a broadcast.
        assertNull(shadow.getNextStartedActivity());
        assertTrue(shadow.getBroadcastIntents().isEmpty());
    }
}
