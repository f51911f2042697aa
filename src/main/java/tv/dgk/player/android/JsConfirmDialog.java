/*
 * Shows the native dialog for a page confirm(). It takes button labels from a script result,
 * falling back to the system OK and Cancel strings, and ties every dialog action to the pending
 * JsResult.
 */
package tv.dgk.player.android;

import android.app.AlertDialog;
import android.content.Context;
import android.webkit.JsResult;
import android.webkit.ValueCallback;

import org.json.JSONArray;
import org.json.JSONTokener;

public final class JsConfirmDialog implements ValueCallback
{
    public final String message;
    public final JsResult jsResult;
    public final PlayerChromeClient chromeClient;

    public JsConfirmDialog(PlayerChromeClient chromeClient, String message, JsResult jsResult) {
        this.chromeClient = chromeClient;
        this.message = message;
        this.jsResult = jsResult;
    }

    @Override
    public final void onReceiveValue(Object value)
    {
        // evaluateJavascript hands over a JSON-encoded value, so nextValue first unquotes it to
        // text like ["OK","Cancel"], which JSONArray then parses.
        String json = (String) value;
        Context context = chromeClient.activity;
        String okLabel = context.getString(android.R.string.ok);
        String cancelLabel = context.getString(android.R.string.cancel);
        try {
            // The script result is a JSON string that itself holds the two button labels
            JSONArray labels = new JSONArray((String) new JSONTokener(json).nextValue());
            // If only the first label parses, it is kept and the cancel label stays the system
            // default.
            okLabel = labels.getString(0);
            cancelLabel = labels.getString(1);
        } catch (Exception ignored) {}
        // The positive button confirms, while the negative button and back or outside cancellation
        // both cancel.
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(okLabel, new DialogButtonListener(jsResult, 0)).setNegativeButton(cancelLabel, new DialogButtonListener(jsResult, 1)).setOnCancelListener(new JsCancelListener(jsResult)).show();
    }
}
