/*
 * Three static methods, each returning its argument unchanged, so any string passed through them
 * comes back as it went in.
 */
package com.dorbefen.tslocationmanager;

/**
 * Reads the library's hidden strings. The stored texts are empty and are returned as they are.
 */
public class Application {

    public static String ydAufGhunb(String text) {
        return text;
    }

    public static String decryptString(String text) {
        return text;
    }

    public static String decode(String text) {
        return text;
    }
}
