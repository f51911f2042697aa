/*
 * Seeks the current player to a requested time in seconds after clamping it, only once the player
 * exists, is ready, and either the duration is known or a start position is in use.
 */
package tv.dgk.player.android;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

/// Seeks to the requested position, clamped between zero and the duration
/// the player reports, once the player is ready.
public final class SeekClampTask implements Runnable {
	public final MainActivity.Identity owner;
	public final double positionSeconds;
	
	public SeekClampTask(MainActivity.Identity owner, double positionSeconds) {
		this.owner = owner;
		this.positionSeconds = positionSeconds;
	}
	
	@Override
	public void run() {
		var nativeEngine = owner.activity.nativeEngine;
		if (nativeEngine.player == null
				|| !nativeEngine.durationKnown && !nativeEngine.inPlaybackMode
				|| nativeEngine.player.getPlaybackState() != Player.STATE_READY)
			return;
		final ExoPlayer playerRef = nativeEngine.player;
		// Both bounds are applied in seconds and converted back to milliseconds: a request of 90.0
		// with a duration of 30000 ms seeks to 30000, and a request of -5 seeks to 0.
		final double seconds = Math.max(0, playerRef.getDuration()) / 1000.0;
		final double position = Math.max(0, Math.min(positionSeconds, seconds));
		playerRef.seekTo((long) (position * 1000));
	}
}
