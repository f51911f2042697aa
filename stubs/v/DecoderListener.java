/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package v;

/** Hears decoder changes, errors and disabling. */
public interface DecoderListener {
    void onAudioDecoderChanged(String decoderName);

    void onAudioDecoderError(Exception error);

    void onAudioDisabled();

    void onVideoDecoderChanged(String decoderName);

    void onVideoDecoderError(Exception error);

    void onVideoDisabled();
}
