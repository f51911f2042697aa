/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package h0;

/** HTTP settings: user agent, timeouts and cross-protocol redirects. */
public final class e_2 {
    public final int kind;
    public String k;
    public int g;
    public int h;
    public boolean i;

    public e_2(int kind) {
        this.kind = kind;
    }
}
