/*
 * Throws IllegalStateException with the message when a required condition is false.
 */
package com.privolor.keyboard.theme.utils;

public class Checks {

    public static void verify(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
