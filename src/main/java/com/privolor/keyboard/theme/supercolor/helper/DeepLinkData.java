/*
 * Holds the target URI and ref of a Facebook app link. from copies both out of AppLinkData, which
 * must not be null.
 */
package com.privolor.keyboard.theme.supercolor.helper;

import android.net.Uri;

import com.facebook.applinks.AppLinkData;

public class DeepLinkData {

    private final Uri targetUri;
    private final String ref;

    private DeepLinkData(Uri targetUri, String ref) {
        this.targetUri = targetUri;
        this.ref = ref;
    }

    public static DeepLinkData from(AppLinkData appLinkData) {
        return new DeepLinkData(appLinkData.getTargetUri(), appLinkData.getRef());
    }
}
