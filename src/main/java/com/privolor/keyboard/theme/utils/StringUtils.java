/*
 * String checks that accept null, plus a test for Java-style package names.
 */
package com.privolor.keyboard.theme.utils;

import java.util.regex.Pattern;

public class StringUtils {

    /**
     * Needs at least two dot-separated segments, each starting with a letter: "com.example"
     * matches, but "example" and "com.1app" do not.
     */
    private static final Pattern PACKAGE_NAME = Pattern.compile("[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z][a-zA-Z0-9_]*)+");

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isNullOrEmpty(value);
    }

    public static boolean isBlank(String value) {
        // A string of only whitespace, such as "  ", also counts as blank.
        return value == null || value.trim().isEmpty();
    }

    public static boolean isPackageName(String value) {
        return value != null && PACKAGE_NAME.matcher(value).matches();
    }
}
