/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package n;

import java.util.List;

/** Forces the given tracks of one group. */
public final class TrackOverride {
    public final TrackGroup group;
    public final List<Integer> tracks;

    public TrackOverride(TrackGroup group, List<Integer> tracks) {
        this.group = group;
        this.tracks = tracks;
    }
}
