/*
 * Builds a WallpaperActivity with no intent and places a gallery into its content frame: a
 * RecyclerView over two wallpaper records, whose click listener replaces the content with
 * WallpaperDetailFragment for the clicked record. The test checks the detail's title, its player
 * arguments and its more-wallpapers menu item. It then moves the detail's button from download to
 * apply by writing a resource file where AppDiskManager looks. tearDown takes the activity through
 * pause, stop and destroy.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privolor.keyboard.theme.AppTestSupport;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.livewallpaper.data.AppAttrib;
import com.privolor.livewallpaper.data.AppDiskManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/** A gallery in WallpaperActivity opens the detail; the detail downloads or applies by the files on disk. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperDetailFragmentTest {
    private ActivityController<WallpaperActivity> controller;

    /** The event bus outlives a test: an activity left resumed would still receive its events. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private static AppAttrib wallpaper(String shortname, String title) {
        // Builds a record whose two preview names and video name all come from the short name:
        // oldmap gives oldmap.png for both previews and oldmap.mp4 for the video.
        AppAttrib app = new AppAttrib();
        app.shortname = shortname;
        app.title = title;
        app.preview = app.preview_por = shortname + ".png";
        app.preview_video = shortname + ".mp4";
        return app;
    }

    /** One file where AppDiskManager looks for a wallpaper's resources. */
    private static void putResources(Context context, String shortname) throws IOException {
        // The package is com.privolor.livewallpaper. plus the short name, the same form whose last
        // segment onDisk takes as the short name.
        File dir = AppDiskManager.getAppDirectory(context, "com.privolor.livewallpaper." + shortname, shortname);
        // mkdirs returns false when the directory exists, so a leftover directory fails the test
        // here.
        assertTrue(dir.mkdirs());
        new FileOutputStream(new File(dir, "wallpaper.mp4")).close();
    }

    @Test
    public void galleryClickOpensDetailWhichDownloadsThenApplies() throws IOException {
        AppTestSupport.prepare();
        controller = Robolectric.buildActivity(WallpaperActivity.class).setup();
        WallpaperActivity activity = controller.get();
        FragmentManager fragments = activity.getSupportFragmentManager();
        List<AppAttrib> apps = Arrays.asList(wallpaper("deepreef", "Deep Reef"), wallpaper("oldmap", "Old Map"));
        WallpaperGalleryAdapter adapter = new WallpaperGalleryAdapter(apps);
        // Clicking a row replaces the content frame with a detail built from that row's record.
        adapter.setOnItemClickListener((view, position) -> fragments.beginTransaction()
                .replace(R.id.activity_simple_content, WallpaperDetailFragment.newInstance(apps.get(position))).commit());
        RecyclerView gallery = new RecyclerView(activity);
        gallery.setLayoutManager(new LinearLayoutManager(activity));
        gallery.setAdapter(adapter);
        ((FrameLayout) activity.findViewById(R.id.activity_simple_content)).addView(gallery);
        // A RecyclerView added by hand has no rows until it is measured and laid out; an exact
        // 1080 by 1920 size lays out both rows, so child 1 exists.
        gallery.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY));
        gallery.layout(0, 0, 1080, 1920);
        // Child 1 is the second row, so the detail opens for Old Map.
        gallery.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Fragment detail = fragments.findFragmentById(R.id.activity_simple_content);
        assertTrue(detail instanceof WallpaperDetailFragment);
        assertEquals("Old Map", ((TextView) activity.findViewById(R.id.wallpaper_detail_title)).getText().toString());
        Fragment player = detail.getChildFragmentManager().findFragmentByTag("ExoPlayerFragment");
        // The player's paths are built from the record: oldmap.mp4 becomes videos/oldmap.mp4, and
        // the preview oldmap.png becomes the large image images/oldmap_large.png.
        assertTrue(player.requireArguments().getString("arg_video_url").endsWith("videos/oldmap.mp4"));
        assertTrue(player.requireArguments().getString("arg_preview_image").endsWith("images/oldmap_large.png"));
        // Its menu asks WallpaperActivity for more live wallpapers: the install offer.
        shadowOf(activity).clickMenuItem(R.id.action_more);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragments.findFragmentByTag("DownloadLWDialog") instanceof DownloadLiveWallpaperDialog);

        TextView button = activity.findViewById(R.id.wallpaper_detail_download);
        assertEquals(activity.getString(R.string.download_livewallpaper), button.getText().toString());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((DownloadThemeDialogWithAd) fragments.findFragmentByTag("WallpaperDetailFragment")).dismiss();

        // Writing the file and then pausing and resuming makes the detail look at the disk again,
        // which turns the button from download into Apply.
        putResources(activity, "oldmap");
        controller.pause().resume();
        assertEquals(activity.getString(R.string.apply), button.getText().toString());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // WallpaperActivity takes the apply event and asks the system to set the wallpaper.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Either request code passes; the test only requires that a for-result request was
        // started.
        assertTrue(request.requestCode == 1234 || request.requestCode == 4321);
    }
}
