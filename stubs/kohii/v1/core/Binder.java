// Stand-in for Kohii's Binder (kohii.v1.core): binds a set-up video to a container.
package kohii.v1.core;

import android.view.ViewGroup;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface Binder {
    int TAG_PLAYER = 0x7f7e0001;

    void bind(ViewGroup container, Function1<Playback, Unit> callback);

    class Options {
        private int repeatMode;

        public int getRepeatMode() {
            return repeatMode;
        }

        public void setRepeatMode(int repeatMode) {
            this.repeatMode = repeatMode;
        }
    }
}
