/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package u;

import android.content.Context;

/** Renderers factory: d allows decoder fallback, c is the extension mode. */
public final class n_2 {
    public final Context context;
    public boolean d;
    public int c;

    public n_2(Context context) {
        this.context = context;
    }
}
