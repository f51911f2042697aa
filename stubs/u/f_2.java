/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package u;

/** A player part that can be switched off: c is its listener, b(state) sets its state, a() releases it. */
public final class f_2 {
    public Object c;
    public int state = 1;
    public boolean released;

    public void a() {
        released = true;
    }

    public void b(int state) {
        this.state = state;
    }
}
