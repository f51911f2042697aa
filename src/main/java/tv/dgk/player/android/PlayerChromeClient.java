/*
 * Swaps fullscreen custom views into the activity's display and back, and routes page confirm()
 * calls to a native dialog. The activity's customView and customViewCallback fields hold the
 * single active custom view. While one is showing, a new one is hidden at once.
 */
package tv.dgk.player.android;

import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class PlayerChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public PlayerChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onHideCustomView()
    {
        MainActivity activity = this.activity;
        // Does nothing if no custom view is showing. Otherwise it restores the player container
        // before clearing state and notifying WebView.
        if (activity.customView != null) {
            activity.showView(activity.playerContainer);
            activity.customView = null;
            activity.customViewCallback.onCustomViewHidden();
        }
    }

    @Override
    public final boolean onJsConfirm(WebView view, String url, String message, JsResult result)
    {
        // Returning true tells WebView the answer comes later; the dialog is built only once the
        // label script replies.
        activity.webView.evaluateJavascript("JSON.stringify([window.DGKI18n?DGKI18n.t('Aceptar'):'OK',window.DGKI18n?DGKI18n.t('Cancelar'):'Cancel'])", new JsConfirmDialog(this, message, result));
        return true;
    }

    @Override
    public final void onShowCustomView(View view, CustomViewCallback callback)
    {
        MainActivity activity = this.activity;
        if (activity.customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        activity.customView = view;
        activity.customViewCallback = callback;
        activity.showView(view);
    }
}
