package com.privolor.keyboard.theme.supercolor.ads;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.privolor.keyboard.theme.supercolor.MainViewModel;

/**
 * Routes a screen's back press: each one is emitted as a user action, which the screen's observer
 * performs. A back press opens no next screen, so the action carries none (null).
 */
public class ActivityViewModel extends ViewModel {

    private final MutableLiveData<MainViewModel.UserAction> userActions = new MutableLiveData<>();

    public void notifyBackPressed() {
        userActions.setValue(null);
    }

    public LiveData<MainViewModel.UserAction> getUserActions() {
        return userActions;
    }
}
