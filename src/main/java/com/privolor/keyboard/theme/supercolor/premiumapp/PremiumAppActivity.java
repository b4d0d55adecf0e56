/*
 * Hosts PremiumAppDetailFragment and starts an ad request through PremiumAppViewModel on every
 * onCreate. Back presses go to ActivityViewModel, and the activity only leaves when that model
 * emits a user action, whatever its value. The activity is registered with EventBus only between
 * onResume and onPause.
 */
package com.privolor.keyboard.theme.supercolor.premiumapp;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;
import androidx.lifecycle.Observer;

import com.privolor.keyboard.theme.EventBus;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.MainViewModel;
import com.privolor.keyboard.theme.supercolor.ads.ActivityViewModel;

public class PremiumAppActivity extends AppCompatActivity {

    private ActivityViewModel adViewModel;

    private Fragment createDetailFragment() {
        return new PremiumAppDetailFragment();
    }

    @Override
    public void onBackPressed() {
        adViewModel.notifyBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.best_theme_text));
        setContentView(R.layout.activity_simple);

        // Only on first creation; after recreation the fragment manager brings back the existing
        // detail fragment.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.activity_simple_content, createDetailFragment());
            transaction.commit();
        }

        // back presses go through the view model; the actual back navigation runs once it emits a user action
        adViewModel = ViewModelProviders.of(this).get(ActivityViewModel.class);
        adViewModel.getUserActions().observe(this, new Observer<MainViewModel.UserAction>() {
            @Override
            public void onChanged(MainViewModel.UserAction action) {
                // Calls the superclass handler directly, since this class's own onBackPressed
                // would route straight back into notifyBackPressed.
                PremiumAppActivity.super.onBackPressed();
            }
        });

        // Also runs on recreation; refreshAd itself skips the request while a load is still in
        // progress.
        final PremiumAppViewModel viewModel = ViewModelProviders.of(this).get(PremiumAppViewModel.class);
        viewModel.refreshAd();
    }


    @Override
    protected void onPause() {
        super.onPause();
        EventBus.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.register(this);
    }

}
