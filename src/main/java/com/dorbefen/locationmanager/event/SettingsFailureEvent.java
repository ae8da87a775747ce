/*
 * Immutable pair of a title and text, handed unchanged to whoever receives the event.
 */
package com.dorbefen.locationmanager.event;

/**
 * Tells that the settings could not be verified.
 */
public class SettingsFailureEvent {
    private final String title;
    private final String text;

    public SettingsFailureEvent(String title, String text) {
        this.title = title;
        this.text = text;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
}
