package com.privolor.keyboard.data;

import android.content.Context;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import retrofit2.http.GET;
import wave.themes.data.api.ApiFactory;

public class ConfigManager {
    public static final String THEME_WAVE_PACKAGE_SUFFIX = "com.privolor.keyboard.theme";

    private static final ConfigManager INSTANCE = new ConfigManager();

    public static ConfigManager get() {
        return INSTANCE;
    }

    /**
     * Requests the app config from the back end, saves it for ConfigResponse.load and hands it to
     * the callback on the main thread. A failed request is only logged.
     */
    public void onAvailableRequest(Context context, Callback callback) {
        ApiFactory.init(context);
        Context appContext = context.getApplicationContext();
        ApiFactory.create(ConfigService.class).getConfig()
                .subscribeOn(Schedulers.io())
                .doOnNext(config -> config.save(appContext))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::onAvailable, e -> Log.e("ConfigManager", "onAvailableRequest", e));
    }

    public interface Callback {
        void onAvailable(ConfigResponse response);
    }

    interface ConfigService {
        @GET("config")
        Observable<ConfigResponse> getConfig();
    }
}
