/*
 * A single shared instance that returns the keyboard theme list stored in ThemesCache. The list is
 * read again on each call and is empty when nothing is stored.
 */
package com.privolor.keyboard.theme.supercolor.helper;

import android.content.Context;

import com.privolor.keyboard.data.ThemeAttrib;

import java.util.List;

public class ThemeRepository {

    private static final ThemeRepository INSTANCE = new ThemeRepository();

    private ThemeRepository() {
    }

    public static ThemeRepository getInstance() {
        return INSTANCE;
    }

    public List<ThemeAttrib> getThemes(Context context) {
        return ThemesCache.get().getKeyboards(context);
    }
}
