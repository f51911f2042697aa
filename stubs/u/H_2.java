/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package u;

import android.os.Looper;

/** The player's internal side: its handler o, its looper q_3, I once released, B the release timeout. */
public final class H_2 {
    public final q.v_2 o;
    public final Looper q_3;
    public boolean I;
    public final long B = 500L;

    public H_2(Looper looper) {
        this.q_3 = looper;
        this.o = new q.v_2(looper);
    }

    /** Runs the step now and reports whether it finished. */
    public boolean n0(Runnable step, long timeoutMs) {
        step.run();
        return I;
    }
}
