/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package B;

/** A decoder failed; detail names it when known. */
public class DecoderException extends Exception {
    public static final class Detail {
        public final String decoderName;

        public Detail(String decoderName) {
            this.decoderName = decoderName;
        }
    }

    public final Detail detail;

    public DecoderException(String message, Detail detail) {
        super(message);
        this.detail = detail;
    }
}
