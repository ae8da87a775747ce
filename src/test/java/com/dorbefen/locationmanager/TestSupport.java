/*
 * Helpers shared by the tests and the example. They build fixes at set coordinates and a
 * GeofencingEvent made from an Intent the way Play services delivers one. They also provide a
 * polling wait with a ten-second limit, a local HTTP server that records request bodies, and a
 * TSCallback whose outcome can be awaited.
 */
package com.dorbefen.locationmanager;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/** What the tests and the example share: a geofence event as Play services delivers it, a local server, waiting. */
public class TestSupport {

    public static Location location(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Every fix gets an accuracy of 5 and the current time rather than the defaults.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Each identifier becomes a 100 m circle centred on the location. These circles share only the
     * identifier with the stored geofences.
     */
    public static GeofencingEvent geofencingEvent(int transition, Location location, String... identifiers) {
        ArrayList<byte[]> geofences = new ArrayList<>();
        for (String identifier : identifiers) {
            Geofence geofence = new Geofence.Builder().setRequestId(identifier)
                    .setCircularRegion(location.getLatitude(), location.getLongitude(), 100)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(transition).build();
            // Each geofence is written to a Parcel and marshalled to bytes, the form the list
            // extra holds; the parcel is recycled once copied.
            Parcel parcel = Parcel.obtain();
            ((Parcelable) geofence).writeToParcel(parcel, 0);
            geofences.add(parcel.marshall());
            parcel.recycle();
        }
        // GeofencingEvent.fromIntent builds the event from these three extras: the transition, the
        // geofence list and the triggering location.
        android.content.Intent intent = new android.content.Intent()
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location);
        return GeofencingEvent.fromIntent(intent);
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is ten seconds after the call. The condition is checked before each 20 ms
        // sleep, so one that is already true returns at once, and passing the deadline fails the
        // test with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** An HTTP server on 127.0.0.1 that records each request body and answers {@link #status}. */
    public static class Server implements AutoCloseable {
        public final List<String> bodies = new ArrayList<>();
        public final AtomicInteger status = new AtomicInteger(200);
        private final HttpServer server;

        public Server() throws IOException {
            // Port 0 lets the system pick a free port, and url() reads the real one back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // The handler runs on the server's threads, so the list is guarded by its own
                // lock, as lastBody is.
                synchronized (bodies) {
                    bodies.add(body);
                }
                // A length of -1 sends the status with no response body.
                exchange.sendResponseHeaders(status.get(), -1);
                exchange.close();
            });
            server.start();
        }

        public String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }

        public String lastBody() {
            synchronized (bodies) {
                // Returns null until the first request arrives.
                return bodies.isEmpty() ? null : bodies.get(bodies.size() - 1);
            }
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }

    /** A TSCallback that can be waited for. */
    public static class Result implements TSCallback {
        /**
         * Either outcome counts this down once, so await returns after the first of them.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * Written by the callback and read by the waiting thread; it stays null on success.
         */
        public volatile String error;

        @Override
        public void onSuccess() {
            done.countDown();
        }

        @Override
        public void onFailure(String error) {
            this.error = error;
            done.countDown();
        }

        public Result await() throws InterruptedException {
            // Fails the test with "timed out" if neither outcome arrives within ten seconds.
            assertTrue("timed out", done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }
}
