/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package u;

import n.F_2;
import n.W_2;
import n.Z_2;

/** What the player tells the listeners registered on its listener set. */
public interface PlayerListener {
    default void onPlaybackStateChanged(int state) {}

    default void onIsPlayingChanged(boolean playing) {}

    default void onTracksChanged(W_2 tracks) {}

    default void onVideoSizeChanged(Z_2 size) {}

    default void onRenderedFirstFrame() {}

    default void onRepeatModeChanged(int repeatMode) {}

    default void onPlayerError(F_2 error) {}
}
