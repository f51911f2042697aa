/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package E;

/** Supplies one of the player's parts, or runs one step on it, chosen by kind. */
public final class o_2 implements Runnable {
    public final int kind;
    public final Object value;

    public o_2(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    public Object get() {
        return value;
    }

    /** Kind 4 releases the internal player it holds. */
    @Override
    public void run() {
        if (kind == 4) ((u.H_2) value).I = true;
    }
}
