/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package u;

/** Listener event: the repeat mode changed. */
public final class u_2 implements q.m_2.Event<PlayerListener> {
    public final int repeatMode;

    public u_2(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    @Override
    public void invoke(PlayerListener listener) {
        listener.onRepeatModeChanged(repeatMode);
    }
}
