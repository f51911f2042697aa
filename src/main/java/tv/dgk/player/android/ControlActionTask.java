/*
 * Runs one UI action chosen by an integer code against the owning activity: toggling
 * play-when-ready, releasing the player, finishing the activity, or hiding the soft keyboard.
 */
package tv.dgk.player.android;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import androidx.media3.exoplayer.ExoPlayer;

/// Just control actions, such as play/pause/reset/exit/hideime, nothing else.
public final class ControlActionTask implements Runnable {
	public final int action;
	public final MainActivity.Identity owner;
	
	public ControlActionTask(MainActivity.Identity owner, int action) {
		this.action = action;
		this.owner = owner;
	}
	
	/// 0 = play, 1 = pause, 2 = reset, 3 = exit activity, other = hide soft keyboard
	@Override
	public void run() {
		switch (action) {
			case 0 -> {
				// The player field may be null when nothing is loaded, so play and pause then do
				// nothing.
				ExoPlayer player = owner.activity.nativeEngine.player;
				if (player != null)
					player.setPlayWhenReady(true);
			}
			case 1 -> {
				ExoPlayer player = owner.activity.nativeEngine.player;
				if (player != null)
					player.setPlayWhenReady(false);
			}
			case 2 -> {
				NativeEngine engine = owner.activity.nativeEngine;
				engine.release();
				engine.resetDisplayMode();
			}
			case 3 -> owner.activity.finish();
			default -> {
				// The keyboard is left alone while the activity's textEditing flag is set, and
				// getSystemService may return null, hence the second check.
				if (!owner.activity.textEditing) {
					InputMethodManager imm = (InputMethodManager)
							owner.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(owner.activity.webView.getWindowToken(), 0);
					}
				}
			}
		}
	}
}
