/*
 * Records the requested picture-in-picture layout and action title on the activity and, if the
 * activity is in picture-in-picture mode, pushes rebuilt parameters at once. Nothing happens below
 * API 26, when pipIntent is null, or while the activity is finishing.
 */
package tv.dgk.player.android;

import android.os.Build;

import java.util.Objects;

/// Sync state and prepare for Picture-in-Picture.
public final class PictureInPictureParamsTask implements Runnable {
	public final MainActivity.Identity owner;
	public final boolean enabled;
	public final boolean fullscreen;
	public final String actionTitle;
	
	public PictureInPictureParamsTask(MainActivity.Identity owner, boolean enabled, boolean fullscreen, String actionTitle) {
		this.owner = owner;
		this.enabled = enabled;
		this.fullscreen = fullscreen;
		this.actionTitle = actionTitle;
	}
	
	@Override
	public void run() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			var activity = owner.activity;
			if (activity.pipIntent != null && !activity.isFinishing()) {
				// Layout codes: 1 when disabled, 2 when enabled and fullscreen, 3 when enabled but
				// not fullscreen.
				int newLayout = !enabled ? 1 :
						fullscreen ? 2 :
								3;
				if (newLayout != activity.layoutMode
						|| !Objects.equals(actionTitle, activity.pipActionTitle)) {
					activity.layoutMode = newLayout;
					activity.pipActionTitle = actionTitle;
					// Both the activity's own inPipMode flag and the system's answer must agree
					// before parameters are sent; a rejected update is swallowed and the stored
					// layout and title stay in place.
					if (activity.inPipMode && activity.isInPictureInPictureMode()) {
						try {
							activity.setPictureInPictureParams(activity.buildPipParams());
						} catch (IllegalArgumentException | IllegalStateException ignored) {
						}
					}
				}
			}
		}
	}
}
