/*
 * Cancels the pending JsResult when the dialog is cancelled by back or an outside tap, so the
 * result still gets an answer.
 */
package tv.dgk.player.android;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class JsCancelListener implements DialogInterface.OnCancelListener
{
    public final JsResult jsResult;

    public JsCancelListener(JsResult jsResult) {
        this.jsResult = jsResult;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        this.jsResult.cancel();
    }
}
