/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package n;

/** Names of the library modules in use. */
public final class y_2 {
    private y_2() {}

    public static String b = "media3.common, media3.exoplayer";
}
