/*
 * Copies one boolean from the page into engine or activity state, chosen by an action code, and
 * triggers the matching refresh: video transform, display mode, web view viewport, or a JavaScript
 * call back into the page. Every case except the default treats owner as MainActivity.Identity;
 * the default treats it as MainActivity itself.
 */
package tv.dgk.player.android;

/// Simple value-to-value change, just load into correct member,
/// and does not really need to process here with complex logic.
public final class SettingUpdateTask implements Runnable {
	public final int action;
	public final Object owner;
	public final boolean value;
	
	public SettingUpdateTask(Object owner, boolean value, int action) {
		this.action = action;
		this.owner = owner;
		this.value = value;
	}
	
	/// 0 = stretch to fill, 1 = match screen refresh rate to video (true) or reset (false),
	/// 2 = crop to fill, 3 = wide viewport, other = tell the page whether the IME is visible
	@Override
	public void run() {
		switch (action) {
			case 0 -> {
				NativeEngine engine = ((MainActivity.Identity) owner).activity.nativeEngine;
				// An unchanged value breaks out early so the transform is not recomputed for
				// nothing; case 2 keeps the same rule.
				if (engine.stretchToFill == value) break;
				engine.stretchToFill = value;
				engine.updateVideoTransform();
			}
			case 1 -> {
				NativeEngine engine = ((MainActivity.Identity) owner).activity.nativeEngine;
				// The assignment stores the flag and its result picks the branch: true applies the
				// refresh rate, false resets the display mode.
				if ((engine.frameMatched = value))
					engine.applyDisplayMode();
				else
					engine.resetDisplayMode();
			}
			case 2 -> {
				NativeEngine engine = ((MainActivity.Identity) owner).activity.nativeEngine;
				if (engine.cropToFill == value) break;
				engine.cropToFill = value;
				engine.updateVideoTransform();
			}
			case 3 -> {
				var activity = ((MainActivity.Identity) owner).activity;
				// Key remapping is switched together with both viewport settings, so one value
				// drives all three.
				activity.keyRemapEnabled = value;
				activity.webView.getSettings().setUseWideViewPort(value);
				activity.webView.getSettings().setLoadWithOverviewMode(value);
			}
			default ->
				((MainActivity) owner).webView.evaluateJavascript("window.DGKSetImeVisible&&DGKSetImeVisible(" + value + ");", null);
		}
	}
}
