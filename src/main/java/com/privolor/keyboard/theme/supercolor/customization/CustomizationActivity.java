/*
 * Fills R.id.activity_simple_content with the customization screen and, when the launching intent
 * asks for it, shows an interstitial ad. Premium users, according to the PremiumState singleton,
 * get FragmentCustomization; everyone else gets KeyboardsCarouselFragment. The fragment is added
 * only on a fresh creation. If the interstitial is not loaded yet, AdManager's fallback ad is
 * shown instead.
 */
package com.privolor.keyboard.theme.supercolor.customization;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.ads.AdManager;
import com.privolor.keyboard.theme.supercolor.ads.InterstitialAd;
import com.privolor.keyboard.theme.supercolor.ads.PremiumState;

public class CustomizationActivity extends AppCompatActivity {

    /**
     * Premium state is read only when the fragment is first created; a later change does not
     * replace the fragment.
     */
    @NonNull
    private Fragment createContentFragment() {
        if (PremiumState.getInstance().isPremium) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) actionBar.hide();
            return new FragmentCustomization();
        } else {
            return new KeyboardsCarouselFragment();
        }
    }

    /**
     * A missing intent and a missing extra_show_interstitial extra both mean no ad.
     */
    private boolean shouldShowInterstitial() {
        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }
        return intent.getBooleanExtra("extra_show_interstitial", false);
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle(getString(R.string.set_keyboard));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple);
        setupActionBar();
        // After recreation the fragment manager restores the earlier fragment, so adding one here
        // would stack a duplicate.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.activity_simple_content, createContentFragment());
            ft.commit();
        }
        // Only the first onCreate shows the ad; a recreated screen keeps the launching intent.
        if (savedInstanceState == null && shouldShowInterstitial()) {
            InterstitialAd interstitialAd = AdManager.getInstance(getApplicationContext()).getInterstitialAd();
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else {
                AdManager.getInstance(getApplicationContext()).getFallbackAd().show();
            }
        }
    }

    /**
     * Up navigation behaves like the back button and reports the event as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        super.onBackPressed();
        return true;
    }
}
