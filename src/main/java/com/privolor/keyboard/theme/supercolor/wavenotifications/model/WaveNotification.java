package com.privolor.keyboard.theme.supercolor.wavenotifications.model;

import java.io.Serializable;

/**
 * One promotional notification: an app offer (cover image, store package) or, with actionType
 * "app_screen", a link to one of this app's screens named by actionValue.
 */
public class WaveNotification implements Serializable {

    public String title;
    public String cover;
    public String packageName;
    public String actionType;
    public String actionValue;

    public String getTitle() {
        return title;
    }
}
