/*
 * Covers the more-themes flow from Main into MoreThemesActivity. After the startup prefetch, the
 * themes cache is cleared, so the button has to fetch again behind a loading dialog and then start
 * the list screen. The first card's click is expected to open the theme's Play Store page with a
 * referrer, and back is expected to finish the screen. A theme whose shortname is already a full
 * package is used unchanged. With no active network, the screen shows its offline view and not the
 * list.
 */
package com.privolor.keyboard.theme.supercolor.morethemes;

import static com.privolor.keyboard.theme.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privolor.keyboard.data.ThemeAttrib;
import com.privolor.keyboard.theme.AppTestSupport;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.helper.ThemesCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/** More themes: fetched on demand, listed, a tap opens the theme's store page, back leaves through the view model. */
@RunWith(RobolectricTestRunner.class)
public class MoreThemesTest {
    private Context app;

    @Before
    public void setUp() {
        AppTestSupport.prepare();
        app = RuntimeEnvironment.getApplication();
        AppTestSupport.installStoreApp();
    }

    /**
     * Measures and lays out the list at 1080×1920 so that the RecyclerView binds its rows. Without
     * a layout pass, findViewHolderForAdapterPosition would find no holder. It returns the next
     * activity the click started.
     */
    private static Intent tapFirstTheme(MoreThemesActivity screen) {
        RecyclerView list = screen.findViewById(R.id.rvRecommended);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageViewCard).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void moreThemesListsFetchedThemesAndOpensStorePage() {
        Main main = AppTestSupport.startMain().get();
        waitFor("the more themes prefetch", () -> !ThemesCache.get().getMoreThemes(app).isEmpty());
        // Clearing themes_cache after the prefetch forces the click below to fetch again, which is
        // what makes the loading dialog appear.
        app.getSharedPreferences("themes_cache", Context.MODE_PRIVATE).edit().clear().commit();

        main.findViewById(R.id.more_themes).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.fetch_more_themes_loading_dialog_message), ((TextView) loading.findViewById(R.id.progressMessage)).getText().toString());
        // Peeking leaves the intent in place, so getNextStartedActivity can take it afterwards.
        waitFor("the more themes screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertFalse(loading.isShowing());
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MoreThemesActivity.class.getName(), intent.getComponent().getClassName());

        // The captured intent is passed on, so the list screen starts exactly as Main launched it.
        MoreThemesActivity screen = Robolectric.buildActivity(MoreThemesActivity.class, intent).setup().get();
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.rvRecommended)).getAdapter().getItemCount());
        // The link is the https store page for the theme's package. Its encoded referrer names
        // this app as utm_source and more_themes as utm_medium.
        assertEquals("https://play.google.com/store/apps/details?id=com.privolor.keyboard.theme.junglevines"
                + "&referrer=utm_source%3Dcom.privolor.keyboard.theme.piratesanimatedkeyboard%26utm_medium%3Dmore_themes", tapFirstTheme(screen).getDataString());

        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void fullPackageNamesOpenAsGivenAndOfflineScreenSaysSo() {
        ThemeAttrib theme = new ThemeAttrib();
        theme.shortname = "com.example.fullpackage";
        ThemesCache.get().saveMoreThemes(app, Collections.singletonList(theme));
        MoreThemesActivity screen = Robolectric.buildActivity(MoreThemesActivity.class).setup().get();
        assertTrue(tapFirstTheme(screen).getDataString().startsWith("https://play.google.com/store/apps/details?id=com.example.fullpackage&"));

        // A null active network makes the next screen see itself as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MoreThemesActivity offline = Robolectric.buildActivity(MoreThemesActivity.class).setup().get();
        assertEquals(View.VISIBLE, offline.findViewById(R.id.noInternet).getVisibility());
        assertEquals(View.GONE, offline.findViewById(R.id.recyclerviewHolder).getVisibility());
    }
}
