/*
 * Plain keyboard theme entry that Gson fills from the config JSON.
 */
package com.privolor.keyboard.data;

public class ThemeAttrib {
    public String shortname;
    public String previewImage;
    public String previewVideo;
    public String coverImage;
    public boolean isPaired;
    public boolean isAd;
}
