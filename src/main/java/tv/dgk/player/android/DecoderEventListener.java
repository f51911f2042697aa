/*
 * Tracks decoder names for one player in the engine's audio and video DecoderInfo records. Errors
 * store a failing decoder's name as a pending name, the next decoder change compares the new name
 * with it to record a switch, and disabling a renderer clears it. Every callback returns at once
 * if the engine now holds another player.
 */
package tv.dgk.player.android;

import E.DecoderInfo;
import B.DecoderException;
import u.MediaPlayer;
import v.DecoderListener;

/**
 * Handle event related to hardware(or software) media decoder error or change.
 */
public final class DecoderEventListener implements DecoderListener {
	public final NativeEngine engine;
	public final MediaPlayer player;
	
	public DecoderEventListener(NativeEngine engine, MediaPlayer player) {
		this.engine = engine;
		this.player = player;
	}
	
	@Override
	public void onAudioDecoderChanged(String decoderName) {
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
	public void onAudioDecoderError(Exception error) {
		if (engine.player != player)
			return;
		if (error instanceof DecoderException) {
			var decoderException = (DecoderException) error;
			// Only the first failing name is kept: a name already pending is not overwritten, and
			// an exception without detail is ignored.
			if (decoderException.detail != null && engine.audioDiagnostics.pendingName == null)
				engine.audioDiagnostics.pendingName = decoderException.detail.decoderName;
		}
	}
	
	@Override
	public void onAudioDisabled() {
		if (engine.player != player)
			return;
		engine.audioDiagnostics.pendingName = null;
	}
	
	@Override
	public void onVideoDecoderChanged(String decoderName) {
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
	public void onVideoDecoderError(Exception error) {
		if (engine.player != player)
			return;
		if (error instanceof DecoderException) {
			var decoderException = (DecoderException) error;
			// Same rule as the other error callback: the first name wins and a missing detail is
			// ignored.
			if (decoderException.detail != null && engine.videoDiagnostics.pendingName == null)
				engine.videoDiagnostics.pendingName = decoderException.detail.decoderName;
		}
	}
	
	@Override
	public void onVideoDisabled() {
		if (engine.player != player)
			return;
		engine.videoDiagnostics.pendingName = null;
	}
}
