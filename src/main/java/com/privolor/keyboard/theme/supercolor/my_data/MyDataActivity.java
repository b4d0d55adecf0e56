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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.play.core.splitcompat.SplitCompat;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.livewallpaper.wallpaperpreview.WallpaperPreviewFragment;


public class MyDataActivity extends AppCompatActivity {

    /**
     * Set once in setUpToolbar from getSupportActionBar(); stays null if getSupportActionBar() returns null, in which case hideToolbar
     * and showToolbar do nothing.
     */
    private ActionBar actionBar;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        SplitCompat.install(this);
    }

    private void hideToolbar() {
        if (actionBar == null) {
            return;
        }
        actionBar.hide();
    }

    private void showToolbar() {
        if (actionBar == null) {
            return;
        }
        actionBar.show();
    }

    private Fragment createContentFragment() {
        return new MyDataFragment();
    }

    /**
     * Always reports true after passing the event to the activity's back handling.
     */
    @Override
    public boolean onSupportNavigateUp() {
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
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.activity_simple_content, createContentFragment(), "my_data_content_fragment");
            transaction.commit();
        }

        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.activity_simple_content);
            if (fragment instanceof WallpaperPreviewFragment) {
                hideToolbar();
            } else {
                showToolbar();
            }
        });
    }

    private void setUpToolbar() {
        Toolbar toolbar = findViewById(R.id.activity_simple_toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle(getString(R.string.my_data));
    }
}
