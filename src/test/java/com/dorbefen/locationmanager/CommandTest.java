/*
 * Robolectric tests for the command queue, geofence building and removal, the tracking service,
 * and config persistence. Every test uses the shared application context and the library's
 * singletons, so stored geofences and config values carry from one call to the next within a test.
 * Commands run asynchronously, so the tests poll with TestSupport.await until the enabled flag
 * drops.
 */
package com.dorbefen.locationmanager;

import android.Manifest;
import android.app.Application;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.command.Command;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommandTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Builds a valid 200 m geofence at one fixed point; calls differ only in the identifier.
     */
    private static TSGeofence geofence(String identifier) throws TSGeofence.Exception {
        return new TSGeofence.Builder().setIdentifier(identifier).setLatitude(52.5).setLongitude(13.4).setRadius(200).build();
    }

    @Test
    public void stopRunsAndUnknownOrMalformedCommandsAreSkipped() throws Exception {
        TSConfig config = TSConfig.getInstance(context);
        config.setEnabled(true);
        // Captures log events by attaching a list appender to the library's logback logger; the
        // finally block detaches it again.
        ListAppender<ILoggingEvent> log = new ListAppender<>();
        log.start();
        ((Logger) TSLog.logger).addAppender(log);
        try {
            // The hidden action names all read "", so "" is the first branch: stop.
            Command.enqueue(context, new JSONArray("[[\"nosuchaction\"], [], [\"\"]]"));
            // Commands are handled off this thread, so the test polls until stop has cleared the
            // enabled flag.
            TestSupport.await(() -> !config.getEnabled());
            // Only error events that carry a throwable are counted; the test expects exactly two,
            // for the empty command and the unknown action.
            long errors = log.list.stream().filter(e -> e.getLevel() == Level.ERROR && e.getThrowableProxy() != null).count();
            assertEquals("the malformed and the unknown command are logged", 2, errors);
            assertTrue(log.list.stream().anyMatch(e -> e.getFormattedMessage().contains("nosuchaction")));

            // The queue has drained and takes new commands.
            config.setEnabled(true);
            // Here the array holds the action directly rather than a list of commands, and the
            // test expects it to stop again.
            Command.enqueue(context, new JSONArray("[\"\"]"));
            TestSupport.await(() -> !config.getEnabled());
        } finally {
            ((Logger) TSLog.logger).detachAppender(log);
        }
    }

    @Test
    public void geofenceBuilderRefusesInvalidGeofences() {
        // Each builder breaks one rule: the first has no identifier, the second a radius of 0, and
        // the third a latitude of 91, outside ±90.
        TSGeofence.Builder[] invalid = {
                new TSGeofence.Builder().setLatitude(1).setLongitude(1).setRadius(100),
                new TSGeofence.Builder().setIdentifier("a").setLatitude(1).setLongitude(1).setRadius(0),
                new TSGeofence.Builder().setIdentifier("a").setLatitude(91).setLongitude(1).setRadius(100),
        };
        for (TSGeofence.Builder builder : invalid) {
            assertThrows(TSGeofence.Exception.class, builder::build);
        }
    }

    @Test
    public void removeGeofencesWithAnEmptyListRemovesAll() throws Exception {
        BackgroundGeolocation plugin = BackgroundGeolocation.getInstance(context);
        TestSupport.Result added = new TestSupport.Result();
        // The test waits on the callback; a null error means both geofences were added.
        plugin.addGeofences(Arrays.asList(geofence("home"), geofence("work")), added);
        assertNull(added.await().error);

        TestSupport.Result unknown = new TestSupport.Result();
        // Removing an identifier that was never added reports an error and leaves "home" in place.
        plugin.removeGeofence("nowhere", unknown);
        assertNotNull(unknown.await().error);
        assertNotNull(GeofenceDAO.getInstance(context).find("home"));

        // An empty list means all geofences. The callback is not awaited, so the checks below
        // expect the removal to be done when the call returns.
        plugin.removeGeofences(new ArrayList<>(), new TestSupport.Result());
        assertNull(GeofenceDAO.getInstance(context).find("home"));
        assertNull(GeofenceDAO.getInstance(context).find("work"));
    }

    @Test
    public void trackingServiceDeliversLocationsOnlyWithPermission() throws Exception {
        List<Object> results = new ArrayList<>();
        TSLocationCallback callback = new TSLocationCallback() {
            public void onLocation(TSLocation location) { results.add(location); }
            public void onError(Integer error) { results.add(error); }
        };
        // No permission has been granted yet, so the only result is the error code 1.
        com.dorbefen.locationmanager.service.TrackingService.start(context, callback);
        assertEquals(Arrays.asList((Object) 1), results);

        // Once the shadow application holds the permission, start sets enabled and registers the
        // listener.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        results.clear();
        com.dorbefen.locationmanager.service.TrackingService.start(context, callback);
        assertTrue(TSConfig.getInstance(context).getEnabled());
        // This feeds a fix to the shadow location manager; idling the main looper delivers it to
        // the listener.
        shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(TestSupport.location(52.5, 13.4));
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one result: the first location, with no error before it.
        assertEquals(1, results.size());
        JSONObject coords = ((TSLocation) results.get(0)).toJson().getJSONObject("coords");
        assertEquals(52.5, coords.getDouble("latitude"), 1e-9);
        // This passes only when the config's tracking mode is 1 and shouldPersist accepts the fix.
        assertEquals("tracking mode 1 stores the location", 1, BackgroundGeolocation.getLocationDAO(context).all().size());
    }

    @Test
    public void configValuesSurviveANewInstance() throws Exception {
        TSConfig config = TSConfig.getInstance(context);
        config.setOdometer(12.5f);
        config.updateWithJSONObject(new JSONObject("{\"trackingMode\": 0, \"url\": \"http://example.test\"}"));

        // Clears the private static singleton by reflection, so getInstance has to build a new
        // instance from what was stored.
        Field instance = TSConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);

        TSConfig reloaded = TSConfig.getInstance(context);
        assertNotSame(config, reloaded);
        // Both the value set directly and the values from updateWithJSONObject come back, so both
        // paths store what they are given.
        assertEquals(12.5f, reloaded.getOdometer(), 0);
        assertEquals(0, reloaded.getTrackingMode());
        assertEquals("http://example.test", reloaded.getUrl());
    }
}
