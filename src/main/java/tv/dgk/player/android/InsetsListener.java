/*
 * Pads the view by the system-bar, cutout and keyboard insets, with no padding in
 * picture-in-picture. Keyboard visibility goes to the activity through a SettingUpdateTask posted
 * for the web view's next animation frame. The insets are returned unconsumed.
 */
package tv.dgk.player.android;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

public final class InsetsListener implements android.view.View.OnApplyWindowInsetsListener
{
    public final MainActivity activity;

    public InsetsListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets)
    {
        MainActivity activity = this.activity;
        Insets padding = activity.isInPictureInPictureMode() ? Insets.NONE : insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
        view.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        boolean ime = !activity.isInPictureInPictureMode() && insets.isVisible(WindowInsets.Type.ime());

        activity.webView.postOnAnimation(new SettingUpdateTask(activity, ime, 4));
        return insets;
    }
}
