/*
 * Robolectric tests for the licence check run by Settings.init, the plugin event record in
 * IntegrityChecker, and uploading and clearing the library log. Logs are uploaded with
 * TSLog.uploadLog to a local TestSupport server. Its last body shows what was sent, and its status
 * controls how failures reach the TSCallback.
 */
package com.dorbefen.locationmanager;

import android.app.Application;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.license.LicenseChecker;
import com.dorbefen.locationmanager.license2.IntegrityChecker;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LicenseAndLogTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void withoutALicenceKeyTheCheckRefusesAndTellsTheUser() {
        // Runs the licence check, which refuses here because no key is configured.
        Settings.init(context);
        // Idling the main looper runs whatever Settings.init posted there, so the toast is counted
        // after it has been shown.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, ShadowToast.shownToastCount());
        // The refusal is also written to the Android log at error level with an empty tag.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.type == Log.ERROR && l.tag.isEmpty()));
        assertFalse(LicenseChecker.isLicensed(context));
        assertFalse(Settings.isSupported(context));
    }

    @Test
    public void pluginEventIsRecordedButThePluginStaysDisabled() throws Exception {
        IntegrityChecker checker = IntegrityChecker.getInstance();
        // Recording the event sets the config's count to 1 but does not enable the plugin.
        checker.onPluginEvent(context, IntegrityChecker.pluginEventId);

        assertEquals(1, TSConfig.getInstance(context).getPluginForEvent(""));
        assertFalse(checker.isPluginEnabled(context));

        // Starting plugins with an alerts option logs a ClassNotFoundException to the Android log
        // instead of throwing it.
        checker.startPlugins(context, new JSONObject("{\"alerts\": 1}"));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("ClassNotFoundException")));
    }

    @Test
    public void uploadLogPostsTheLogLinesAndReportsFailures() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            // Clears lines left by earlier tests before the marker line is written.
            BackgroundGeolocation.getInstance(context).destroyLog(new TestSupport.Result());
            TSLog.logger.info("marker line");
            TestSupport.Result uploaded = new TestSupport.Result();
            // The query from SQLQuery.create() sets no limits; on success the server's last body
            // holds the log lines.
            TSLog.uploadLog(context, server.url(), SQLQuery.create(), uploaded);
            assertNull(uploaded.await().error);
            assertTrue(server.lastBody().contains("INFO marker line"));

            // The server answers 500 from here on, and the failure message must name that status.
            server.status.set(500);
            TestSupport.Result failed = new TestSupport.Result();
            TSLog.uploadLog(context, server.url(), SQLQuery.create(), failed);
            assertTrue(failed.await().error.contains("500"));

            TestSupport.Result badUrl = new TestSupport.Result();
            // An unparsable url is reported to the callback as an error, not thrown.
            TSLog.uploadLog(context, "not a url", SQLQuery.create(), badUrl);
            assertNotNull(badUrl.await().error);
        }
    }

    @Test
    public void destroyLogLeavesNothingToUpload() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            BackgroundGeolocation plugin = BackgroundGeolocation.getInstance(context);
            plugin.destroyLog(new TestSupport.Result());
            TSLog.logger.info("marker line");
            // The second destroy removes the marker line, leaving the log empty.
            plugin.destroyLog(new TestSupport.Result());

            TestSupport.Result uploaded = new TestSupport.Result();
            TSLog.uploadLog(context, server.url(), SQLQuery.create(), uploaded);
            assertNull(uploaded.await().error);
            // An empty log is still posted, with an empty body.
            assertEquals("", server.lastBody());
        }
    }
}
