/*
 * A Runnable that shows the title and message, joined by a newline, as a long Toast. Construction
 * only stores the three values; the toast appears when run is called.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a title and message to the user in a Toast; run it on the main thread.
 */
public class LogMessageTask implements Runnable {
    private final Context context;
    private final String title;
    private final String message;

    public LogMessageTask(Context context, String title, String message) {
        this.context = context;
        this.title = title;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(context, title + "\n" + message, Toast.LENGTH_LONG).show();
    }
}
