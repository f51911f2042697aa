/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package A;

import android.os.SystemClock;

import n.F_2;
import u.PlayerListener;

/** Listener event: a player error with the given error code. */
public final class b_2 implements q.m_2.Event<PlayerListener> {
    public final int code;

    public b_2(int code) {
        this.code = code;
    }

    @Override
    public void invoke(PlayerListener listener) {
        listener.onPlayerError(new F_2("Player release timed out", null, code, SystemClock.elapsedRealtime()));
    }
}
