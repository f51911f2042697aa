/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package H;

public final class k_2 extends TrackParameters {
    public k_2(j_2 builder) {
        super(builder);
    }
}
