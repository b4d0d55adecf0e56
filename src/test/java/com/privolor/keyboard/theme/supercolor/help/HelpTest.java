package com.privolor.keyboard.theme.supercolor.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.privolor.keyboard.theme.AppTestSupport;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Help without a stored config: the built-in page, links kept in the view; Up goes back. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    @Before
    public void setUp() {
        AppTestSupport.prepare();
    }

    @Test
    public void helpWithoutConfigShowsBuiltInPage() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        WebView page = help.findViewById(R.id.wv_help);
        assertEquals("https://www.themehelp.example/help-themes", shadowOf(page).getLastLoadedUrl());
        assertNotNull(shadowOf(page).getWebViewClient());
        assertTrue(page.getSettings().getJavaScriptEnabled());
        help.onSupportNavigateUp();
        assertTrue(help.isFinishing());
    }
}
