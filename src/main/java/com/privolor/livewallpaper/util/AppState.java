/*
 * Process-wide holder of the current activity lifecycle state, starting at Destroyed; the field is
 * volatile so writes are seen across threads.
 */
package com.privolor.livewallpaper.util;

public class AppState {

    private static final AppState INSTANCE = new AppState();

    public volatile ActivityState state = ActivityState.Destroyed;

    public static AppState get() {
        return INSTANCE;
    }

    public enum ActivityState {
        Created, Resumed, Paused, Destroyed;

        public boolean isResumed() {
            return this == Resumed;
        }

        public boolean isPaused() {
            return this == Paused;
        }
    }
}
