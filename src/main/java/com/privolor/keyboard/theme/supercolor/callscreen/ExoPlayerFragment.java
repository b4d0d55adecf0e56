/*
 * Shows a preview image from onViewCreated onward. Between onStart and onStop it also plays a
 * looping video in the same frame, building a fresh player on each start and releasing it on each
 * stop. Progress goes out as one replayed stream of states. PREVIEW_IMAGE comes once the preview
 * is set and RENDERED_FIRST_FRAME once video covers it. ERROR comes when the preview is missing or
 * fails to load, or when playback fails. The frame is sized from its width and the given aspect
 * ratio, and filled with the given background color.
 */
package com.privolor.keyboard.theme.supercolor.callscreen;

import android.graphics.Color;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.video.VideoListener;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import io.reactivex.Observable;
import io.reactivex.subjects.ReplaySubject;

/**
 * Plays one looping video over its preview image and reports what is on screen. The preview is
 * a URL or a drawable name; without a video decoder only the preview is shown.
 */
public class ExoPlayerFragment extends Fragment {

    /**
     * Keys for the values newInstance puts into the bundle, which onViewCreated and onStart read
     * back.
     */
    private static final String ARG_VIDEO_URL = "arg_video_url";
    private static final String ARG_PREVIEW_IMAGE = "arg_preview_image";
    private static final String ARG_ASPECT_RATIO = "arg_aspect_ratio";
    private static final String ARG_BACKGROUND_COLOR = "arg_background_color";

    /**
     * Replays every state, so a subscriber that arrives after the first frame still sees it.
     */
    private final ReplaySubject<State> states = ReplaySubject.create();

    private PlayerView playerView;
    private ImageView previewView;
    /**
     * Non-null only between onStart and onStop while a video is played. onStop relies on null to
     * mean there is nothing to release.
     */
    private SimpleExoPlayer player;

    /**
     * The event and video listener pair, rather than Player.Listener, also exists in the ExoPlayer
     * versions before 2.14.
     */
    private final PlayerListener playerListener = new PlayerListener();

    private class PlayerListener implements Player.EventListener, VideoListener {
        @Override
        public void onRenderedFirstFrame() {
            // INVISIBLE rather than GONE keeps the preview's place in the layout while the video
            // shows over it.
            previewView.setVisibility(View.INVISIBLE);
            states.onNext(State.RENDERED_FIRST_FRAME);
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // Bringing the preview back covers whatever the player last drew. The player is not
            // released here; onStop still does that.
            previewView.setVisibility(View.VISIBLE);
            states.onNext(State.ERROR);
        }
    }

    public static ExoPlayerFragment newInstance(String videoUrl, String previewImage) {
        // With ratio 0, AspectRatioFrameLayout applies no ratio, so the frame keeps the size its
        // layout gives it.
        return newInstance(videoUrl, previewImage, 0f, Color.TRANSPARENT);
    }

    /**
     * An aspect ratio above 0 fixes the height from the width.
     */
    public static ExoPlayerFragment newInstance(String videoUrl, String previewImage, float aspectRatio, int backgroundColor) {
        Bundle args = new Bundle();
        args.putString(ARG_VIDEO_URL, videoUrl);
        args.putString(ARG_PREVIEW_IMAGE, previewImage);
        args.putFloat(ARG_ASPECT_RATIO, aspectRatio);
        args.putInt(ARG_BACKGROUND_COLOR, backgroundColor);
        ExoPlayerFragment fragment = new ExoPlayerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public Observable<State> getStateStream() {
        return states;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_exoplayer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = requireArguments();

        // The layout's root must be an AspectRatioFrameLayout, or this cast fails. With ratio 16/9
        // ≈ 1.78, a frame 1080 px wide is measured 1080 / 1.78 ≈ 607 px tall.
        AspectRatioFrameLayout frame = (AspectRatioFrameLayout) view;
        frame.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
        frame.setAspectRatio(args.getFloat(ARG_ASPECT_RATIO));
        frame.setBackgroundColor(args.getInt(ARG_BACKGROUND_COLOR));

        playerView = view.findViewById(R.id.exoplayer_view);
        playerView.setUseController(false);
        previewView = view.findViewById(R.id.exoplayer_preview);
        // The preview is set up before any player exists, so a state is emitted even when no video
        // will play.
        showPreview(args.getString(ARG_PREVIEW_IMAGE));
    }

    @Override
    public void onStart() {
        super.onStart();
        String videoUrl = requireArguments().getString(ARG_VIDEO_URL);
        // A video is tried only when a URL is given and a decoder exists. Otherwise player stays
        // null and only the preview's state is reported.
        if (StringUtils.isNotEmpty(videoUrl) && hasVideoDecoder()) {
            player = new SimpleExoPlayer.Builder(requireContext()).build();
            player.addListener(playerListener);
            player.addVideoListener(playerListener);
            // REPEAT_MODE_ONE restarts the same item when it ends, which is what makes the video
            // loop.
            player.setRepeatMode(Player.REPEAT_MODE_ONE);
            playerView.setPlayer(player);
            player.setMediaItem(MediaItem.fromUri(videoUrl));
            player.prepare();
            // Playback starts as soon as enough is buffered, and the first rendered frame then
            // hides the preview.
            player.setPlayWhenReady(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (player != null) {
            // The view is detached before release so it no longer points at a released player. A
            // new player is built at the next onStart, so the video starts from the beginning each
            // time the fragment returns.
            playerView.setPlayer(null);
            player.release();
            player = null;
        }
    }

    /**
     * A URL is loaded through Picasso; anything else is a drawable name, either bare ("preview_img")
     * or fully qualified ("package:drawable/name").
     */
    private void showPreview(String previewImage) {
        if (StringUtils.isNullOrEmpty(previewImage)) {
            states.onNext(State.ERROR);
            return;
        }
        if (previewImage.contains("://")) {
            // Picasso reports back asynchronously, so PREVIEW_IMAGE or ERROR can arrive after
            // onViewCreated has returned.
            Picasso.get().load(previewImage).into(previewView, new Callback() {
                @Override
                public void onSuccess() {
                    states.onNext(State.PREVIEW_IMAGE);
                }

                @Override
                public void onError(Exception e) {
                    states.onNext(State.ERROR);
                }
            });
            return;
        }
        // getIdentifier resolves a bare name in this app's package and uses a qualified name as
        // given. A result of 0 means no such drawable exists.
        int resId = getResources().getIdentifier(previewImage, "drawable", requireContext().getPackageName());
        if (resId == 0) {
            states.onNext(State.ERROR);
            return;
        }
        previewView.setImageResource(resId);
        states.onNext(State.PREVIEW_IMAGE);
    }

    private static boolean hasVideoDecoder() {
        // Encoders are skipped because only decoding matters. The first decoder that accepts any
        // video type ends the search.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                // Any video MIME type counts, for example video/avc. The format of the actual URL
                // is not checked.
                if (type.startsWith("video/")) {
                    return true;
                }
            }
        }
        return false;
    }

    public enum State {
        PREVIEW_IMAGE,
        RENDERED_FIRST_FRAME,
        ERROR
    }
}
