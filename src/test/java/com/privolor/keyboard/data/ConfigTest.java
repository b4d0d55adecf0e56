package com.privolor.keyboard.data;

import static com.privolor.keyboard.theme.AppTestSupport.SERVER;
import static com.privolor.keyboard.theme.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.privolor.keyboard.theme.AppTestSupport;
import com.privolor.keyboard.theme.supercolor.prefs.StoragePaths;
import com.privolor.keyboard.theme.supercolor.videocarousel.CarouselItem;
import com.privolor.livewallpaper.data.AppAttrib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

/** The app config from the back end: stored at Main's start and read back, and its CDN addresses serve what the app asks. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppTestSupport.prepare();
    }

    @Test
    public void configFromServerIsStoredAndItsAddressesResolve() throws Exception {
        assertTrue(ConfigResponse.load(context).isEmpty());
        AppTestSupport.startMain();
        waitFor("the stored config", () -> !ConfigResponse.load(context).isEmpty());
        ConfigResponse config = ConfigResponse.load(context);
        assertTrue(config.hasPairedKeyboard());
        assertEquals("piratesanimatedkeyboard", config.getShortname());
        assertEquals(SERVER + "cdn/help.html", config.helpUrl);
        assertEquals(SERVER + "res/", StoragePaths.getVideosBaseUrl(context));
        // The paired wallpaper's preview image, video and resource zip, joined to the CDNs as the screens join them.
        AppAttrib wallpaper = config.getPairedWallpaper();
        for (String url : new String[]{CarouselItem.forApp(context, wallpaper).getPreviewUrl(),
                StoragePaths.getVideosBaseUrl(context) + "videos/" + wallpaper.preview_video,
                StoragePaths.getDownloadBaseUrl(context) + wallpaper.resource, config.getPreviewVideo()}) {
            assertEquals(url, 200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        }
    }
}
