/*
 * Runs as a started service that listens to the phone's call state while the call screen is
 * enabled and READ_PHONE_STATE is granted. While a call rings it shows the call screen through
 * CallScreenHelper, and on any other state it releases it. start and stop wrap startService and
 * stopService. onStartCommand stops the service at once when either condition fails, and onDestroy
 * unregisters the listener.
 */
package com.privolor.keyboard.theme.supercolor.callscreen;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Listens for the phone's call state while the call screen is enabled and shows the call screen
 * while a call rings.
 */
public class PhoneCallService extends Service {

    /**
     * Null until the first accepted start. It also marks that the listener is registered, so
     * repeated starts register it only once and onDestroy knows whether to unregister.
     */
    private TelephonyManager telephonyManager;
    private CallScreenHelper callScreenHelper;

    private final PhoneStateListener callStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            // The enabled flag is read again on each state change, so switching the call screen
            // off stops the next ring from showing it even while the service still runs.
            if (state == TelephonyManager.CALL_STATE_RINGING && CallScreenPrefs.isCallScreenEnabled(PhoneCallService.this)) {
                callScreenHelper.showCallScreen(phoneNumber);
            } else {
                // Idle, off-hook and a ring while disabled all land here, so answering or ending a
                // call releases the call screen.
                callScreenHelper.release();
            }
        }
    };

    public static void start(Context context) {
        context.startService(new Intent(context, PhoneCallService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, PhoneCallService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reading the call state needs READ_PHONE_STATE; without it or with the call screen off
        // there is nothing to listen for.
        if (!CallScreenPrefs.isCallScreenEnabled(this) || !OverlayPermissionUtils.hasRequiredPermissions(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (telephonyManager == null) {
            // The helper is created before listen because the listener may be called with the
            // current state right after registering, and the callback uses the helper.
            callScreenHelper = new CallScreenHelper(this);
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        // START_STICKY asks the system to recreate the service if it is killed; the new start runs
        // the checks above again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Skipped when onStartCommand stopped the service before registering, in which case the
        // helper was never created either.
        if (telephonyManager != null) {
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
            callScreenHelper.release();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
