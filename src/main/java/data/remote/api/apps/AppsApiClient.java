package data.remote.api.apps;

import com.privolor.livewallpaper.data.AppAttrib;

import java.util.List;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;
import wave.themes.data.api.ApiFactory;

public class AppsApiClient {
    private static final AppsApiClient INSTANCE = new AppsApiClient();

    public static AppsApiClient getInstance() {
        return INSTANCE;
    }

    /**
     * One page of wallpapers of the given source for the market; pages count from 0 and an empty
     * list means past the end.
     */
    public Observable<List<AppAttrib>> getAppsPage(String marketLink, int page, String source) {
        return ApiFactory.create(AppsService.class).getAppsPage(marketLink, page, source);
    }

    interface AppsService {
        @GET("wallpapers")
        Observable<List<AppAttrib>> getAppsPage(@Query("market") String market, @Query("page") int page,
                                                @Query("source") String source);
    }
}
