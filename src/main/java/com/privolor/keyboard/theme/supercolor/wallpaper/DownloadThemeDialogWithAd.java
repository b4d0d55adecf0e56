/*
 * Starts at most one download per created view, and none when the arguments say the resources are
 * already on disk. An io-thread Completable fetches the zip with OkHttp, unpacks it into a ".part"
 * folder and renames that over the target folder. The main thread then updates the status text.
 * Success sets downloadFinished and asks InstalledAppRepository to rescan. Meanwhile, ads from the
 * activity-scoped WallpaperViewModel replace the ad container's content, and a dismissal before
 * success posts the event with a false flag.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.privolor.keyboard.theme.EventBus;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.ads.AdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdViewBuilder;
import com.privolor.keyboard.theme.supercolor.ads.UnifiedAdResult;
import com.privolor.keyboard.theme.supercolor.prefs.StoragePaths;
import com.privolor.keyboard.theme.utils.AppUtils;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.livewallpaper.data.AppDiskManager;
import com.privolor.livewallpaper.data.InstalledAppRepository;
import com.privolor.livewallpaper.events.DialogDissmisedEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a live wallpaper's resource archive from the CDN and unpacks it where AppDiskManager
 * looks, showing the set-wallpaper native ad meanwhile. Dismissing the dialog posts
 * DialogDissmisedEvent, finished only when the resources are on disk.
 */
public class DownloadThemeDialogWithAd extends DialogFragment {

    /**
     * The arguments carry the package, the already-downloaded flag and an optional URL, so a
     * recreated dialog gets them back.
     */
    private static final String ARG_PACKAGE_NAME = "arg_package_name";
    private static final String ARG_DOWNLOADED = "arg_downloaded";
    private static final String ARG_RESOURCE_URL = "arg_resource_url";

    private String packageName;
    /**
     * Set only by onDownloaded, which runs on the main thread.
     */
    private boolean downloadFinished;
    /**
     * Stays null when nothing was fetched, which onDestroy checks.
     */
    private Disposable download;
    private TextView status;
    private View progress;
    private ViewGroup adContainer;

    /**
     * downloaded: the resources are already on disk, so nothing is fetched.
     */
    public static DownloadThemeDialogWithAd newInstance(String packageName, boolean downloaded) {
        return newInstance(packageName, downloaded, null);
    }

