/*
 * Passes a user property name and value on to FlurryHelper.setUserProperty.
 */
package com.privolor.keyboard.theme.supercolor.helper;

public class UserPropertyHelper {

    public static void setProperty(String name, String value) {
        FlurryHelper.setUserProperty(name, value);
    }
}
