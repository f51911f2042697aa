/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package n;

/** A media format; -1 stands for an unknown frame rate. */
public class Format {
    public final float frameRate;

    public Format(float frameRate) {
        this.frameRate = frameRate;
    }
}
