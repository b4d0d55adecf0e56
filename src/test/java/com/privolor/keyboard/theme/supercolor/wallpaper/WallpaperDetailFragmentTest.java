package com.privolor.keyboard.theme.supercolor.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privolor.keyboard.theme.AppTestSupport;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.livewallpaper.data.AppAttrib;
import com.privolor.livewallpaper.data.AppDiskManager;

import org.junit.After;
import org.junit.Before;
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

/** The gallery's detail screen in WallpaperActivity: title, video, and download or apply by the files on disk. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperDetailFragmentTest {
    private ActivityController<WallpaperActivity> controller;
    private WallpaperActivity activity;

    @Before
    public void setUp() {
        AppTestSupport.prepare();
        controller = Robolectric.buildActivity(WallpaperActivity.class).setup();
        activity = controller.get();
    }

    /** The event bus outlives a test: a resumed activity left behind would still receive its events. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    static AppAttrib wallpaper(String shortname, String title) {
        AppAttrib app = new AppAttrib();
        app.shortname = shortname;
        app.title = title;
        app.preview = shortname + ".png";
        app.preview_por = shortname + ".png";
        app.preview_video = shortname + ".mp4";
        return app;
    }

    /** Puts one file where AppDiskManager looks for a wallpaper's resources. */
    static void putResources(android.content.Context context, String shortname) throws IOException {
        File dir = AppDiskManager.getAppDirectory(context, "com.privolor.livewallpaper." + shortname, shortname);
        assertTrue(dir.mkdirs() || dir.isDirectory());
        new FileOutputStream(new File(dir, "wallpaper.mp4")).close();
    }

    private void show(Fragment fragment) {
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.activity_simple_content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadsWithoutFilesAndAppliesWithThem() throws IOException {
        WallpaperDetailFragment detail = WallpaperDetailFragment.newInstance(wallpaper("oldmap", "Old Map"));
        show(detail);
        assertEquals("Old Map", ((TextView) activity.findViewById(R.id.wallpaper_detail_title)).getText().toString());
        Fragment player = detail.getChildFragmentManager().findFragmentByTag("ExoPlayerFragment");
        assertNotNull(player);
        assertTrue(player.requireArguments().getString("arg_video_url").endsWith("videos/oldmap.mp4"));
        assertTrue(player.requireArguments().getString("arg_preview_image").endsWith("images/oldmap_large.png"));

        TextView button = activity.findViewById(R.id.wallpaper_detail_download);
        assertEquals(activity.getString(R.string.download_livewallpaper), button.getText().toString());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("WallpaperDetailFragment") instanceof DownloadThemeDialogWithAd);

        ((DownloadThemeDialogWithAd) activity.getSupportFragmentManager().findFragmentByTag("WallpaperDetailFragment")).dismiss();
        putResources(activity, "oldmap");
        controller.pause().resume();
        assertEquals(activity.getString(R.string.apply), button.getText().toString());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("the apply event reaches WallpaperActivity, which asks the system to set it", chooser);
        assertTrue(chooser.requestCode == 1234 || chooser.requestCode == 4321);
        assertTrue(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER.equals(chooser.intent.getAction())
                || WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER.equals(chooser.intent.getAction()));
    }

    @Test
    public void galleryItemClickOpensItsDetail() {
        List<AppAttrib> apps = Arrays.asList(wallpaper("deepreef", "Deep Reef"), wallpaper("aurora", "Aurora Sky"));
        RecyclerView gallery = new RecyclerView(activity);
        gallery.setLayoutManager(new LinearLayoutManager(activity));
        WallpaperGalleryAdapter adapter = new WallpaperGalleryAdapter(apps);
        adapter.setOnItemClickListener((view, position) -> activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.activity_simple_content, WallpaperDetailFragment.newInstance(apps.get(position)))
                .addToBackStack(null).commit());
        gallery.setAdapter(adapter);
        FrameLayout content = activity.findViewById(R.id.activity_simple_content);
        activity.getSupportFragmentManager().beginTransaction()
                .remove(activity.getSupportFragmentManager().findFragmentById(R.id.activity_simple_content)).commitNow();
        content.addView(gallery, new FrameLayout.LayoutParams(1080, 1920));
        gallery.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        gallery.layout(0, 0, 1080, 1920);
        assertEquals(2, gallery.getChildCount());

        gallery.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.activity_simple_content) instanceof WallpaperDetailFragment);
        assertEquals("Aurora Sky", ((TextView) activity.findViewById(R.id.wallpaper_detail_title)).getText().toString());
    }
}
