/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package B;

import android.content.Context;

/** Data source factory on top of the HTTP settings. */
public final class d_2 {
    public final Context context;
    public final h0.e_2 http;

    public d_2(Context context, h0.e_2 http) {
        this.context = context;
        this.http = http;
    }
}
