/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package A0;

/** The track indices an override forces. */
public final class TrackFormats {
    private TrackFormats() {}

    public static X_2<Integer> forIndex(int index) {
        return G_2.m(index);
    }
}
