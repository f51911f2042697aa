/*
 * Posted work that seeks a player back to a stored position and starts playback.
 */
package tv.dgk.player.android;

import androidx.media3.exoplayer.ExoPlayer;

/// Seeks back to a stored position and resumes playback.
public final class RestorePlaybackTask implements Runnable {
	public final PlaybackHolder holder;
	public final ExoPlayer player;
	public final long position;
	
	public RestorePlaybackTask(PlaybackHolder holder, ExoPlayer player, long position) {
		this.holder = holder;
		this.player = player;
		this.position = position;
	}
	
	@Override
	public void run() {
		// It does nothing once the engine holds a different player, so a restore cannot act on a
		// replaced instance.
		if (holder.engine.player != player)
			return;
		// Seeking comes before play so playback resumes at the stored position.
		player.seekTo(position);
		player.play();
	}
}
