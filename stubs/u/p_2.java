/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package u;

import android.content.Context;

/** Player builder: c renderers, d media sources, e track selector; q_3 once built. */
public final class p_2 {
    public final Context context;
    public E.o_2 c;
    public E.o_2 d;
    public E.o_2 e;
    public boolean q_3;

    public p_2(Context context) {
        this.context = context;
    }
}
