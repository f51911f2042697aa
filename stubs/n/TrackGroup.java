/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package n;

/** Tracks of one type that carry the same content in other formats. */
public final class TrackGroup {
    public final int type;
    public final int c;
    public final n_2[] d;

    public TrackGroup(int type, n_2... formats) {
        this.type = type;
        this.c = type;
        this.d = formats;
    }
}
