/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package n;

/** A playback error with its error code and when it happened. */
public class F_2 extends Exception {
    public final int g;
    public final long timestampMs;

    public F_2(String message, Throwable cause, int code, long timestampMs) {
        super(message, cause);
        this.g = code;
        this.timestampMs = timestampMs;
    }

    /** The code and message as one line. */
    public String a() {
        return g + ": " + getMessage();
    }
}
