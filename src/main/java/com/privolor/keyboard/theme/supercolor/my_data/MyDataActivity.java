/*
 * Hosts MyDataFragment under a toolbar titled with the my_data string, adding the fragment only on
 * first creation. setUpToolbar must run before the callback registered in onCreate, because
 * hideToolbar and showToolbar read the actionBar field it fills. The callback looks up the
 * fragment in the content container and calls hideToolbar for a WallpaperPreviewFragment and
 * showToolbar for anything else.
 */
package com.privolor.keyboard.theme.supercolor.my_data;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.a;
import androidx.appcompat.app.e_2;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.p;

import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.livewallpaper.wallpaperpreview.WallpaperPreviewFragment;

import support.context.base.activity.install.helper.ContextInstaller;

public class MyDataActivity extends e_2 {

    /**
     * Set once in setUpToolbar from z(); stays null if z() returns null, in which case hideToolbar
     * and showToolbar do nothing.
     */
    private a actionBar;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ContextInstaller.install(this);
    }

    private void hideToolbar() {
        if (actionBar == null) {
            return;
        }
        actionBar.k();
    }

    private void showToolbar() {
        if (actionBar == null) {
            return;
        }
        actionBar.z();
    }

    private Fragment createContentFragment() {
        return new MyDataFragment();
    }

    /**
     * Always reports true after passing the event to the activity's back handling.
     */
    @Override
    public boolean E() {
        super.onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_toolbar);
        setUpToolbar();

        // On recreation the fragment manager restores the earlier fragment, so adding it again
        // here would put a second copy in the container.
        if (savedInstanceState == null) {
            p transaction = o().j();
            transaction.o(R.id.activity_simple_content, createContentFragment(), "my_data_content_fragment");
            transaction.g();
        }

        o().e(() -> {
            final Fragment fragment = o().Y(R.id.activity_simple_content);
            if (fragment instanceof WallpaperPreviewFragment) {
                hideToolbar();
            } else {
                showToolbar();
            }
        });
    }

    private void setUpToolbar() {
        Toolbar toolbar = findViewById(R.id.activity_simple_toolbar);
        G(toolbar);
        actionBar = z();
        if (actionBar == null) {
            return;
        }
        actionBar.s(true);
        actionBar.t(true);
        actionBar.x(getString(R.string.my_data));
    }
}
