/*
 * Blocks for up to 10 seconds waiting for the Firebase installation id; timeouts and failures are
 * thrown, so don't call it on the main thread.
 */
package com.privolor.keyboard.theme.utils;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.installations.FirebaseInstallations;

import java.util.concurrent.TimeUnit;

public class UserIdUtils {

    public static String getUserId() throws Exception {
        return Tasks.await(FirebaseInstallations.getInstance().getId(), 10, TimeUnit.SECONDS);
    }
}
