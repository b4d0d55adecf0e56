/*
 * Parses a dotted version name into integers and compares two versions part by part.
 */
package com.privolor.keyboard.theme.supercolor.helper;

public class Version {

    private final int[] parts;

    public Version(String versionName) {
        String[] tokens = versionName == null ? new String[0] : versionName.trim().split("\\.");
        parts = new int[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            // Keeps only the leading digits of each part, so "2b" becomes 2 and "beta" becomes 0;
            // a null name gives no parts at all.
            String digits = tokens[i].replaceFirst("^(\\d*).*$", "$1");
            parts[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }
    }

    public boolean isLowerThan(Version other) {
        // Missing parts count as 0, so 1.2 equals 1.2.0, and 1.2 is lower than 1.10 because 2 <
        // 10.
        int length = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < length; i++) {
            int mine = i < parts.length ? parts[i] : 0;
            int theirs = i < other.parts.length ? other.parts[i] : 0;
            if (mine != theirs) {
                return mine < theirs;
            }
        }
        return false;
    }
}
