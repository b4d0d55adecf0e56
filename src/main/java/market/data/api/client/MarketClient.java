package market.data.api.client;

import com.privolor.keyboard.data.ThemeAttrib;

import java.util.List;

import io.reactivex.Flowable;
import retrofit2.http.GET;
import retrofit2.http.Query;
import wave.themes.data.api.ApiFactory;

public class MarketClient {
    private static final MarketClient INSTANCE = new MarketClient();

    public static MarketClient getInstance() {
        return INSTANCE;
    }

    /**
     * One page of keyboard themes for the market; pages count from 0 and an empty list means past
     * the end.
     */
    public Flowable<List<ThemeAttrib>> getThemes(String marketLink, int page) {
        return ApiFactory.create(MarketService.class).getThemes(marketLink, page);
    }

    interface MarketService {
        @GET("themes")
        Flowable<List<ThemeAttrib>> getThemes(@Query("market") String market, @Query("page") int page);
    }
}
