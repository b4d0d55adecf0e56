// Stand-in for Kohii's Playback (kohii.v1.core): one video playing in one container.
package kohii.v1.core;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.video.VideoListener;

public class Playback {
    private final SimpleExoPlayer player;

    public Playback(SimpleExoPlayer player) {
        this.player = player;
    }

    /** The listener hears when the first frame has been drawn. */
    public void addStateListener(StateListener listener) {
        player.addVideoListener(new VideoListener() {
            @Override
            public void onRenderedFirstFrame() {
                listener.onRendered(Playback.this);
            }
        });
    }

    public interface StateListener {
        void onRendered(Playback playback);
    }
}
