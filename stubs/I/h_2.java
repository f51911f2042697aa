/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package I;

import java.util.concurrent.CopyOnWriteArrayList;

/** The default bandwidth meter; b.g holds its listener entries. */
public final class h_2 extends d_2 {
    public static final class Listeners {
        public final Object g = new CopyOnWriteArrayList<c_2>();
    }

    public final Listeners b = new Listeners();

    @SuppressWarnings("unchecked")
    public void addListener(Object listener) {
        ((CopyOnWriteArrayList<c_2>) b.g).add(new c_2(listener));
    }
}
