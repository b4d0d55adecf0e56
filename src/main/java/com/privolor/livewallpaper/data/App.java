/*
 * Holds one app's package name, short name and optional directory on storage, and resolves its
 * preview image. previewImageUri prefers a PNG and then a JPG in that directory, and otherwise
 * falls back to an android.resource URI for a bundled placeholder drawable. The first result is
 * cached in a field, so image files added later are not picked up. isEqual matches on package name
 * and, when one is given, on short name.
 */
package com.privolor.livewallpaper.data;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.net.Uri;

import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;

import java.io.File;

public class App {

    public String packageName;
    public String shortName;

    protected File appDirectory;
    private Uri previewImageUri;
    private SharedPreferences prefs;

    private String getPreviewImagePlaceholder() {
        return PreviewImage.PLACEHOLDER.path();
    }

    public static String getShortName(String appId, String packagePrefix) {
        // Removes every occurrence of the prefix, not just a leading one: "a.b.x" with prefix
        // "a.b." gives "x".
        return appId.replace(packagePrefix, "");
    }

    public boolean fromFile() {
        return appDirectory != null;
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    public File getPreviewImageFile() {
        File file = new File(appDirectory, "previewLW.png");
        File file2 = new File(appDirectory, "previewLW.jpg");
        // The PNG wins when both files exist. With a null directory the names resolve as relative
        // paths, so previewImageUri calls this only when fromFile() is true.
        return file.exists() ? file : file2.exists() ? file2 : null;
    }

    public boolean isEqual(App other) {
        return isEqual(other.packageName, other.shortName);
    }

    public Uri previewImageUri() {
        if (previewImageUri == null) {
            //set internal storage path
            if (fromFile()) {
                File file = getPreviewImageFile();
                if (file != null) {
                    previewImageUri = Uri.fromFile(file);
                }
            }
            //fallback to placeholder
            if (previewImageUri == null) {
                previewImageUri = Uri.parse(getPreviewImagePlaceholder());
            }
        }
        return previewImageUri;
    }

    public void setPrefs(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    @Override
    public String toString() {
        return "{" + packageName + "/" + shortName + '}';
    }

    /**
     * A null shortName argument matches any short name, but this object's own two fields must both
     * be non-null for any match.
     */
    public boolean isEqual(String packageName, String shortName) {
        return this.packageName != null
                && this.shortName != null
                && this.packageName.equals(packageName)
                && (shortName == null || this.shortName.equals(shortName));
    }

    private enum PreviewImage {
        PLACEHOLDER(R.drawable.image_loading_placeholder, "image_loading_placeholder"),
        ;
        private String resName;
        private int resId;

        PreviewImage(int resId, String resName) {
            this.resId = resId;
            this.resName = resName;
        }

        /**
         * Names the drawable by resource name under this app's package in the android.resource
         * scheme, so the result can be parsed into a Uri just like a file Uri.
         */
        String path() {
            return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + "com.privolor.keyboard.theme.piratesanimatedkeyboard" + "/drawable/" + resName;
        }
    }
}
