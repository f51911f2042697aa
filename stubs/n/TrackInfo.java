/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package n;

/** One track group as the player offers it, with what it supports and has selected. */
public class TrackInfo {
    public final TrackGroup group;
    public final int length;
    /** Per track, whether it is selected now. */
    public final boolean[] supported;
    public final int[] support;

    public TrackInfo(TrackGroup group, int[] support, boolean[] selected) {
        this.group = group;
        this.length = group.d.length;
        this.support = support;
        this.supported = selected;
    }

    /** Support 4 is handled; with exceeding allowed, 3 counts too. */
    public final boolean isSupported(int index, boolean allowExceeding) {
        return support[index] == 4 || allowExceeding && support[index] == 3;
    }
}
