/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package A0;

import java.util.Collections;

/** Builds unmodifiable lists. */
public final class G_2 {
    private G_2() {}

    public static <E> X_2<E> m(E item) {
        return new X_2<>(Collections.singletonList(item));
    }
}
