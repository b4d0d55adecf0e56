/*
 * Fills the about layout with the app name and a version line built from the package's
 * versionName, and dismisses on the OK button.
 */
package com.privolor.keyboard.theme.supercolor.about;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;

/**
 * The about box: app name, version and a short description.
 */
public class AboutDialog extends Dialog {

    public AboutDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; Android refuses window features once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_about);
        ((TextView) findViewById(R.id.about_app_name)).setText(R.string.app_name);
        ((TextView) findViewById(R.id.about_version)).setText(getContext().getString(R.string.about_version, getVersionName()));
        findViewById(R.id.about_ok).setOnClickListener(v -> dismiss());
    }

    private String getVersionName() {
        try {
            // When the lookup fails, the version text is formatted with an empty string.
            return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
