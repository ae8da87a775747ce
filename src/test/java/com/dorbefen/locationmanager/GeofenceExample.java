/*
 * A runnable example that plays a host app's part. It grants location permission, listens on
 * EventBus, queues commands and stores two geofences. It then hands the library a Play services
 * ENTER event for "home", as a host's receiver would. It prints each posted TSLocation and
 * GeofenceEvent, the stored records, and whether Settings reports support; it asserts nothing.
 */
package com.dorbefen.locationmanager;

import android.Manifest;
import android.app.Application;
import android.location.Location;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.command.Command;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.geofencing.LocationResultHandler;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.settings.Settings;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.google.android.gms.location.Geofence;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example: does a host app's part and prints what the library stored and posted.
 * Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceExample {

    /**
     * EventBus calls this for each TSLocation posted while this object is registered.
     */
    @Subscribe
    public void onLocation(TSLocation location) {
        System.out.println("event TSLocation: " + location);
    }

    @Subscribe
    public void onGeofence(GeofenceEvent event) {
        System.out.println("event GeofenceEvent: " + event.getLocation());
    }

    @Test
    public void run() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The object is registered before anything runs, so no posted event is missed; it is
        // unregistered at the end.
        EventBus.getDefault().register(this);

        // The action "" is stop; any other action is reported unknown and skipped.
        Command.enqueue(context, new JSONArray("[[\"\"], [\"nosuchaction\"]]"));

        BackgroundGeolocation plugin = BackgroundGeolocation.getInstance(context);
        TestSupport.Result stored = new TestSupport.Result();
        plugin.addGeofences(Arrays.asList(
                new TSGeofence.Builder().setIdentifier("home").setLatitude(52.52).setLongitude(13.405).setRadius(150).build(),
                new TSGeofence.Builder().setIdentifier("office").setLatitude(52.50).setLongitude(13.44).setRadius(200).build()),
                stored);
        // This waits until both geofences are stored, so the event below finds "home"; an error in
        // the result is not checked.
        stored.await();

        // Play services hands the host an ENTER transition for "home".
        Location location = TestSupport.location(52.5201, 13.4049);
        // The task holds a wake lock until stopped. Its id goes to the handler, which releases the
        // lock when done, as GeofenceTransitionTest waits to see.
        int taskId = BackgroundTaskManager.getInstance().startBackgroundTask(context);
        new LocationResultHandler(context, TestSupport.geofencingEvent(Geofence.GEOFENCE_TRANSITION_ENTER, location, "home"), taskId);

        // Prints each stored record's id and JSON, including the geofence block the handler added.
        for (LocationModel record : BackgroundGeolocation.getLocationDAO(context).all()) {
            System.out.println("stored record " + record.getId() + ": " + record.getJson());
        }
        // Prints whether Settings reports the library as supported for this context.
        System.out.println("Settings.isSupported: " + Settings.isSupported(context));
        EventBus.getDefault().unregister(this);
    }
}
