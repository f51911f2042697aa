/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package u;

import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import H.TrackParameters;
import K.FrameListener;
import n.TrackOverride;
import n.V_2;
import n.W_2;
import n.Z_2;

/**
 * The player. It keeps its media items, position, play-when-ready, repeat mode, track parameters
 * and output surface, answers from them, and tells its listeners when they change: prepare makes
 * it ready and gives a first frame, play and pause change whether it is playing.
 */
public final class C_2 extends MediaPlayer {
    public static final long TIME_UNSET = -9223372036854775807L;

    public final Looper looper = Looper.myLooper();
    public final q.m_2<PlayerListener> l = new q.m_2<>();
    public final v.g_2 r = new v.g_2(new q.v_2(looper));
    public final f_2 x = new f_2();
    public final f_2 y = new f_2();
    public final q.v_2 i = new q.v_2(looper);
    public final I.d_2 t = new I.h_2();
    public final H_2 k = new H_2(looper);
    public final Object h;
    /** The video renderer, target of messages. */
    public final Object w = new Object();
    public final z_2 v = new z_2(this);
    public Z_2 Z = Z_2.d;
    public b0_2 b0 = new b0_2();
    public int C;
    public Surface M;
    public SurfaceHolder N;
    public L.l_2 O;
    public boolean P;
    public TextureView Q;

    public Surface surface;
    public int surfaceWidth;
    public int surfaceHeight;
    public List<Object> mediaSources = Collections.emptyList();
    public boolean playWhenReady;
    public long positionMs;
    /** Nothing is read from the media, so its duration stays unknown until set. */
    public long durationMs = TIME_UNSET;
    public FrameListener frameListener;
    public boolean firstFrameRendered;
    /** The media's track groups; nothing is parsed here, so they stay empty until set. */
    public W_2 tracks = new W_2(Collections.emptyList());

    public C_2(p_2 builder) {
        super(builder.e.get());
        this.h = trackSelector;
        ((I.h_2) t).addListener(r);
    }

    /** Checks that the player is used on the thread that built it. */
    public void O() {
        if (Looper.myLooper() != looper) throw new IllegalStateException("Player is accessed on the wrong thread");
    }

    /** Drops the views the output was taken from. */
    public void E() {
        if (Q != null && Q.getSurfaceTextureListener() == v) Q.setSurfaceTextureListener(null);
        Q = null;
        if (N != null) N.removeCallback(v);
        N = null;
        if (O != null) O.a.remove(v);
        O = null;
    }

    public void J(Surface videoSurface) {
        surface = videoSurface;
    }

    public void C(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    /** Clears the output. */
    public void j() {
        E();
        J(null);
        C(0, 0);
    }

    public e0_2 l(Object target) {
        return new e0_2(this, target);
    }

    void handleMessage(Object target, int type, Object payload) {
        // Type 7 to the video renderer sets its frame listener.
        if (target == w && type == 7) frameListener = (FrameListener) payload;
    }

    public ArrayList<Object> k(List<?> items) {
        return new ArrayList<>(items);
    }

    public void G(List<?> sources, int index, long startMs, boolean resetPosition) {
        mediaSources = new ArrayList<>(sources);
        positionMs = resetPosition || index < 0 || startMs == TIME_UNSET ? 0 : Math.max(0, startMs);
        firstFrameRendered = false;
    }

    /** Prepares the items: ready with items, ended without. */
    public void D() {
        if (b0.e != 1) return;
        boolean wasPlaying = isPlaying();
        b0 = b0.f(mediaSources.isEmpty() ? 4 : 3);
        final int state = b0.e;
        l.c(4, listener -> listener.onPlaybackStateChanged(state));
        queuePlayingChange(wasPlaying);
        l.b();
        if (state == 3 && !firstFrameRendered) {
            firstFrameRendered = true;
            l.e(26, PlayerListener::onRenderedFirstFrame);
            if (frameListener != null) frameListener.onFrame(positionMs * 1000, System.nanoTime(), null, null);
        }
    }

    public void H(boolean play) {
        boolean wasPlaying = isPlaying();
        playWhenReady = play;
        queuePlayingChange(wasPlaying);
        l.b();
    }

    private boolean isPlaying() {
        return playWhenReady && b0.e == 3;
    }

    private void queuePlayingChange(boolean wasPlaying) {
        final boolean playing = isPlaying();
        if (playing != wasPlaying) l.c(7, listener -> listener.onIsPlayingChanged(playing));
    }

    /** Sets the track parameters and selects the tracks they ask for. */
    public void I(TrackParameters parameters) {
        ((H.s_2) h).setParameters(parameters);
        List<V_2> groups = new ArrayList<>();
        for (V_2 group : tracks.a) {
            boolean[] selected = group.e.clone();
            TrackOverride override = parameters.overrides.get(group.b);
            boolean typeOverridden = false;
            for (TrackOverride any : parameters.overrides.values()) typeOverridden |= any.group.type == group.b.c;
            if (parameters.disabledTypes.contains(group.b.c) || typeOverridden) {
                java.util.Arrays.fill(selected, false);
                if (override != null && !parameters.disabledTypes.contains(group.b.c)) {
                    for (int index : override.tracks) if (index < selected.length) selected[index] = true;
                }
            }
            groups.add(new V_2(group.b, group.d, selected));
        }
        tracks = new W_2(groups);
        final W_2 changed = tracks;
        if (!groups.isEmpty()) l.e(2, listener -> listener.onTracksChanged(changed));
    }

    /** Updates the commands on offer; none are kept apart from the state here. */
    public void K() {}

    public W_2 u() {
        return tracks;
    }

    public boolean x() {
        return playWhenReady;
    }

    public long r() {
        return positionMs;
    }

    public long w() {
        return durationMs;
    }

    public boolean g() {
        return w() != TIME_UNSET;
    }

    public long m() {
        return positionMs;
    }

    @Override
    public void setPlayWhenReady(boolean play) {
        O();
        H(play);
    }

    @Override
    public boolean isReady() {
        return b0.e == 3;
    }

    @Override
    public long getCurrentPosition() {
        return r();
    }

    @Override
    public long getDuration() {
        return w();
    }

    @Override
    public void seekTo(long positionMs) {
        O();
        this.positionMs = Math.max(0, positionMs);
    }

    @Override
    public void play() {
        setPlayWhenReady(true);
    }

    @Override
    public W_2 getTrackInfo() {
        return u();
    }

    @Override
    public void prepareTrackSelection() {
        O();
    }

    @Override
    public void setTrackParameters(TrackParameters parameters) {
        O();
        I(parameters);
    }
}
