package com.privolor.keyboard.theme.supercolor.morethemes;

import static com.privolor.keyboard.theme.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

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

    @Test
    public void moreThemesListsFetchedThemesAndOpensStorePage() {
        Main main = AppTestSupport.startMain().get();
        waitFor("the more themes prefetch", () -> !ThemesCache.get().getMoreThemes(app).isEmpty());
        app.getSharedPreferences("themes_cache", Context.MODE_PRIVATE).edit().clear().commit();

        main.findViewById(R.id.more_themes).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.fetch_more_themes_loading_dialog_message), ((TextView) loading.findViewById(R.id.progressMessage)).getText().toString());
        waitFor("the more themes screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertFalse(loading.isShowing());
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MoreThemesActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<MoreThemesActivity> controller = Robolectric.buildActivity(MoreThemesActivity.class, intent).setup();
        MoreThemesActivity screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.rvRecommended);
        assertEquals(4, list.getAdapter().getItemCount());
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageViewCard).performClick();
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.privolor.keyboard.theme.junglevines"
                + "&referrer=utm_source%3Dcom.privolor.keyboard.theme.piratesanimatedkeyboard%26utm_medium%3Dmore_themes", store.getDataString());

        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
