/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package u;

/** A renderer failed on format l with support m_3. */
public final class o_2 extends n.F_2 {
    public final n.n_2 l;
    public final int m_3;

    public o_2(String message, Throwable cause, int code, long timestampMs, n.n_2 format, int support) {
        super(message, cause, code, timestampMs);
        this.l = format;
        this.m_3 = support;
    }
}
