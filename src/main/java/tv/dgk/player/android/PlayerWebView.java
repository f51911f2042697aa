/*
 * A WebView that asks the page to end its active search edit when Back is released during text
 * editing. It then defers to the superclass, so the key is never consumed here.
 */
package tv.dgk.player.android;

import android.view.KeyEvent;
import android.webkit.WebView;

public final class PlayerWebView extends WebView
{
    public final MainActivity activity;

    public PlayerWebView(MainActivity activity, MainActivity context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public final boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        // Back key released while the search field is being edited
        if (keyCode == 4 && activity.textEditing && event.getAction() == 1) evaluateJavascript("window.DGKSearchEdit&&DGKSearchEdit.endActive&&DGKSearchEdit.endActive();", null);
        return super.onKeyPreIme(keyCode, event);
    }
}
