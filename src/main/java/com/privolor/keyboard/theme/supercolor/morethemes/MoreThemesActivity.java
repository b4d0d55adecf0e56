/*
 * Hosts FragmentMoreThemes and routes the back button through an activity view model.
 * onBackPressed only notifies the model, and the observed user action then performs the real back
 * navigation. On first creation it can also show an interstitial when the launching intent carries
 * extra_show_interstitial.
 */
package com.privolor.keyboard.theme.supercolor.morethemes;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.MainViewModel;
import com.privolor.keyboard.theme.supercolor.ads.ActivityViewModel;
import com.privolor.keyboard.theme.supercolor.ads.InterstitialAd;
import com.privolor.keyboard.theme.supercolor.ads.AdManager;

public class MoreThemesActivity extends AppCompatActivity {

    private ActivityViewModel viewModel;

    private boolean shouldShowInterstitial(){
        Intent intent = getIntent();
        if(intent == null){
            return false;
        }
        return intent.getBooleanExtra("extra_show_interstitial", false);
    }

    @Override
    public void onBackPressed() {
        // This override never calls super, so Back finishes only through the observer registered
        // in onCreate.
        viewModel.notifyBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple);

        //fragment
        if (savedInstanceState == null) {
            FragmentMoreThemes fragment = new FragmentMoreThemes();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.activity_simple_content, fragment);
            transaction.commit();
        }

        viewModel = ViewModelProviders.of(this).get(ActivityViewModel.class);
        // Observed with this activity as lifecycle owner, so actions arrive only while it is
        // started. Any action, whatever its value, ends in the default back behaviour. Calling
        // super.onBackPressed skips this class's override, which would otherwise send the press
        // back to notifyBackPressed again.
        viewModel.getUserActions().observe(this, new Observer<MainViewModel.UserAction>() {
            @Override
            public void onChanged(MainViewModel.UserAction userAction) {
                MoreThemesActivity.super.onBackPressed();
            }
        });

        // Shown only when the launching intent asks for it. If no interstitial is loaded yet, a
        // load starts and nothing is shown on this visit. A recreated screen shows none again.
        if(savedInstanceState == null && shouldShowInterstitial()) {
            InterstitialAd adInterstitial = AdManager.getInstance(getApplicationContext()).getInterstitialAd();
            if (adInterstitial.isLoaded()) {
                adInterstitial.show();
            } else {
                // Fetches the interstitial from the manager again instead of reusing
                // adInterstitial.
                AdManager.getInstance(getApplicationContext()).getInterstitialAd().load();
            }
        }
    }
}
