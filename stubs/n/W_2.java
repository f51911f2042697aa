/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package n;

import java.util.Collections;
import java.util.List;

import A0.X_2;

/** The track groups of the current media. */
public final class W_2 {
    public final X_2<V_2> a;
    public final List<TrackInfo> groups;

    public W_2(List<V_2> groups) {
        this.a = new X_2<>(groups);
        this.groups = Collections.unmodifiableList(a);
    }

    /** Whether any group of this type has a selected track. */
    public boolean a(int type) {
        for (V_2 group : a) {
            if (group.b.c != type) continue;
            for (boolean selected : group.e) if (selected) return true;
        }
        return false;
    }
}
