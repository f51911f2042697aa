/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package u;

import H.TrackParameters;
import n.W_2;

public abstract class MediaPlayer {
    public final Object trackSelector;

    protected MediaPlayer(Object trackSelector) {
        this.trackSelector = trackSelector;
    }

    public abstract void setPlayWhenReady(boolean playWhenReady);

    public abstract boolean isReady();

    public abstract long getCurrentPosition();

    public abstract long getDuration();

    public abstract void seekTo(long positionMs);

    public abstract void play();

    public abstract W_2 getTrackInfo();

    public abstract void prepareTrackSelection();

    public abstract void setTrackParameters(TrackParameters parameters);
}
