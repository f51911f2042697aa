/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package H;

/** A track selector that holds parameters. */
public interface TrackState {
    TrackParameters getParameters();
}
