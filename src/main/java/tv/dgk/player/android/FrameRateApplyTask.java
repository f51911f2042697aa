/*
 * Runs on the engine's handler to store a found frame rate, send a framerate event, and reapply
 * the display refresh rate when frame matching is on.
 */
package tv.dgk.player.android;

import androidx.media3.exoplayer.ExoPlayer;

/// Apply frame rate to display.
public final class FrameRateApplyTask implements Runnable {
	final static int TYPE_FORMAT = 0;
	final static int TYPE_ESTIMATE = 1;
	
	public final int action;
	public final NativeEngine engine;
	public final ExoPlayer player;
	public final float frameRate;
	
	public FrameRateApplyTask(NativeEngine engine, ExoPlayer player, float frameRate, int action) {
		this.action = action;
		this.engine = engine;
		this.player = player;
		this.frameRate = frameRate;
	}
	
	@Override
	public void run() {
		// A player swapped after the task was posted makes the result stale, so it is dropped.
		if (engine.player != player) return;
		engine.frameRate = frameRate;
		engine.sendEvent("framerate");
		if (engine.frameMatched) engine.applyDisplayMode();
	}
}
