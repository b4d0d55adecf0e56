/*
 * Builds Retrofit service proxies for the back end, sharing one OkHttpClient and using Gson for
 * JSON and RxJava 2 for results. init must run before create or getBaseUrl unless the api_base_url
 * system property is set, because the fallback reads a string resource through the stored context.
 * The file also declares the geolocation endpoint and its response type.
 */
package wave.themes.data.api;

import android.content.Context;

import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;

import io.reactivex.Observable;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class ApiFactory {
    private static final String BASE_URL_KEY = "api_base_url";

    private static final OkHttpClient client = new OkHttpClient();
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** The back end's base URL, ending in "/": the system property api_base_url, else the string resource. */
    public static String getBaseUrl() {
        String url = System.getProperty(BASE_URL_KEY);
        return url != null ? url : appContext.getString(R.string.api_base_url);
    }

    public static <T> T create(Class<T> service) {
        // A new Retrofit is built on each call, so a changed base URL takes effect at the next
        // create.
        return new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(service);
    }

    public interface GeoLocationService {
        @GET("geo")
        Observable<GeoLocation> getGeoLocation(@Query("apiKey") String apiKey);
    }

    public static class GeoLocation {
        /**
         * Gson fills this from the JSON field of the same name.
         */
        private String regionName;

        public String getRegionName() {
            return regionName;
        }
    }
}
