/*
 * Hosts the help screen: a toolbar activity that puts one help fragment in its content area and
 * turns the toolbar's up arrow into a plain back press.
 */
package com.privolor.keyboard.theme.supercolor.help;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;

public class HelpActivity extends AppCompatActivity {
    private ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_toolbar);
        setupToolbar();
        // Added only on a first launch, because after recreation the fragment manager restores the
        // existing fragment and a second one would be stacked on top.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.activity_simple_content, new HelpFragment(), "HelpFragment");
            transaction.commit();
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_simple_toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        // If no action bar is available, the up arrow and title are skipped instead of failing.
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle(getString(R.string.nav_help));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves exactly like Back and returns to whatever screen is beneath; returning true
        // marks the event handled.
        super.onBackPressed();
        return true;
    }
}
