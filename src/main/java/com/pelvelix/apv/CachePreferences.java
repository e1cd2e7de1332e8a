/*
 * Both settings are constants, so every caching check the app makes takes the enabled path.
 */
package com.pelvelix.apv;

/**
 * The audio cache settings. They are fixed: caching is on and queued downloads are started.
 */
public final class CachePreferences {

    public static boolean isEnabled() {
        return true;
    }

    public static boolean downloadQueued() {
        return true;
    }
}
