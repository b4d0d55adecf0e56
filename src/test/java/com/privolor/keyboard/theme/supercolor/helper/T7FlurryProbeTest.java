package com.privolor.keyboard.theme.supercolor.helper;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.flurry.android.FlurryAgent;
import com.privolor.keyboard.theme.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class T7FlurryProbeTest {
    @Test
    public void probe() throws Exception {
        AppTestSupport.prepare();
        System.out.println("PROBE net " + com.privolor.keyboard.theme.utils.DeviceUtils.hasNetwork(RuntimeEnvironment.getApplication()));
        new FlurryAgent.Builder().withLogEnabled(true).withLogLevel(2).withListener(() -> System.out.println("PROBE session started"))
                .build(RuntimeEnvironment.getApplication(), "ABCDEFGHIJKLMNOPQRST");
        System.out.println("PROBE active " + FlurryAgent.isSessionActive());
        Robolectric.buildActivity(android.app.Activity.class).setup();
        for (int i = 0; i < 100 && !FlurryAgent.isSessionActive(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        System.out.println("PROBE active " + FlurryAgent.isSessionActive());
        System.out.println("PROBE log " + FlurryAgent.logEvent("probe_event", java.util.Collections.singletonMap("a", "b")));
        FlurryAgent.UserProperties.set("p", "v");
        Thread.sleep(1000);
    }
}
