/*
 * A live wallpaper found on disk: an App with an optional custom type. A null type means an
 * ordinary wallpaper, and LIBGDX_3D marks one that ships a libGDX 3D model, as set by
 * AppDiskManager.
 */
package com.privolor.livewallpaper.data;

import java.io.File;

public class LiveWallpaper extends App {

    private final CustomType customType;

    LiveWallpaper(String packageName, String shortName, File appDirectory, CustomType customType) {
        this.packageName = packageName;
        this.shortName = shortName;
        this.appDirectory = appDirectory;
        this.customType = customType;
    }

    public boolean isTypeLibGdx3D() {
        return customType == CustomType.LIBGDX_3D;
    }

    public boolean isCustom() {
        return customType != null;
    }

    public CustomType getCustomType() {
        return customType;
    }

    public enum CustomType {
        LIBGDX_3D
    }
}
