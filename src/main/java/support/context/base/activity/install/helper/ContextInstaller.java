package support.context.base.activity.install.helper;

import android.app.Activity;

import com.google.android.play.core.splitcompat.SplitCompat;

public class ContextInstaller {

    public static void install(Activity activity) {
        SplitCompat.install(activity);
        SplitCompat.installActivity(activity);
    }
}
