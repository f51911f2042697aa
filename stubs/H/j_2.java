/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package H;

public final class j_2 extends TrackParametersBuilder {
    public j_2(TrackParameters parameters) {
        super(parameters);
    }

    public j_2 d(int type, boolean disabled) {
        setTrackTypeDisabled(type, disabled);
        return this;
    }
}