    /**
     * resourceUrl: the archive to fetch; without it, "<shortname>.zip" under the download base URL.
     */
    public static DownloadThemeDialogWithAd newInstance(String packageName, boolean downloaded, String resourceUrl) {
        Bundle args = new Bundle();
        args.putString(ARG_PACKAGE_NAME, packageName);
        args.putBoolean(ARG_DOWNLOADED, downloaded);
        args.putString(ARG_RESOURCE_URL, resourceUrl);
        DownloadThemeDialogWithAd dialog = new DownloadThemeDialogWithAd();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        // Kept in a field because onDismiss and the failure log need it outside onViewCreated.
        packageName = requireArguments().getString(ARG_PACKAGE_NAME);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_download_theme, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        status = view.findViewById(R.id.download_theme_status);
        progress = view.findViewById(R.id.download_theme_progress);
        adContainer = view.findViewById(R.id.download_theme_ad);
        view.findViewById(R.id.download_theme_close).setOnClickListener(v -> dismiss());

        // Observing with the view lifecycle owner stops ad updates once this view is destroyed.
        new ViewModelProvider(requireActivity()).get(WallpaperViewModel.class)
                .getNativeAdLiveData().observe(getViewLifecycleOwner(), this::displayAd);

        // With the resources already downloaded, the success path runs at once, including the
        // installed-apps rescan, and no request is made.
        if (requireArguments().getBoolean(ARG_DOWNLOADED)) {
            onDownloaded();
            return;
        }
        String shortName = AppUtils.shortenPackageName(packageName);
        String url = requireArguments().getString(ARG_RESOURCE_URL);
        if (StringUtils.isNullOrEmpty(url)) {
            // Download base URLs always end with a slash, so this is simply the base followed by
            // shortName and ".zip".
            url = StoragePaths.getDownloadBaseUrl(requireContext()) + shortName + ".zip";
        }
        File directory = AppDiskManager.getAppDirectory(requireContext(), packageName, shortName);
        // Copied into an effectively final local so the lambda below can capture it.
        String resourceUrl = url;
        download = Completable.create(emitter -> {
            try {
                downloadResources(resourceUrl, directory);
                emitter.onComplete();
            } catch (IOException e) {
                // tryOnError drops the error instead of reporting it globally when the
                // subscription was already disposed.
                emitter.tryOnError(e);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onDownloaded, this::onDownloadFailed);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Posted on every dismissal; the flag is true only after onDownloaded has run.
        EventBus.getInstance().post(new DialogDissmisedEvent(packageName, downloadFinished));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (download != null) {
            // Disposing keeps a late result from reaching this fragment's views after destruction.
            download.dispose();
        }
    }

    private void onDownloaded() {
        downloadFinished = true;
        // The repository is given a context before it is asked to rescan.
        InstalledAppRepository.get().setContext(requireContext());
        InstalledAppRepository.get().fetchInstalledApps("download finished");
        progress.setVisibility(View.GONE);
        status.setText(R.string.download_theme_done);
    }

    private void onDownloadFailed(Throwable error) {
        Log.e("DownloadThemeDialog", "download " + packageName, error);
        progress.setVisibility(View.GONE);
        status.setText(R.string.download_theme_failed);
    }

    private void displayAd(AdResult result) {
        View adView;
        // Only plain native and unified native results produce a view; any other result leaves the
        // current ad in place.
        if (result.isNativeAd()) {
            adView = new NativeAdViewBuilder(getContext()).createNativeAdView(((NativeAdResult) result).nativeAd, R.layout.admob_native_small);
        } else if (result.isUnifiedNativeAd()) {
            adView = new NativeAdViewBuilder(getContext()).createUnifiedNativeAdView(((UnifiedAdResult) result).unifiedNativeAd, R.layout.admob_native_small);
        } else {
            return;
        }
        // Only one ad is shown at a time, with the newest replacing the previous one.
        adContainer.removeAllViews();
        adContainer.addView(adView);
    }

    /**
     * Unpacks into a sibling folder first and renames it when complete, so a failed download
     * leaves no partial resources behind.
     */
    private static void downloadResources(String url, File directory) throws IOException {
        // For a directory ".../pirates" this is ".../pirates.part"; leftovers from an earlier
        // failed attempt are deleted first.
        File partial = new File(directory.getPath() + ".part");
        deleteRecursively(partial);
        Request request = new Request.Builder().url(url).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // A status outside 2xx fails before any file is written.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            // unzip closes the zip stream, and try-with-resources closes the response either way.
            unzip(new ZipInputStream(response.body().byteStream()), partial);
        }
        String[] files = partial.list();
        // An archive with no entries never creates partial, so list returns null; that case and an
        // empty folder both count as failure.
        if (files == null || files.length == 0) {
            throw new IOException("No files in " + url);
        }
        // The old folder is removed only now that the new content is complete, and its parent is
        // created so the rename has somewhere to land.
        deleteRecursively(directory);
        directory.getParentFile().mkdirs();
        // renameTo reports failure by returning false rather than throwing, so the failure is
        // raised as an IOException here.
        if (!partial.renameTo(directory)) {
            throw new IOException("Cannot move resources to " + directory);
        }
    }

    private static void unzip(ZipInputStream zip, File target) throws IOException {
        // The trailing separator keeps a sibling such as "x.partial" from passing the prefix check
        // for "x.part".
        String root = target.getCanonicalPath() + File.separator;
        byte[] buffer = new byte[8192];
        try (ZipInputStream in = zip) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(target, entry.getName());
                // Canonical paths resolve ".." segments, so an entry named "../a.png" falls
                // outside root and aborts the unzip.
                if (!file.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Entry outside the target folder: " + entry.getName());
                }
                // Directory entries are created but have no data to copy.
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parents are created because an archive may list a file before its folder entry,
                // or without one.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    int count;
                    // read on a ZipInputStream returns -1 at the end of the current entry, which
                    // ends this loop while the outer loop moves to the next entry.
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                }
            }
        }
    }

    private static void deleteRecursively(File file) {
        // listFiles returns null for plain files and missing paths, which is where the recursion
        // stops.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // The delete result is not checked, so a missing path is simply left missing.
        file.delete();
    }
}
