package wave.themes.data.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privolor.keyboard.data.ThemeAttrib;
import com.privolor.keyboard.theme.AppTestSupport;
import com.privolor.keyboard.theme.supercolor.helper.ThemeUtils;
import com.privolor.livewallpaper.data.AppAttrib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import data.remote.api.apps.AppsApiClient;
import market.data.api.client.MarketClient;

/** The list clients page through the back end: each page goes on where the last ended, past the end is empty. */
@RunWith(RobolectricTestRunner.class)
public class ThemesPagingTest {
    @Test
    public void pagesFollowOnAndEndEmpty() {
        AppTestSupport.prepare();
        String market = ThemeUtils.getMarketLink();
        // Keyboards as the keyboard carousel loads its next pages: the app's own theme is left out.
        Set<String> keyboards = new HashSet<>();
        int page = 0;
        for (List<ThemeAttrib> themes; !(themes = MarketClient.getInstance().getThemes(market, page).blockingFirst()).isEmpty(); page++) {
            for (ThemeAttrib theme : themes) {
                assertTrue(theme.shortname, keyboards.add(theme.shortname));
            }
        }
        assertEquals(2, page);
        assertFalse(keyboards.contains(market));
        // Wallpapers of one source, as the wallpaper carousel loads them: the last page is short.
        List<AppAttrib> wallpapers = new ArrayList<>();
        for (page = 0; page < 3; page++) {
            wallpapers.addAll(AppsApiClient.getInstance().getAppsPage(market, page, "unity").blockingFirst());
        }
        assertEquals(5, wallpapers.size());
        assertTrue(AppsApiClient.getInstance().getAppsPage(market, 3, "unity").blockingFirst().isEmpty());
        assertEquals(1, AppsApiClient.getInstance().getAppsPage(market, 0, "video").blockingFirst().size());
        assertTrue(ThemesRepository.get().fetchMoreThemes(market, 1).blockingFirst().isEmpty());
    }
}
