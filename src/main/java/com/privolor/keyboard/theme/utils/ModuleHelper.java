/*
 * Follows the on-demand feature module "LibgdxModule" for one activity. The constructor creates a
 * SplitInstallManager, registers a listener for install-session updates and observes the given
 * lifecycle. When a session reports the module as INSTALLED, SplitCompat is applied to the
 * activity, so the module's code and resources can be reached without a restart. On ON_DESTROY
 * both registrations are removed, so the listener does not outlive the activity.
 */
package com.privolor.keyboard.theme.utils;

import android.app.Activity;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;

public class ModuleHelper implements LifecycleEventObserver {

    private static final String MODULE_NAME = "LibgdxModule";

    private final Activity activity;
    private final SplitInstallManager splitInstallManager;
    /**
     * Kept in a field so the same listener instance can be unregistered later; a fresh method
     * reference would be a different object.
     */
    private final SplitInstallStateUpdatedListener installListener = this::onStateUpdate;

    public ModuleHelper(Activity activity, Lifecycle lifecycle) {
        this.activity = activity;
        this.splitInstallManager = SplitInstallManagerFactory.create(activity);
        splitInstallManager.registerListener(installListener);
        lifecycle.addObserver(this);
    }

    public boolean isModuleInstalled() {
        return splitInstallManager.getInstalledModules().contains(MODULE_NAME);
    }

    private void onStateUpdate(SplitInstallSessionState state) {
        if (state.status() == SplitInstallSessionStatus.INSTALLED && state.moduleNames().contains(MODULE_NAME)) {
            SplitCompat.installActivity(activity);
        }
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            splitInstallManager.unregisterListener(installListener);
            source.getLifecycle().removeObserver(this);
        }
    }
}
