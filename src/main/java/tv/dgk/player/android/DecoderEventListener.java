/*
 * Tracks decoder names for one player in the engine's audio and video DecoderInfo records. Errors
 * store a failing decoder's name as a pending name, the next decoder change compares the new name
 * with it to record a switch, and disabling a renderer clears it. Every callback returns at once
 * if the engine now holds another player.
 */
package tv.dgk.player.android;

import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.mediacodec.MediaCodecDecoderException;

/**
 * Handle event related to hardware(or software) media decoder error or change.
 */
public final class DecoderEventListener implements AnalyticsListener {
	public final NativeEngine engine;
	public final ExoPlayer player;
	
	public DecoderEventListener(NativeEngine engine, ExoPlayer player) {
		this.engine = engine;
		this.player = player;
	}
	
	@Override
	public void onAudioDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
		if (engine.player != player)
			return;
		DecoderInfo audio = engine.audioDiagnostics;
		audio.name = decoderName;
		// When a pending name exists and differs from the new one, the pair is kept as
		// previousName and changedName; a matching or absent pending name leaves the earlier pair
		// untouched.
		if (audio.pendingName != null && !decoderName.equals(audio.pendingName)) {
			audio.previousName = audio.pendingName;
			audio.changedName = decoderName;
		}
		// The pending name is cleared in every case so a later change is not compared with an old
		// failure.
		audio.pendingName = null;
		engine.sendEvent("decoderschange");
	}
	
	@Override
	public void onAudioCodecError(EventTime eventTime, Exception error) {
		if (engine.player != player)
			return;
		if (error instanceof MediaCodecDecoderException) {
			var decoderException = (MediaCodecDecoderException) error;
			// Only the first failing name is kept: a name already pending is not overwritten, and
			// an exception without codec info is ignored.
			if (decoderException.codecInfo != null && engine.audioDiagnostics.pendingName == null)
				engine.audioDiagnostics.pendingName = decoderException.codecInfo.name;
		}
	}
	
	@Override
	public void onAudioDisabled(EventTime eventTime, DecoderCounters decoderCounters) {
		if (engine.player != player)
			return;
		engine.audioDiagnostics.pendingName = null;
	}
	
	@Override
	public void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
		if (engine.player != player)
			return;
		DecoderInfo video = engine.videoDiagnostics;
		video.name = decoderName;
		if (video.pendingName != null && !decoderName.equals(video.pendingName)) {
			video.previousName = video.pendingName;
			video.changedName = decoderName;
		}
		video.pendingName = null;
		engine.sendEvent("decoderschange");
	}
	
	@Override
	public void onVideoCodecError(EventTime eventTime, Exception error) {
		if (engine.player != player)
			return;
		if (error instanceof MediaCodecDecoderException) {
			var decoderException = (MediaCodecDecoderException) error;
			// Same rule as the other error callback: the first name wins and missing codec info is
			// ignored.
			if (decoderException.codecInfo != null && engine.videoDiagnostics.pendingName == null)
				engine.videoDiagnostics.pendingName = decoderException.codecInfo.name;
		}
	}
	
	@Override
	public void onVideoDisabled(EventTime eventTime, DecoderCounters decoderCounters) {
		if (engine.player != player)
			return;
		engine.videoDiagnostics.pendingName = null;
	}
}
