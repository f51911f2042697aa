/*
 * Listens to one player for the engine and turns its state, tracks, video size, first frame and
 * errors into page events, and hands its cues to the subtitle view. A failed playback is prepared
 * again and restored at its last position after each delay in DolbyVisionCodecs.retryDelaysMs;
 * once they are used up the error reaches the page. Every callback returns at once if the engine
 * now holds another player.
 */
package tv.dgk.player.android;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.ExoPlayer;

public final class PlaybackHolder implements Player.Listener {
	public final NativeEngine engine;
	public final ExoPlayer player;
	public final boolean fireTv;
	public final boolean durationKnown;
	public boolean metadataSent = false;
	
	public PlaybackHolder(NativeEngine engine, ExoPlayer player, boolean fireTv, boolean durationKnown) {
		this.engine = engine;
		this.player = player;
		this.fireTv = fireTv;
		this.durationKnown = durationKnown;
	}
	
	@Override
	public void onPlaybackStateChanged(int state) {
		if (engine.player != player) return;
		switch (state) {
			case Player.STATE_BUFFERING -> engine.sendEvent("waiting");
			case Player.STATE_READY -> {
				// Playing again after a retry gives the next failure the full set of retries.
				engine.eventCounter = 0;
				engine.lastPosition = player.getCurrentPosition();
				if (!metadataSent) {
					metadataSent = true;
					engine.sendEvent("loadedmetadata");
				}
				engine.sendEvent("canplay");
			}
			case Player.STATE_ENDED -> engine.sendEvent("ended");
			default -> { }
		}
	}
	
	@Override
	public void onIsPlayingChanged(boolean playing) {
		if (engine.player != player) return;
		engine.lastPosition = player.getCurrentPosition();
		engine.sendEvent(playing ? "playing" : "pause");
	}
	
	@Override
	public void onTracksChanged(Tracks tracks) {
		if (engine.player != player) return;
		boolean playable = NativeEngine.updateTrackDiagnostics(engine, tracks);
		engine.sendEvent("trackschange");
		// Video tracks that no decoder can play end the playback.
		if (!playable) {
			engine.sendErrorEvent(new PlaybackException("No playable video track", null, PlaybackException.ERROR_CODE_DECODING_FAILED), true);
			engine.release();
			engine.resetDisplayMode();
		}
	}
	
	@Override
	public void onVideoSizeChanged(VideoSize size) {
		if (engine.player != player) return;
		engine.updateVideoTransform();
		engine.sendEvent("resize");
	}
	
	@Override
	public void onRenderedFirstFrame() {
		if (engine.player != player) return;
		// The first-frame check stops waiting once a frame is out.
		engine.prepared = true;
		engine.firstFrameWaitStart = -1L;
		engine.sendEvent("loadeddata");
	}
	
	@Override
	public void onCues(CueGroup cueGroup) {
		if (engine.player != player) return;
		engine.subtitleView.setCues(cueGroup.cues);
	}
	
	@Override
	public void onPlayerError(PlaybackException error) {
		if (engine.player != player) return;
		int attempt = engine.eventCounter;
		if (attempt < DolbyVisionCodecs.retryDelaysMs.length) {
			engine.eventCounter = attempt + 1;
			long position = Math.max(0L, engine.lastPosition);
			player.prepare();
			engine.handler.postDelayed(new RestorePlaybackTask(this, player, position),
					DolbyVisionCodecs.retryDelaysMs[attempt]);
			engine.sendEvent("waiting");
			return;
		}
		engine.sendErrorEvent(error, false);
	}
}
