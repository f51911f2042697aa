/*
 * Resolves a pending confirm() from a dialog button. Index 0 confirms and any other index cancels;
 * the index fixed at construction decides, and which is ignored.
 */
package tv.dgk.player.android;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class DialogButtonListener implements DialogInterface.OnClickListener
{
    public final JsResult jsResult;
    public final int buttonIndex;

    public DialogButtonListener(JsResult jsResult, int buttonIndex)
    {
        this.buttonIndex = buttonIndex;
        this.jsResult = jsResult;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        switch (buttonIndex) {
            case 0:
                jsResult.confirm();
                break;
            default:
                jsResult.cancel();
                break;
        }
    }
}
