/*
 * Holds one activity name in a private static field that starts as "unknown"; the class only reads
 * it.
 */
package com.dorbefen.locationmanager.service;

/**
 * Holds the last detected activity. Nothing in this library detects one, so it stays unknown.
 */
public class ActivityRecognitionService {
    private static String lastActivity = "unknown";

    public static String getLastActivity() {
        return lastActivity;
    }
}
