/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package M;

/** Surface state: a says whether a surface is being kept. */
public final class L_2 {
    public boolean a;
}
