/*
 * Wraps one Otto bus for the app; post may be called from any thread and always delivers on the
 * main thread, directly when already there, otherwise through a main-looper handler.
 */
package com.privolor.keyboard.theme;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

public class EventBus {

    private static final EventBus INSTANCE = new EventBus();

    private final Bus bus = new Bus();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private EventBus() {
    }

    public static EventBus getInstance() {
        return INSTANCE;
    }

    public static void register(Object subscriber) {
        INSTANCE.bus.register(subscriber);
    }

    public static void unregister(Object subscriber) {
        INSTANCE.bus.unregister(subscriber);
    }

    public void post(final Object event) {
        // Otto's default bus rejects posts made off the main thread, hence the hop.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bus.post(event);
        } else {
            mainHandler.post(() -> bus.post(event));
        }
    }
}
