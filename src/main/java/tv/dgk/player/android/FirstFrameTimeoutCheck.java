/*
 * Checks every 500 ms whether a selected video stream has been waiting too long for its first
 * frame, and fails playback if so. Each run first confirms that the engine still holds the same
 * player. The engine's firstFrameWaitStart field is shared between runs: it is set to -1 when no
 * video is needed, and set to the current time on the first run that detects a live frame.
 */
package tv.dgk.player.android;

import android.os.Bundle;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public final class FirstFrameTimeoutCheck implements Runnable {
    public FirstFrameTimeoutCheck(NativeEngine engine, ExoPlayer player) {
        this.engine = engine;
        this.player = player;
    }

    public final NativeEngine engine;
    public final ExoPlayer player;

    @Override
    public final void run() {
        // Returning without reposting ends the 500 ms loop for a player that has been replaced.
        if (engine.player != player) {
            return;
        }
        Tracks tracks = player.getCurrentTracks();
        boolean needsVideo = !engine.prepared && player.getPlayWhenReady() && tracks.isTypeSelected(C.TRACK_TYPE_VIDEO);
        boolean liveFrame = false;
        if (needsVideo) {
            // If the player is not playing, scan the video groups for a selected track whose
            // support is 3.
            if (!player.isPlaying()) {
                for (Tracks.Group group : tracks.getGroups()) {
                    if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
                    for (int g = 0; g < group.length; g++) {
                        if (group.isTrackSelected(g) && group.getTrackSupport(g) == C.FORMAT_EXCEEDS_CAPABILITIES) {
                            liveFrame = true;
                            break;
                        }
                    }
                    if (liveFrame) break;
                }
            } else {
                liveFrame = true;
            }
        }
        long now = SystemClock.elapsedRealtime();
        if (!needsVideo) {
            engine.firstFrameWaitStart = -1L;
        } else if (liveFrame && engine.firstFrameWaitStart < 0L) {
            engine.firstFrameWaitStart = now;
        }
        long pending = engine.firstFrameWaitStart;
        // For example, a time set at 10000 ms and a run at 18000 ms give a difference of 8000,
        // which meets the limit.
        boolean blackVideo = pending >= 0L && now - pending >= 8000L;
        // A video track has been decoding for 8 s without a rendered frame: fail playback.
        if (liveFrame && blackVideo) {
            for (int t = 0; t < engine.trackDiagnostics.length(); t++) {
                JSONObject track = engine.trackDiagnostics.optJSONObject(t);
                if (track != null && "video".equals(track.optString("type")) && track.optBoolean("selected")) {
                    try {
                        track.put("reason", "first-frame-timeout");
                    } catch (JSONException ignored) {
                    }
                }
            }
            Bundle extras = Bundle.EMPTY;
            engine.sendErrorEvent(new PlaybackException("No video frame within 8 s of a decoding attempt", null, PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED, extras), true);
            engine.release();
            engine.resetDisplayMode();
            return;
        }
        // The failure path returns before this point, so no further checks are posted after an
        // error.
        engine.sendEvent("timeupdate");
        engine.handler.postDelayed(this, 500L);
    }
}
