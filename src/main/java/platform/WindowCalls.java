/*
 * Thin wrappers of the API 30+ window calls: the content lays itself out under the system bars,
 * and hidden bars come back only for a moment on a swipe.
 */
package platform;

import android.view.Window;
import android.view.WindowInsetsController;

public final class WindowCalls {
    private WindowCalls() {}

    public static void prepareDecor(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    public static void prepareInsetsController(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
