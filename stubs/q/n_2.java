/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package q;

import android.util.Log;

/** Checks and log lines. */
public final class n_2 {
    private n_2() {}

    public static void i(boolean state) {
        if (!state) throw new IllegalStateException();
    }

    public static <T> T j(T value) {
        if (value == null) throw new NullPointerException();
        return value;
    }

    public static void q(String tag, String message) {
        Log.i(tag, message);
    }

    public static void y(String tag, String message) {
        Log.w(tag, message);
    }
}
