/*
 * Hears the picture-in-picture action and screen-off for MainActivity. The PiP action toggles
 * play/pause on the engine's player; the screen going off while in PiP closes the Activity, as
 * MainActivity does when PiP meets a dark screen.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.media3.exoplayer.ExoPlayer;

import tv.dgk.player.android.MainActivity;

public final class PipControlReceiver extends BroadcastReceiver {
    public final int kind;
    public final MainActivity activity;

    public PipControlReceiver(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            if (activity.inPipMode) activity.closeActivity(true);
            return;
        }
        if (!activity.pipAction.equals(intent.getAction()) || activity.nativeEngine == null) return;
        ExoPlayer player = activity.nativeEngine.player;
        if (player != null) player.setPlayWhenReady(!player.getPlayWhenReady());
    }
}
