/*
 * Checks every 500 ms whether a selected video stream has been waiting too long for its first
 * frame, and fails playback if so. Each run first confirms that the engine still holds the same
 * player. The engine's pendingSeekTime field is shared between runs: it is set to -1 when no video
 * is needed, and set to the current time on the first run that detects a live frame.
 */
package tv.dgk.player.android;

import android.os.Bundle;
import android.os.SystemClock;

import java.util.regex.Pattern;

import n.F_2;
import n.V_2;
import n.W_2;

import org.json.JSONException;
import org.json.JSONObject;

import u.C_2;

public final class FirstFrameTimeoutCheck implements Runnable {
    public FirstFrameTimeoutCheck(NativeEngine engine, C_2 player) {
        this.engine = engine;
        this.player = player;
    }

    public final NativeEngine engine;
    public final C_2 player;

    @Override
    public final void run() {
        // Returning without reposting ends the 500 ms loop for a player that has been replaced.
        if (engine.player != player) {
            return;
        }
        W_2 tracks = player.u();
        boolean needsVideo = !engine.prepared && player.x() && tracks.a(2);
        boolean liveFrame = false;
        if (needsVideo) {
            player.O();
            boolean ready = player.b0.e == 3 && player.x();
            if (ready) {
                player.O();
            }
            // If the ready check fails or b0.n_3 is nonzero, scan the groups whose b.c is 2 for an
            // index with e set and d equal to 3.
            if (!ready || player.b0.n_3 != 0) {
                for (V_2 group : tracks.a) {
                    if (group.b.c != 2) continue;
                    for (int g = 0; g < group.a; g++) {
                        if (group.e[g] && group.d[g] == 3) {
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
            engine.pendingSeekTime = -1L;
        } else if ((liveFrame) && engine.pendingSeekTime < 0L) {
            engine.pendingSeekTime = now;
        }
        long pending = engine.pendingSeekTime;
        Pattern dolbyVision = DolbyVisionCodecs.dolbyVisionPattern;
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
            engine.sendErrorEvent(new F_2("No video frame within 8 s of a decoding attempt", null, 4005, SystemClock.elapsedRealtime()), true);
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
