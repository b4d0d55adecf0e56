/*
 * One wallpaper entry from the wallpapers API, filled by Gson; the field names match the JSON
 * keys.
 */
package com.privolor.livewallpaper.data;

import java.io.Serializable;

public class AppAttrib implements Serializable {
    public String shortname;
    public String title;
    public String preview;
    public String preview_por;
    public String preview_img;
    public String preview_video;
    public String resource;
    public int isPremium;
}
