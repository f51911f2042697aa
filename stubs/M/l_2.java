/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package M;

/** Extractor factory. */
public final class l_2 {
}
