/*
 * Thin wrappers of the platform calls for receiver registration on API 33+ and for
 * picture-in-picture parameters and their remote actions.
 */
package platform;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;

import java.util.Collections;

public final class FrameworkCalls {
    private FrameworkCalls() {}

    /** Registers a receiver that only this app's own and the system's broadcasts reach. */
    public static void registerReceiver(Activity activity, BroadcastReceiver receiver, IntentFilter filter) {
        activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static PictureInPictureParams.Builder newPipParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

    public static PictureInPictureParams.Builder clearActions(PictureInPictureParams.Builder builder) {
        return builder.setActions(Collections.emptyList());
    }

    /** RemoteAction needs no set-up on the platform before one is built. */
    public static void prepareRemoteActions() {
    }

    public static RemoteAction newRemoteAction(Icon icon, CharSequence title, CharSequence description, PendingIntent intent) {
        return new RemoteAction(icon, title, description, intent);
    }
}
