package com.privolor.keyboard.theme.supercolor.callscreen;

import android.content.Context;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.VideoView;

import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;

/**
 * Shows the call screen animation over other apps while a call rings, and removes it again.
 */
public class CallScreenHelper {

    private final Context context;
    private final WindowManager windowManager;
    private View overlay;

    public CallScreenHelper(Context context) {
        this.context = context.getApplicationContext();
        this.windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Shows the paired call screen video (looping) and the caller's number on the upper half of
     * the screen; touches pass through to the phone app below.
     */
    public void showCallScreen(String phoneNumber) {
        if (overlay != null || !OverlayPermissionUtils.canDrawOverlays(context)) return;
        overlay = LayoutInflater.from(context).inflate(R.layout.call_screen_overlay, null);
        ((TextView) overlay.findViewById(R.id.call_screen_number)).setText(phoneNumber);
        ConfigResponse config = ConfigResponse.load(context);
        if (config.hasPairedCSA()) {
            VideoView video = overlay.findViewById(R.id.call_screen_video);
            video.setOnPreparedListener(mp -> mp.setLooping(true));
            video.setVideoURI(Uri.parse(config.getPairedCallscreen().getVideoUrl()));
            video.start();
        }
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                context.getResources().getDisplayMetrics().heightPixels / 2,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        windowManager.addView(overlay, params);
    }

    /**
     * Removes the call screen if it is showing.
     */
    public void release() {
        if (overlay == null) return;
        windowManager.removeView(overlay);
        overlay = null;
    }
}
