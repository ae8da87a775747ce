/*
 * Plays a short beep on the notification stream, but only while the config's debug flag is on. One
 * shared instance holds the tone generator, which is created on the first call that passes the
 * check and reused after that.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

import com.dorbefen.locationmanager.adapter.TSConfig;

/**
 * Plays a short tone for an event while the config's debug is on.
 */
public class TSMediaPlayer {
    private static final int TONE_MS = 150;

    private static final TSMediaPlayer instance = new TSMediaPlayer();

    private ToneGenerator toneGenerator;

    public static TSMediaPlayer getInstance() {
        return instance;
    }

    /**
     * The method is synchronized, so two threads calling at once cannot each create a generator;
     * with debug off it returns before touching the generator.
     */
    public synchronized void debug(Context context, String soundId) {
        if (!TSConfig.getInstance(context).getDebug()) {
            return;
        }
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        }
        // Each call starts a 150 ms proportional beep at full volume.
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, TONE_MS);
    }
}
