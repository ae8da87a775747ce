/*
 * Robolectric tests of what LocationResultHandler does with a geofence transition. They cover
 * which records it stores, which events it posts on EventBus, how auto sync uploads and deletes
 * records, and when it ends the background task. Before each test a 200 m "home" geofence is
 * stored at the test location's own point, and this object registers for events. The events list
 * therefore collects, in posting order, every TSLocation and GeofenceEvent of a test.
 */
package com.dorbefen.locationmanager;

import android.app.Application;
import android.location.Location;
import android.os.Looper;
import android.os.PowerManager;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.geofencing.LocationResultHandler;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.google.android.gms.location.Geofence;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTransitionTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final Location location = TestSupport.location(52.5, 13.4);
    /**
     * The field is public and filled by the two subscriber methods, so the order of posting is
     * kept.
     */
    public final List<Object> events = new ArrayList<>();

    @Subscribe
    public void onGeofence(GeofenceEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onLocation(TSLocation location) {
        events.add(location);
    }

    @Before
    public void storeGeofence() throws Exception {
        // The geofence is added without a callback; the tests expect it to be stored before their
        // first event is sent.
        BackgroundGeolocation.getInstance(context).addGeofence(
                new TSGeofence.Builder().setIdentifier("home").setLatitude(52.5).setLongitude(13.4).setRadius(200).build());
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    private List<LocationModel> records() {
        return BackgroundGeolocation.getLocationDAO(context).all();
    }

    private void enter(String identifier) {
        // Task id 0 names no task handed out by BackgroundTaskManager, so stopping it does
        // nothing.
        new LocationResultHandler(context, TestSupport.geofencingEvent(Geofence.GEOFENCE_TRANSITION_ENTER, location, identifier), 0);
    }

    @Test
    public void enterStoresARecordPostsEventsAndFinishesTheTask() throws Exception {
        handleAndFinish();

        assertEquals(1, records().size());
        JSONObject geofence = records().get(0).getJson().getJSONObject("geofence");
        assertEquals("home", geofence.getString("identifier"));
        assertEquals("ENTER", geofence.getString("action"));
        // There are two events: the TSLocation first, then the GeofenceEvent whose location
        // carries the ENTER action.
        assertEquals(2, events.size());
        assertTrue(events.get(0) instanceof TSLocation);
        GeofenceEvent event = (GeofenceEvent) events.get(1);
        assertEquals("ENTER", event.getLocation().toJson().getJSONObject("geofence").getString("action"));
    }

    @Test
    public void nothingIsStoredForUnknownGeofencesNoRecordLimitOrRefusedPersistEvent() throws Exception {
        // No geofence named "nowhere" is stored, so nothing is kept.
        enter("nowhere");
        assertEquals(0, records().size());

        // With a limit of 0, no records are kept even for a known geofence.
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject("{\"maxRecordsToPersist\": 0}"));
        enter("home");
        assertEquals(0, records().size());

        // A host that stores records itself gets them only when the plugin check allows: here it refuses.
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject("{\"maxRecordsToPersist\": -1}"));
        // An anonymous PersistEvent subscriber stands in for a host that stores records itself.
        Object host = new Object() {
            @Subscribe
            public void onPersist(PersistEvent event) {
                events.add(event);
            }
        };
        EventBus.getDefault().register(host);
        enter("home");
        EventBus.getDefault().unregister(host);
        assertEquals(0, records().size());
        // No PersistEvent reached the host subscriber while it was registered.
        assertTrue(events.stream().noneMatch(e -> e instanceof PersistEvent));
        assertEquals("only the one stored geofence posts an event", 1, events.stream().filter(e -> e instanceof GeofenceEvent).count());
    }

    @Test
    public void autoSyncPostsRecordsAndDeletesThemOnlyOnSuccess() throws Exception {
        // The try-with-resources block stops the local server when the test ends.
        try (TestSupport.Server server = new TestSupport.Server()) {
            // Auto sync is turned on and pointed at the local server, with params whose field
            // appears in the posted body below.
            TSConfig.getInstance(context).updateWithJSONObject(new JSONObject()
                    .put("autoSync", true).put("url", server.url()).put("params", new JSONObject("{\"device\": \"d1\"}")));

            // With a 500 answer the upload fails and the record stays.
            server.status.set(500);
            handleAndFinish();
            assertEquals("an error answer keeps the record", 1, records().size());

            server.status.set(200);
            // The second transition stores another record, and the 200 answer uploads both the
            // kept record and the new one, then deletes them.
            handleAndFinish();
            assertEquals(0, records().size());
            JSONObject body = new JSONObject(server.lastBody());
            // The params' fields sit at the top level of the body, next to the location array.
            assertEquals("d1", body.getString("device"));
            // Two records in one request show that the record kept after the failure went out with
            // the new one.
            assertEquals(2, body.getJSONArray("location").length());
            assertEquals("home", body.getJSONArray("location").getJSONObject(1).getJSONObject("geofence").getString("identifier"));
        }
    }

    // Hands over an ENTER event with a background task and waits until the task is stopped.
    private void handleAndFinish() throws Exception {
        int taskId = BackgroundTaskManager.getInstance().startBackgroundTask(context);
        // Robolectric's latest wake lock is the one startBackgroundTask has just acquired; it is
        // kept in a local so the wait can check it.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        new LocationResultHandler(context, TestSupport.geofencingEvent(Geofence.GEOFENCE_TRANSITION_ENTER, location, "home"), taskId);
        TestSupport.await(() -> {
            // Each poll advances main-looper time by a second, so delayed work posted there runs;
            // the wait ends once the lock is released.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !wakeLock.isHeld();
        });
    }

    @Test
    public void locationDaoKeepsAtMostMaxRecordsToPersist() throws Exception {
        // Caps the store at two records.
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject("{\"maxRecordsToPersist\": 2}"));
        LocationDAO dao = BackgroundGeolocation.getLocationDAO(context);
        // Stores fixes at (1,1), (2,2) and (3,3); each persist must report true, even the one that
        // pushes the oldest out.
        for (int i = 1; i <= 3; i++) {
            assertTrue(dao.persist(new TSLocation(context, TestSupport.location(i, i), "still")));
        }
        List<LocationModel> records = dao.all();
        assertEquals(2, records.size());
        // Latitude 2 comes first: the fix at 1 was dropped to keep two, and all() lists the
        // earlier kept record first.
        assertEquals(2.0, records.get(0).getJson().getJSONObject("coords").getDouble("latitude"), 0);
    }
}
