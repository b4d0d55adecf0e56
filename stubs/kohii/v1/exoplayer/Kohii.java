// Stand-in for Kohii (kohii.v1): the served 1.1.0 build needs an ExoPlayer that is not served. Called members only, over ExoPlayer 2.14.2.
package kohii.v1.exoplayer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

import kohii.v1.core.Binder;
import kohii.v1.core.Playback;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Plays a video into a container: one ExoPlayer per bound container, all released with the registered fragment. */
public class Kohii {
    private final Context context;
    private final List<SimpleExoPlayer> players = new ArrayList<>();

    private Kohii(Context context) {
        this.context = context.getApplicationContext();
    }

    public static Kohii get(Fragment fragment) {
        return new Kohii(fragment.requireContext());
    }

    /** The fragment's players are released when its view is destroyed. */
    public Manager register(Fragment fragment) {
        fragment.getViewLifecycleOwner().getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onDestroy(LifecycleOwner owner) {
                for (SimpleExoPlayer player : players) player.release();
                players.clear();
            }
        });
        return new Manager();
    }

    public Binder setUp(String url, Function1<Binder.Options, Unit> setOptions) {
        Binder.Options options = new Binder.Options();
        setOptions.invoke(options);
        return (container, callback) -> bind(url, options, container, callback);
    }

    private void bind(String url, Binder.Options options, ViewGroup container, Function1<Playback, Unit> callback) {
        // A recycled container plays its new video instead of the old one.
        Object previous = container.getTag(Binder.TAG_PLAYER);
        if (previous instanceof SimpleExoPlayer) {
            ((SimpleExoPlayer) previous).release();
            players.remove(previous);
        }
        container.removeAllViews();
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(context).build();
        players.add(player);
        container.setTag(Binder.TAG_PLAYER, player);
        PlayerView view = new PlayerView(container.getContext());
        view.setUseController(false);
        view.setPlayer(player);
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Playback playback = new Playback(player);
        callback.invoke(playback);
        player.setRepeatMode(options.getRepeatMode());
        player.setMediaItem(MediaItem.fromUri(url));
        player.prepare();
        player.setPlayWhenReady(true);
    }

    /** A fragment's registration; its buckets are the scrolling views whose items play. */
    public static class Manager {
        private final List<View> buckets = new ArrayList<>();

        public Manager addBucket(View view) {
            buckets.add(view);
            return this;
        }
    }
}
