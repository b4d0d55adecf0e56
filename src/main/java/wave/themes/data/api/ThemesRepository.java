/*
 * Singleton front for the back end's catalogue: keyboard themes, live wallpapers and more themes,
 * each fetched one page at a time as an RxJava Observable. Every call builds a fresh ThemesService
 * through ApiFactory, so it uses the base URL current at that moment.
 */
package wave.themes.data.api;

import com.privolor.keyboard.data.ThemeAttrib;
import com.privolor.livewallpaper.data.AppAttrib;

import java.util.List;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class ThemesRepository {
    private static final ThemesRepository INSTANCE = new ThemesRepository();

    public static ThemesRepository get() {
        return INSTANCE;
    }

    /**
     * One page of keyboard themes for the market; pages count from 0 and an empty list means past
     * the end.
     */
    public Observable<List<ThemeAttrib>> fetchKeyboards(String marketLink, int page) {
        return ApiFactory.create(ThemesService.class).getKeyboards(marketLink, page);
    }

    /**
     * Same paging as fetchKeyboards, but for wallpapers, with the source sent as the source query
     * parameter.
     */
    public Observable<List<AppAttrib>> fetchWallpapers(String marketLink, int page, String source) {
        return ApiFactory.create(ThemesService.class).getWallpapers(marketLink, page, source);
    }

    /**
     * Same paging on the more-themes endpoint; for example, page 2 for market m requests
     * more-themes?market=m&page=2.
     */
    public Observable<List<ThemeAttrib>> fetchMoreThemes(String marketLink, int page) {
        return ApiFactory.create(ThemesService.class).getMoreThemes(marketLink, page);
    }

    interface ThemesService {
        @GET("themes")
        Observable<List<ThemeAttrib>> getKeyboards(@Query("market") String market, @Query("page") int page);

        @GET("wallpapers")
        Observable<List<AppAttrib>> getWallpapers(@Query("market") String market, @Query("page") int page,
                                                  @Query("source") String source);

        @GET("more-themes")
        Observable<List<ThemeAttrib>> getMoreThemes(@Query("market") String market, @Query("page") int page);
    }
}
