/*
 * Hands out numbered background tasks from one shared instance, each holding its own partial wake
 * lock. startBackgroundTask acquires a lock and returns its id; passing that id to
 * stopBackgroundTask releases the lock.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the CPU awake, with a partial wake lock, while a background task runs.
 */
public class BackgroundTaskManager {
    private static final BackgroundTaskManager instance = new BackgroundTaskManager();

    private final Map<Integer, PowerManager.WakeLock> wakeLocks = new HashMap<>();
    /**
     * The id is pre-incremented before use, so the first task is 1 and ids only grow; 0 never
     * names a task.
     */
    private int lastId = 0;

    public static BackgroundTaskManager getInstance() {
        return instance;
    }

    public synchronized int startBackgroundTask(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "locationmanager:task");
        wakeLock.acquire();
        wakeLocks.put(++lastId, wakeLock);
        return lastId;
    }

    public synchronized void stopBackgroundTask(Context context, int taskId) {
        // remove drops the entry, so a second stop with the same id finds null and does nothing,
        // as does an unknown id.
        PowerManager.WakeLock wakeLock = wakeLocks.remove(taskId);
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
