/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package v;

/** Analytics collector: f holds the decoder listeners, h is its handler. */
public final class g_2 {
    public final q.m_2<DecoderListener> f = new q.m_2<>();
    public final q.v_2 h;

    public g_2(q.v_2 handler) {
        this.h = handler;
    }
}
