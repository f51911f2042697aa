/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package K;

import android.media.MediaFormat;

import n.Format;

/** Told of each video frame about to be rendered. */
public interface FrameListener {
    void onFrame(long presentationTimeUs, long releaseTimeNs, Format format, MediaFormat mediaFormat);
}
