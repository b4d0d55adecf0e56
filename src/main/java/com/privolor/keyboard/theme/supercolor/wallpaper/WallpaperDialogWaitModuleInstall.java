package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.play.core.splitinstall.a;
import com.google.android.play.core.splitinstall.b;
import com.google.android.play.core.splitinstall.c_2;
import com.google.android.play.core.splitinstall.d_2;
import com.google.android.play.core.splitinstall.e_2;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;

import io.reactivex.p;
import io.reactivex.subjects.SingleSubject;

import java.util.Collections;
import java.util.List;

/**
 * Shows an install indicator in case the LibgdxModule module is not yet installed
 */
public class WallpaperDialogWaitModuleInstall extends DialogFragment {

    private ProgressBar progressBar;
    private TextView progressText;

    /**
     * Final outcome of the wait, delivered once through getResultObservable.
     */
    enum Result {
        SUCCESS,
        ERROR,
        DISMISSED
    }

    private a splitInstallManager;
    /**
     * A SingleSubject ignores onSuccess after its first value, so the first of success, error or
     * dismissal wins.
     */
    private SingleSubject<Result> resultSubject = SingleSubject.s();

    /**
     * -1 means no session is tracked yet. State updates for every session reach the listener, so
     * this id filters them.
     */
    private int mInstallSessionId = -1;

    // Listens to the state of the module download.
    private final e_2 stateListener = state -> {
        if (mInstallSessionId != state.h()) {
            // ignore updates of other sessions
            return;
        }

        switch (state.i()) {
            case 2:
                // Shows the current progress in the progress bar.
                long totalBytes = state.j();
                long progressBytes = state.a();

                // Update progress bar.
                int progress = (int)((progressBytes * 1.0f/totalBytes) * 100);
                progressBar.setProgress(progress);
                progressText.setText(progress + "%");
                break;

            case 5:
                // Module was installed successfully.
                progressText.setText(R.string.wallpaper_module_installed);

                onInstallSuccess();
                break;

            // Code 4 only changes the text and leaves the progress bar as it was.
            case 4:
                progressText.setText(R.string.wallpaper_module_installing);
                break;

            // Codes 6 and 7 both end the wait with ERROR.
            case 6:
            case 7:
                onInstallError();
                break;

            default:
                break;
        }
    };

    /**
     * Emits the result before removing the listener, so subscribers hear about the error even if
     * removal fails.
     */
    private void onInstallError() {
        resultSubject.onSuccess(Result.ERROR);
        showErrorMessage();
        unregisterInstallListener();
    }

    private void onInstallSuccess() {
        resultSubject.onSuccess(Result.SUCCESS);
        unregisterInstallListener();
    }

    private void requestModuleInstall(List<d_2> installedSessions) {
        findLibgdxSession(installedSessions);

        // An existing session that includes LibgdxModule is reused, and no second request is made.
        if (mInstallSessionId != -1) {
            // ignore if already installing/installed
            return;
        }

        // Create request to install a feature module by name.
        c_2.a b = c_2.c();
        b.a("LibgdxModule");
        b.a("ResourcesModule");
        c_2 request = b.b();

        // Load and install the requested feature module.
        com.google.android.play.core.tasks.d_2<Integer> task = splitInstallManager.c(request);

        // The id is stored only when the request succeeds. Until then every state update is
        // ignored.
        task.d((com.google.android.play.core.tasks.c_2<Integer>) sessionId -> {
            mInstallSessionId = sessionId;
        });

        task.b(exception -> onInstallError());
    }

    private void startModuleInstall() {
        splitInstallManager
                .b()
                .a(result -> {
                    if (result.i()) {
                        requestModuleInstall(result.g());
                    } else {
                        // An empty list means no existing session can match, so a new request is
                        // always made.
                        requestModuleInstall(Collections.<d_2>emptyList());
                    }
                });
    }

    private void showErrorMessage() {
        progressText.setText("Oops there was an error. Please try again later.");
    }

    private void unregisterInstallListener() {
        splitInstallManager.d(stateListener);
    }

    /**
     * If several sessions contain the module, the last one in the list wins.
     */
    private void findLibgdxSession(List<d_2> sessions) {
        for (d_2 session : sessions) {
            if (session.f().contains("LibgdxModule")) {
                mInstallSessionId = session.h();
            }
        }
    }

    public static WallpaperDialogWaitModuleInstall newInstance() {
        return new WallpaperDialogWaitModuleInstall();
    }

    public p<Result> getResultObservable() {
        return resultSubject;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature has to run before the dialog content is set, hence this is done before
        // inflating.
        if (k()) {
            j().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            j().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            j().setCanceledOnTouchOutside(false);
        }
        return inflater.inflate(R.layout.dialog_wait_module_install, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Runs on every dismissal, even after success or error already removed the listener.
        unregisterInstallListener();

        if (!resultSubject.t()) {
            resultSubject.onSuccess(Result.DISMISSED);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        progressBar = view.findViewById(R.id.progressBar);
        progressText = view.findViewById(R.id.progressValueText);

        View close = view.findViewById(R.id.btnClose);
        close.setOnClickListener(v -> g());

        splitInstallManager = b.a(getContext());
        // Registered before the install starts, so updates for the new session are received once
        // its id is known.
        splitInstallManager.e(stateListener);

        startModuleInstall();
    }
}
