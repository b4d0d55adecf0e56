/*
 * Lays out wallpaper folders where AppDiskManager looks for them and loads them back with
 * AppDiskManager.loadApps. It then checks the App built from each folder: its short name, its file
 * origin and its equality between loads. It also checks the preview Uri, which must be a file in
 * the folder when one exists and an app drawable otherwise.
 */
package com.privolor.livewallpaper.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** A wallpaper folder on disk, read as an App: its names and its preview picture. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Creates the folder AppDiskManager uses for the given short name and fills it with empty
     * files of the given names. The mkdirs assertion fails if the folder already exists, so each
     * short name can be used only once per test.
     */
    private File folder(String shortname, String... files) throws IOException {
        File dir = AppDiskManager.getAppDirectory(context, AppDiskManager.PACKAGE_PREFIX + shortname, shortname);
        assertTrue(dir.mkdirs());
        for (String name : files) new FileOutputStream(new File(dir, name)).close();
        return dir;
    }

    /**
     * Reloads all apps from disk on every call and returns the first whose isEqual accepts the
     * package name with a null second argument. The test fails when none does.
     */
    private App find(String packageName) {
        for (App app : AppDiskManager.loadApps(context)) {
            if (app.isEqual(packageName, null)) return app;
        }
        throw new AssertionError(packageName + " not loaded");
    }

    @Test
    public void folderGivesItsPreviewPictureElseThePlaceholder() throws IOException {
        // Both a .jpg and a .png preview exist, and the assertion below requires the .png.
        File oldmap = folder("oldmap", "wallpaper.mp4", "previewLW.jpg", "previewLW.png");
        folder("aurora", "wallpaper.mp4");

        App app = find("com.privolor.livewallpaper.oldmap");
        assertEquals("oldmap", app.shortName);
        assertTrue(app.fromFile());
        assertEquals(Uri.fromFile(new File(oldmap, "previewLW.png")), app.previewImageUri());
        // Two separate loads of the same folder must compare equal through isEqual.
        assertTrue(app.isEqual(find("com.privolor.livewallpaper.oldmap")));

        // aurora has no preview file, so its Uri must fall back to an android.resource Uri naming
        // a drawable in this app.
        Uri placeholder = find("com.privolor.livewallpaper.aurora").previewImageUri();
        assertEquals("android.resource", placeholder.getScheme());
        assertEquals(context.getPackageName(), placeholder.getAuthority());
        // A zero identifier would mean the last path segment names no drawable in this package.
        assertNotEquals(0, context.getResources().getIdentifier(placeholder.getLastPathSegment(), "drawable", context.getPackageName()));
    }
}
