/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package u;

/** Playback info: e state (1 idle, 2 buffering, 3 ready, 4 ended), n_3 suppression reason, p sleeping, b period, s position, q_3 buffered position, r buffered total. */
public final class b0_2 {
    public int e = 1;
    public int n_3;
    public boolean p;
    public Object b;
    public long s;
    public long q_3;
    public long r;

    public b0_2() {}

    private b0_2(b0_2 from) {
        e = from.e;
        n_3 = from.n_3;
        p = from.p;
        b = from.b;
        s = from.s;
        q_3 = from.q_3;
        r = from.r;
    }

    /** A copy that is awake. */
    public b0_2 a() {
        b0_2 copy = new b0_2(this);
        copy.p = false;
        return copy;
    }

    /** A copy in the given state. */
    public b0_2 f(int state) {
        b0_2 copy = new b0_2(this);
        copy.e = state;
        return copy;
    }

    /** A copy loading the given period. */
    public b0_2 b(Object period) {
        b0_2 copy = new b0_2(this);
        copy.b = period;
        return copy;
    }
}
