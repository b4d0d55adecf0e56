/*
 * Read-only holder for one promoted app entry of the config; its fields are set only when Gson
 * fills them from JSON, and any of them may be null.
 */
package com.privolor.keyboard.data;

public class PromotedAppConfig {
    private String title;
    private String url;
    private String preview;
    private String previewVideo;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getPreview() {
        return preview;
    }

    public String getPreviewVideo() {
        return previewVideo;
    }
}
