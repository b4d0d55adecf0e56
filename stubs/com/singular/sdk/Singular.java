// Stand-in for the Singular SDK (com.singular.sdk.Singular): events are only logged on the device, nothing is sent.
package com.singular.sdk;

import android.util.Log;

public class Singular {

    public static boolean event(String eventName) {
        Log.i("Singular", "event " + eventName);
        return true;
    }
}
