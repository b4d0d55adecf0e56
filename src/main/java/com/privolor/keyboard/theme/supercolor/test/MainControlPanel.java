/*
 * Fills three text views on a tester screen. The first gets the user id, fetched on an io thread
 * and shown on the main thread. The second gets the loaded ConfigResponse as pretty-printed JSON,
 * and the third every entry in the ResourcePrefs preferences file. The user id subscription is
 * kept so onDestroy can dispose it.
 */
package com.privolor.keyboard.theme.supercolor.test;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.GsonBuilder;
import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.prefs.ResourcePrefs;
import com.privolor.keyboard.theme.utils.UserIdUtils;

import java.util.Map;
import java.util.TreeMap;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Testers' screen: the user id, the stored app config and the stored resource preferences.
 */
public class MainControlPanel extends AppCompatActivity {

    private Disposable userIdDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_control_panel);
        setTitle(R.string.main_control_panel);

        TextView userIdView = findViewById(R.id.control_panel_user_id);
        // getUserId runs off the main thread; on failure the error is logged and the unknown text
        // is shown instead.
        userIdDisposable = Observable.fromCallable(UserIdUtils::getUserId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(userIdView::setText, e -> {
                    Log.e("MainControlPanel", "getUserId", e);
                    userIdView.setText(R.string.control_panel_unknown);
                });

        ((TextView) findViewById(R.id.control_panel_config))
                .setText(new GsonBuilder().setPrettyPrinting().create().toJson(ConfigResponse.load(this)));

        StringBuilder prefs = new StringBuilder();
        // Copying into a TreeMap sorts the entries by key, so the list has a stable alphabetical
        // order rather than the arbitrary order of getAll.
        Map<String, ?> values = new TreeMap<>(getSharedPreferences(ResourcePrefs.PREFS_NAME, Context.MODE_PRIVATE).getAll());
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            // Each entry becomes one "key = value" line.
            prefs.append(entry.getKey()).append(" = ").append(entry.getValue()).append('\n');
        }
        ((TextView) findViewById(R.id.control_panel_prefs)).setText(prefs);
    }

    @Override
    protected void onDestroy() {
        // Disposing keeps a late user id result from being set on the destroyed activity's view.
        userIdDisposable.dispose();
        super.onDestroy();
    }
}
