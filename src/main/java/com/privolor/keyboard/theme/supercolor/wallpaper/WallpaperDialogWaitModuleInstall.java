/*
 * Keeps a dialog open while Play Core installs the LibgdxModule and ResourcesModule feature
 * modules, shows download progress, and reports one outcome through the Single from
 * getResultObservable. onViewCreated registers the state listener and then asks for existing
 * sessions. If one already covers LibgdxModule, its id is adopted; otherwise a new install starts
 * and its id is stored when the request succeeds. The listener acts only on updates for the stored
 * id and ends the wait with SUCCESS on install or ERROR on failure or cancel. Dismissing
 * unregisters the listener and yields DISMISSED if no result was set.
 */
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

import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;

import io.reactivex.Single;
import io.reactivex.subjects.SingleSubject;

import java.util.Collections;
import java.util.List;

/**
 * Shows an install indicator in case the LibgdxModule module is not yet installed
 */
public class WallpaperDialogWaitModuleInstall extends DialogFragment {

    private ProgressBar progressBar;
    private TextView progressText;

    enum Result {
        SUCCESS,
        ERROR,
        DISMISSED
    }

    private SplitInstallManager splitInstallManager;
    /**
     * A SingleSubject keeps only its first onSuccess, so whichever of success, error or dismissal
     * comes first is the result subscribers see.
     */
    private SingleSubject<Result> resultSubject = SingleSubject.create();

    /**
     * -1 means no session is known yet; until an id is stored, every update fails the match below
     * and is dropped.
     */
    private int mInstallSessionId = -1;

    // Listens to the state of the module download.
    private final SplitInstallStateUpdatedListener stateListener = state -> {
        if (mInstallSessionId != state.sessionId()) {
            // ignore updates of other sessions
            return;
        }

        switch (state.status()) {
            case SplitInstallSessionStatus.DOWNLOADING:
                // Shows the current progress in the progress bar.
                long totalBytes = state.totalBytesToDownload();
                long progressBytes = state.bytesDownloaded();

                // Update progress bar.
                int progress = (int)((progressBytes * 1.0f/totalBytes) * 100);
                progressBar.setProgress(progress);
                progressText.setText(progress + "%");
                break;

            case SplitInstallSessionStatus.INSTALLED:
                // Module was installed successfully.
                progressText.setText(R.string.wallpaper_module_installed);

                onInstallSuccess();
                break;

            // INSTALLING only changes the text and leaves the progress bar as it was.
            case SplitInstallSessionStatus.INSTALLING:
                progressText.setText(R.string.wallpaper_module_installing);
                break;

            // REQUIRES_USER_CONFIRMATION: large modules wait for the user to confirm the download. Declining cancels
            // the session (CANCELED).
            case SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION:
                try {
                    // Hands the state to Play Core's confirmation flow on this activity; if the
                    // intent cannot be sent, the wait ends with ERROR.
                    splitInstallManager.startConfirmationDialogForResult(state, requireActivity(), 8);
                } catch (android.content.IntentSender.SendIntentException e) {
                    onInstallError();
                }
                break;

            // FAILED and CANCELED both end the wait with ERROR.
            case SplitInstallSessionStatus.FAILED:
            case SplitInstallSessionStatus.CANCELED:
                onInstallError();
                break;

            default:
                break;
        }
    };

    /**
     * Shows the error text and stops listening, but leaves the dialog open for the user to close.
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

    private void requestModuleInstall(List<SplitInstallSessionState> installedSessions) {
        // Runs before the check, so an existing LibgdxModule session of any status is reused and
        // no second request is made.
        findLibgdxSession(installedSessions);

        if (mInstallSessionId != -1) {
            // ignore if already installing/installed
            return;
        }

        // Create request to install a feature module by name.
        SplitInstallRequest.Builder b = SplitInstallRequest.newBuilder();
        // Both modules go in one request, so a single session id tracks them together.
        b.addModule("LibgdxModule");
        b.addModule("ResourcesModule");
        SplitInstallRequest request = b.build();

        // Load and install the requested feature module.
        com.google.android.play.core.tasks.Task<Integer> task = splitInstallManager.startInstall(request);

        // The id arrives asynchronously, and the listener drops any update for this session that
        // comes earlier.
        task.addOnSuccessListener(sessionId -> {
            mInstallSessionId = sessionId;
        });

        // A rejected request ends the wait with ERROR.
        task.addOnFailureListener(exception -> onInstallError());
    }

    private void startModuleInstall() {
        splitInstallManager
                .getSessionStates()
                .addOnCompleteListener(result -> {
                    if (result.isSuccessful()) {
                        requestModuleInstall(result.getResult());
                    } else {
                        requestModuleInstall(Collections.<SplitInstallSessionState>emptyList());
                    }
                });
    }

    private void showErrorMessage() {
        progressText.setText("Oops there was an error. Please try again later.");
    }

    private void unregisterInstallListener() {
        splitInstallManager.unregisterListener(stateListener);
    }

    private void findLibgdxSession(List<SplitInstallSessionState> sessions) {
        // When several sessions name LibgdxModule, the last match in the list wins.
        for (SplitInstallSessionState session : sessions) {
            if (session.moduleNames().contains("LibgdxModule")) {
                mInstallSessionId = session.sessionId();
            }
        }
    }

    public static WallpaperDialogWaitModuleInstall newInstance() {
        return new WallpaperDialogWaitModuleInstall();
    }

    public Single<Result> getResultObservable() {
        return resultSubject;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These window changes apply only when shown as a dialog: no title, a transparent
        // background so the layout draws its own, and no cancel on an outside touch.
        if (getShowsDialog()) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().setCanceledOnTouchOutside(false);
        }
        return inflater.inflate(R.layout.dialog_wait_module_install, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Stops updates when the dialog goes away before the install ended.
        unregisterInstallListener();

        // Dismissal reports DISMISSED only when no success or error was emitted first.
        if (!resultSubject.hasValue()) {
            resultSubject.onSuccess(Result.DISMISSED);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        progressBar = view.findViewById(R.id.progressBar);
        progressText = view.findViewById(R.id.progressValueText);

        View close = view.findViewById(R.id.btnClose);
        close.setOnClickListener(v -> dismiss());

        splitInstallManager = SplitInstallManagerFactory.create(getContext());
        // The listener is registered before the session query starts, so updates for an adopted
        // session are handled as soon as its id is set.
        splitInstallManager.registerListener(stateListener);

        startModuleInstall();
    }
}
