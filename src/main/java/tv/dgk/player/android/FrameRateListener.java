/*
 * Finds a video frame rate for display refresh matching. It uses the format's declared rate when
 * above 10; otherwise it records presentation timestamps until engine.frameTimestamps is full,
 * estimates the rate from their spacing, and posts the result to the engine's handler as a
 * FrameRateApplyTask. engine.frameRate, engine.frameTimestamps and engine.frameIndex are shared state
 * kept on the engine.
 */
package tv.dgk.player.android;

import android.media.MediaFormat;
import android.os.Handler;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.video.VideoFrameMetadataListener;

import java.util.Arrays;

/// Monitor media timing info to estimate frame rate for display refresh rate change.
public final class FrameRateListener implements VideoFrameMetadataListener {
	public final NativeEngine engine;
	public final ExoPlayer player;
	
	public FrameRateListener(NativeEngine engine, ExoPlayer player) {
		this.engine = engine;
		this.player = player;
	}
	
	@Override
	public void onVideoFrameAboutToBeRendered(long presentationTimeUs, long releaseTimeNs, Format format, MediaFormat mediaFormat) {
		// A positive frameRate means a rate is already known, so further frames are ignored.
		if (engine.frameRate > 0.0f) return;
		Handler handler = engine.handler;
		if (format != null && format.frameRate != -1.0f && format.frameRate > 10.0f) {
			handler.post(
					new FrameRateApplyTask(engine, player, format.frameRate, FrameRateApplyTask.TYPE_FORMAT));
			engine.frameRate = format.frameRate;
			return;
		}
		
		if (engine.frameIndex < engine.frameTimestamps.length) {
			engine.frameTimestamps[engine.frameIndex++] = presentationTimeUs;
		}
		
		if (engine.frameIndex != engine.frameTimestamps.length) return;
		
		long[] deltas = new long[Math.max(0, engine.frameTimestamps.length - 1)];
		int deltaIndex = 0;
		for (int i = 1; i < engine.frameTimestamps.length; i++) {
			long delta = engine.frameTimestamps[i] - engine.frameTimestamps[i - 1];
			// Timestamps are in microseconds, so only gaps between 2 ms and 200 ms count, that is
			// between 500 and 5 frames per second; larger or smaller gaps are dropped.
			if (delta > 2000 && delta < 200000) deltas[deltaIndex++] = delta;
		}
		final float estimatedFrameRate;
		if (deltaIndex >= 10) {
			Arrays.sort(deltas, 0, deltaIndex);
			long medianDelta = deltas[deltaIndex / 2];
			long total = 0;
			int frameCount = 0;
			for (int i = 0; i < deltaIndex; i++) {
				long delta = deltas[i];
				// Only gaps within a tenth of the median are averaged, which drops outliers: with
				// a median of 41708 a gap must lie strictly between 37538 and 45878.
				if (Math.abs(delta - medianDelta) < medianDelta / 10) {
					total += delta;
					frameCount++;
				}
			}
			if (frameCount >= 10) {
				// For instance 20 gaps of 41708 µs give 20 * 1000000 / 834160, about 23.976 frames
				// per second.
				float measuredFrameRate = frameCount * 1000000.0f / total;
				float bestFrameRate = measuredFrameRate;
				float minimumError = 0.008f;
				// Snap to the closest common rate within 0.8 % relative error.
				for (int i = 0; i < 8; i++) {
					float rate = PlayerUtils.FRAME_RATES[i];
					float relativeError = Math.abs(measuredFrameRate - rate) / rate;
					// The table rate with the smallest relative error below 0.008 replaces the
					// measurement; if none is that close the measured value stays.
					if (relativeError < minimumError) {
						bestFrameRate = rate;
						minimumError = relativeError;
					}
				}
				estimatedFrameRate = bestFrameRate;
			} else {
				estimatedFrameRate = 0.0f;
			}
		} else {
			estimatedFrameRate = 0.0f;
		}
		// A failed estimate stores -1 and posts nothing.
		engine.frameRate = estimatedFrameRate > 0.0f ? estimatedFrameRate : -1;
		if (estimatedFrameRate > 0.0f) {
			handler.post(
					new FrameRateApplyTask(engine, player, estimatedFrameRate, FrameRateApplyTask.TYPE_ESTIMATE));
		}
	}
}
