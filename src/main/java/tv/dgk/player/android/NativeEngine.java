/*
 * Drives video playback for a WebView page. load() releases any earlier player, builds a new one,
 * binds it to a SurfaceView or a TextureView, and posts a first-frame check. Two kinds of layout
 * share the stored view bounds and the crop/stretch flags: the SurfaceView path resizes views to a
 * fit rectangle, and the TextureView path fills the bounds and scales with a matrix. Player state,
 * track and decoder diagnostics are turned into JSON and passed to window.DGKNativeEvent. Display
 * modes are matched to frameRate once it is positive, and release() puts every view back into its
 * hidden state.
 */
package tv.dgk.player.android;

import android.app.Activity;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.ui.SubtitleView;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.UnmodifiableListIterator;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the native ExoPlayer pipeline: constructs the player, loads the source, selects
 * the video output surface, lays out the surface and subtitle views, applies crop/fill
 * state and emits DGKNativeEvent payloads back into the WebView.
 */
public final class NativeEngine {
    /**
     * Set by bindPlayerSurface and cleared by release; it selects which layout path setViewBounds
     * and updateVideoTransform take.
     */
    public boolean useSurfaceView;

    public final MainActivity activity;
    public final PlayerWebView bridge;
    public final FrameLayout container;

    public final TextureView textureView;
    public final SubtitleView subtitleView;
    public final View backgroundView;
    public SurfaceView surfaceView;
    /**
     * Page-space bounds of the video area, stored by setViewBounds; width and height start at 1
     * and are clamped to at least 1, so a zero size never reaches the layout params.
     */
    public int viewLeft = 0;
    public int viewTop = 0;
    public int viewWidth = 1;
    public int viewHeight = 1;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the engine; the first-frame check from load runs there.
     */
    public final Handler handler = new Handler();

    public ExoPlayer player;
    public boolean inPlaybackMode;
    /**
     * Echoed in every event so the page can match events to its load call; release keeps the old
     * value and the next load replaces it.
     */
    public String token = "";
    public FirstFrameTimeoutCheck pollTask;
    public boolean pollScheduled = false;
    public boolean durationKnown = false;
    public boolean cropToFill = false;
    public boolean stretchToFill = false;
    public boolean boundsLocked = false;
    public boolean useTextureView = false;
    public int[] requestedBounds = null;
    public int eventCounter = 0;
    /**
     * Reset to -1 by release, together with eventCounter going back to 0.
     */
    public long lastPosition = -1L;
    public final SurfaceState surfaceState = new SurfaceState();
    public boolean prepared;

    // Diagnostic capture.
    public JSONArray trackDiagnostics = new JSONArray();
    public final DecoderInfo videoDiagnostics = new DecoderInfo();
    public final DecoderInfo audioDiagnostics = new DecoderInfo();

    // Frame-rate matching state.
    public int originalModeId = 0;
    /**
     * Mode id last written to the window; 0 means no preference has been requested, and
     * resetDisplayMode writes 0 back.
     */
    public int preferredModeId = 0;
    /**
     * release restores this to -1.
     */
    public long firstFrameWaitStart = -1L;
    public float frameRate = 0.0F;
    public boolean frameMatched = false;
    /**
     * Holds 48 timestamps indexed by frameIndex; load resets frameIndex to 0 and frameRate to 0
     * before it attaches the frame listener.
     */
    public final long[] frameTimestamps = new long[48];
    public int frameIndex = 0;

    /**
     * Adds the texture, subtitle and background views to the container in that order, each at 1x1
     * until setViewBounds sizes it; a SurfaceView, when one is needed, is later inserted just
     * after the TextureView.
     */
    public NativeEngine(MainActivity activity, PlayerWebView bridge, FrameLayout container) {
        this.activity = activity;
        this.bridge = bridge;
        this.container = container;

        textureView = new TextureView(activity);
        // Alpha 0 hides the TextureView without taking it out of layout; bindPlayerSurface raises
        // it to 1 only on the TextureView path.
        textureView.setAlpha(0f);
        container.addView(textureView, new FrameLayout.LayoutParams(1, 1));

        textureView.addOnLayoutChangeListener(new LayoutChangeListener(this, LayoutChangeListener.MODE_TEXTURE_VIEW));
        container.addOnLayoutChangeListener(new LayoutChangeListener(this, LayoutChangeListener.MODE_CONTAINER));

        subtitleView = new SubtitleView(activity, null);
        subtitleView.setViewType(SubtitleView.VIEW_TYPE_CANVAS);
        // Starts GONE, and release sets it back to GONE after clearing its cues.
        subtitleView.setVisibility(View.GONE);
        subtitleView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        subtitleView.setFocusable(false);
        container.addView(subtitleView, new FrameLayout.LayoutParams(1, 1));

        backgroundView = new View(activity);
        // Opaque black; its visibility is decided in bindPlayerSurface and reset to INVISIBLE by
        // release.
        backgroundView.setBackgroundColor(0xFF000000);
        backgroundView.setVisibility(View.INVISIBLE);
        backgroundView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        container.addView(backgroundView, new FrameLayout.LayoutParams(1, 1));
    }

    /**
     * Rebuilds the video/audio track diagnostics. Returns false when there are video tracks
     * but none of them can be played.
     */
    public static boolean updateTrackDiagnostics(NativeEngine engine, Tracks tracks) {
        // Built fresh on each call but stored only when it is non-empty, so an update with no
        // audio or video tracks keeps the previous diagnostics.
        JSONArray diagnostics = new JSONArray();
        UnmodifiableListIterator<Tracks.Group> groups = tracks.getGroups().listIterator(0);
        boolean hasVideo = false;
        boolean hasPlayableVideo = false;
        int groupIndex = 0;
        while (groups.hasNext()) {
            Tracks.Group group = groups.next();
            int type = group.getType();
            boolean isVideo = type == C.TRACK_TYPE_VIDEO;
            // Every group advances the index, text groups included, so the "group:track" ids match
            // the indices that buildTrackList uses over the same group list.
            int nextGroupIndex = groupIndex + 1;
            if (isVideo || type == C.TRACK_TYPE_AUDIO) {
                hasVideo |= isVideo;
                // group.length bounds the loop and is used as the number of tracks in the group.
                for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                    Format format = group.getTrackFormat(trackIndex);
                    int support = group.getTrackSupport(trackIndex);
                    boolean selected = group.isTrackSelected(trackIndex);
                    boolean playable = support == C.FORMAT_HANDLED || support == C.FORMAT_EXCEEDS_CAPABILITIES;
                    if (isVideo) hasPlayableVideo |= playable;
                    // Reason order, for example: a Dolby Vision video track with support 1 gives
                    // the Dolby reason; an audio track with support 2 gives
                    // FORMAT_UNSUPPORTED_DRM; a playable but unselected track gives not-selected;
                    // a selected track with support 3 gives the above-level reason.
                    String reason = isVideo && isDolbyVisionDiagnosticFormat(format) && (support == C.FORMAT_UNSUPPORTED_TYPE || support == C.FORMAT_UNSUPPORTED_SUBTYPE)
                            ? "no-supported-dolby-decoder-or-base-layer"
                            : !playable ? formatSupportName(support)
                            : !selected ? "not-selected"
                            : support == C.FORMAT_EXCEEDS_CAPABILITIES ? "attempt-above-advertised-level"
                            : "selected";
                    // A JSON failure drops only the current track, and the loop goes on with the
                    // rest.
                    try {
                        JSONObject track = describeTrack(format, support, selected, reason);
                        track.put("id", groupIndex + ":" + trackIndex);
                        track.put("type", isVideo ? "video" : "audio");
                        diagnostics.put(track);
                    } catch (JSONException e) { /* dropped malformed diagnostic track */ }
                }
            }
            groupIndex = nextGroupIndex;
        }
        if (diagnostics.length() > 0) engine.trackDiagnostics = diagnostics;
        // True when there is no video group at all, as in an audio-only source; false only when
        // video tracks exist and none of them has support 3 or 4.
        return !hasVideo || hasPlayableVideo;
    }

    /**
     * Picks the lowest-refresh mode at the current resolution whose rate is a whole multiple
     * of `requestedHz` within 0.05%, or null when there is none.
     */
    public static Display.Mode findClosestDisplayMode(Display.Mode currentMode, Display.Mode[] supportedModes, float requestedHz) {
        // Width, height and refresh rate of each mode are copied into parallel arrays indexed the
        // same way as supportedModes.
        int[] width = new int[supportedModes.length];
        int[] height = new int[supportedModes.length];
        float[] rate = new float[supportedModes.length];
        for (int i = 0; i < supportedModes.length; i++) {
            width[i] = supportedModes[i].getPhysicalWidth();
            height[i] = supportedModes[i].getPhysicalHeight();
            rate[i] = supportedModes[i].getRefreshRate();
        }
        int currentWidth = currentMode.getPhysicalWidth();
        int currentHeight = currentMode.getPhysicalHeight();
        // 24 Hz content may use 23.x Hz modes; everything else needs at least 47 Hz.
        float minimumRate = requestedHz > 23.5f && requestedHz < 24.5f ? 23f : 47f;
        int best = -1;
        // A requested rate of 10 Hz or less, or NaN, skips the search, so the method returns null.
        if (requestedHz > 10f) {
            for (int i = 0; i < supportedModes.length; i++) {
                if (width[i] != currentWidth || height[i] != currentHeight || rate[i] < minimumRate) continue;
                // Example at 29.97 fps: a 60 Hz mode gives cadence round(2.002)=2 and 59.94
                // against 60 differs by 0.06, above the 0.03 tolerance, so it is rejected; a 59.94
                // Hz mode passes with difference 0.
                int cadence = Math.round(rate[i] / requestedHz);
                // Cadence rounds to 0 when the mode rate is under half the requested rate.
                if (cadence < 1) continue;
                if (Math.abs(rate[i] - cadence * requestedHz) > rate[i] * 0.0005f) continue;
                // Among the modes that pass, the lowest rate wins; on a tie the earlier array
                // entry is kept.
                if (best < 0 || rate[i] < rate[best]) best = i;
            }
        }
        return best < 0 ? null : supportedModes[best];
    }

    /**
     * Maps the name and the two fallback values to JSON, using JSON null for each one that is
     * absent.
     */
    public static JSONObject formatDiagnostics(DecoderInfo info) throws JSONException {
        JSONObject out = new JSONObject();
        out.put("name", info.name != null ? info.name : JSONObject.NULL);
        // JSON null when there is no name; otherwise true exactly when a fallback-from value is
        // present.
        out.put("initializationFallback", info.name != null ? Boolean.valueOf(info.previousName != null) : JSONObject.NULL);
        out.put("fallbackFrom", info.previousName != null ? info.previousName : JSONObject.NULL);
        out.put("fallbackTo", info.changedName != null ? info.changedName : JSONObject.NULL);
        return out;
    }

    public static JSONObject describeTrack(Format format, int support,
            boolean selected, String decision) throws JSONException {
        JSONObject track = new JSONObject();
        String mime = format.sampleMimeType;
        // The MIME type is sent only when it has the type/subtype shape built from the listed
        // characters; anything else becomes JSON null.
        track.put("sampleMimeType", mime != null && mime.matches("[A-Za-z0-9.+_-]+/[A-Za-z0-9.+_-]+")
                ? mime : JSONObject.NULL);
        String codecs = format.codecs;
        // Codecs strings over 160 characters, or with characters outside letters, digits, dot,
        // comma, space, underscore and hyphen, become JSON null.
        track.put("codecs", codecs != null && codecs.length() <= 160
                && codecs.matches("[A-Za-z0-9., _-]+") ? codecs : JSONObject.NULL);
        track.put("width", format.width);
        track.put("height", format.height);
        track.put("channels", format.channelCount);
        track.put("dolbyVision", isDolbyVisionDiagnosticFormat(format));
        // The profile comes from group 1 of the first match, and the same codecs text that was
        // checked above is searched; no match gives -1, which is written as JSON null.
        Matcher matcher = DolbyVisionCodecs.dolbyVisionPattern.matcher(codecs == null ? "" : codecs);
        int profile = matcher.find() ? Integer.parseInt(matcher.group(1)) : -1;
        track.put("dolbyVisionProfile", profile >= 0 ? Integer.valueOf(profile) : JSONObject.NULL);
        track.put("rendererSupport", formatSupportName(support));
        track.put("selected", selected);
        track.put("reason", decision);
        return track;
    }

    public static boolean isDolbyVisionDiagnosticFormat(Format format) {
        // True for the Dolby Vision MIME type, or for any format whose codecs string matches the
        // profile pattern; a null codecs string is searched as an empty string.
        if (!"video/dolby-vision".equals(format.sampleMimeType)) {
            String codecs = format.codecs;
            Matcher matcher = DolbyVisionCodecs.dolbyVisionPattern.matcher(codecs == null ? "" : codecs);
            if ((matcher.find() ? Integer.parseInt(matcher.group(1)) : -1) < 0) {
                return false;
            }
        }
        return true;
    }

    public static void setViewLayout(View target, int left, int top, int w, int h) {
        // Calling setLayoutParams asks for a new layout, so equal FrameLayout params return early;
        // params of any other type are always replaced.
        ViewGroup.LayoutParams layoutParams = target.getLayoutParams();
        if (layoutParams instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) layoutParams;
            if (lp.width == w && lp.height == h && lp.leftMargin == left && lp.topMargin == top) return;
        }
        // With default gravity, the margins place the view from the container's top-left corner.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
        lp.leftMargin = left; lp.topMargin = top; target.setLayoutParams(lp);
    }

    public static String formatSupportName(int support) {
        // Codes 0 to 4 map to the renderer capability names; any other value gives UNKNOWN.
        switch (support) {
            case C.FORMAT_HANDLED:
                return "FORMAT_HANDLED";
            case C.FORMAT_EXCEEDS_CAPABILITIES:
                return "FORMAT_EXCEEDS_CAPABILITIES";
            case C.FORMAT_UNSUPPORTED_DRM:
                return "FORMAT_UNSUPPORTED_DRM";
            case C.FORMAT_UNSUPPORTED_SUBTYPE:
                return "FORMAT_UNSUPPORTED_SUBTYPE";
            case C.FORMAT_UNSUPPORTED_TYPE:
                return "FORMAT_UNSUPPORTED_TYPE";
            default:
                return "UNKNOWN";
        }
    }

    public final void applyDisplayMode() {
        // No-op until a positive frame rate has been measured.
        if (frameRate <= 0) return;
        // Any display or window failure is swallowed, and the mode stays as it was.
        try {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Display.Mode currentMode = display.getMode();

            if (originalModeId == 0) {
                originalModeId = currentMode.getModeId();
            }

            Display.Mode bestMode = findClosestDisplayMode(currentMode, display.getSupportedModes(), frameRate);

            // Skips a write when the best mode is already requested, or when it equals the current
            // mode and nothing has been requested yet; with a preference in place, a best mode
            // equal to the current one is still written to replace that preference.
            if (bestMode != null && bestMode.getModeId() != preferredModeId
                    && (bestMode.getModeId() != currentMode.getModeId() || preferredModeId != 0)) {
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                lp.preferredDisplayModeId = bestMode.getModeId();
                activity.getWindow().setAttributes(lp);
                preferredModeId = bestMode.getModeId();
            }
        } catch (Exception ignored) {}
    }

    public final void resetDisplayMode() {
        // Acts only when a preference was set; a preferredDisplayModeId of 0 tells the window
        // there is no preference.
        if (preferredModeId != 0) {
            preferredModeId = 0;
            try {
                WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
                attrs.preferredDisplayModeId = 0;
                activity.getWindow().setAttributes(attrs);
            } catch (Exception ignored) {}
        }
    }

    public final void setViewBounds(int left, int top, int width, int height) {
        // Example: setViewBounds(10, 20, 0, 0) stores left 10, top 20, width 1, height 1.
        int[] bounds = {left, top, Math.max(1, width), Math.max(1, height)};
        viewLeft = bounds[0]; viewTop = bounds[1]; viewWidth = bounds[2]; viewHeight = bounds[3];

        setViewLayout(backgroundView, viewLeft, viewTop, viewWidth, viewHeight);

        // The SurfaceView path sizes the surface and subtitles to the fit rectangle; the
        // TextureView path uses the full bounds and then fixes the picture with
        // updateVideoTransform.
        if (useSurfaceView) {
            updateSurfaceLayout();
        } else {
            // Inside this branch useSurfaceView is false, so the TextureView gets the full bounds
            // unless useTextureView is set with neither crop nor stretch; in that case
            // updateVideoTransform sizes it to the video instead.
            if (!useTextureView || useSurfaceView || cropToFill || stretchToFill) {
                setViewLayout(textureView, viewLeft, viewTop, viewWidth, viewHeight);
            }
            setViewLayout(subtitleView, viewLeft, viewTop, viewWidth, viewHeight);
            updateVideoTransform();
        }
    }

    /**
     * Binds the player output to the SurfaceView or the TextureView, creating the
     * SurfaceView on first use, and updates view visibility and layout accordingly.
     */
    public final void bindPlayerSurface(ExoPlayer player, boolean useSurface) {
        // The black background is shown when durationKnown is true or surfaceState.showBackground
        // is set.
        boolean backgroundVisible = this.durationKnown || this.surfaceState.showBackground;
        backgroundView.setVisibility(backgroundVisible ? View.VISIBLE : View.INVISIBLE);
        this.useSurfaceView = useSurface;

        TextureView textureView = this.textureView;

        if (useSurface) {
            // The SurfaceView is created only once and reused across loads, because release only
            // hides it; it is inserted directly above the TextureView and starts invisible at 1x1.
            if (this.surfaceView == null) {
                SurfaceView surface = new SurfaceView(activity);
                surface.setFocusable(false);
                surface.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                surface.setVisibility(View.INVISIBLE);
                this.surfaceView = surface;
                container.addView(surface, container.indexOfChild(textureView) + 1, new FrameLayout.LayoutParams(1, 1));
            }
            // The surface is sized to the fit rectangle before it is made visible.
            updateSurfaceLayout();
            surfaceView.setVisibility(View.VISIBLE);

            // Attach the SurfaceView as the player's video output.
            SurfaceView surface = this.surfaceView;
            // The holder callback is registered before the validity check, so a surface created
            // later still reaches the player; until then null and 0x0 are passed.
            player.setVideoSurfaceView(surface);
            // The TextureView stays in layout but is transparent while the SurfaceView carries the
            // video.
            textureView.setAlpha(0f);
        } else {

            // Attach the TextureView as the player's video output.
            // The player's texture listener replaces any listener already set. isAvailable is
            // false until the TextureView has created its SurfaceTexture; until then null and 0x0
            // are passed and the texture listener picks up later changes.
            player.setVideoTextureView(textureView);
            if (surfaceView != null) surfaceView.setVisibility(View.INVISIBLE);
            // Re-applies the stored bounds so the TextureView layout and matrix follow the new
            // output.
            textureView.setAlpha(1f); setViewBounds(viewLeft, viewTop, viewWidth, viewHeight);
        }
    }

    public final void addRendererError(PlaybackException error) throws JSONException {
        // Only ExoPlaybackException errors that carry a format add an entry; the entry is appended
        // to the current diagnostics rather than replacing them.
        if (!(error instanceof ExoPlaybackException)) return;
        ExoPlaybackException renderer = (ExoPlaybackException) error;
        if (renderer.rendererFormat == null) return;
        JSONObject track = describeTrack(renderer.rendererFormat, renderer.rendererFormatSupport, true, "renderer-error");
        // The track type is derived from the MIME type, and anything other than 1 or 2 is reported
        // as unknown.
        int trackType = MimeTypes.getTrackType(renderer.rendererFormat.sampleMimeType);
        track.put("type", trackType == C.TRACK_TYPE_VIDEO ? "video" : trackType == C.TRACK_TYPE_AUDIO ? "audio" : "unknown");
        trackDiagnostics.put(track);
    }

    public final JSONObject buildDecoderDiagnostics() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("video", formatDiagnostics(videoDiagnostics));
        json.put("audio", formatDiagnostics(audioDiagnostics));
        // Reports which view the player is bound to, taken from useSurfaceView.
        json.put("surface", useSurfaceView ? "SurfaceView" : "TextureView");
        return json;
    }

    public final void sendEvent(String type) {
        // No-op without a player, so nothing is sent after release until the next load.
        if (player == null) return;
        // Any failure while building or sending drops the event without a message.
        try {
            JSONObject event = new JSONObject();
            VideoSize vs = player.getVideoSize();
            event.put("token", token); event.put("event", type);
            // Millisecond values are divided by 1000.0 so the page receives seconds; for example
            // 90500 becomes 90.5.
            event.put("position", player.getCurrentPosition() / 1000.0);
            long dur = player.getDuration();
            // Duration is 0 unless the load said the duration is known and the value is positive.
            event.put("duration", durationKnown && dur > 0 ? dur / 1000.0 : 0.0);
            event.put("seekable", player.isCurrentMediaItemSeekable());
            event.put("buffered", player.getBufferedPosition() / 1000.0);
            event.put("width", vs.width); event.put("height", vs.height);
            event.put("paused", !player.getPlayWhenReady());
            event.put("fps", frameRate > 0 ? frameRate : 0.0);
            // Falls back to 0 when the refresh rate cannot be read.
            double displayHz = 0.0; try { displayHz = activity.getWindowManager().getDefaultDisplay().getRefreshRate(); } catch (Exception serviceUnavailable) { }
            event.put("displayHz", displayHz); event.put("frameMatch", frameMatched);
            // Only these two events carry track lists; trackschange also gets decoder diagnostics
            // below, so it is the one event that carries both.
            if (type.equals("trackschange") || type.equals("loadedmetadata")) {
                event.put("trackDiagnostics", trackDiagnostics);
                event.put("audioTracks", buildTrackList(C.TRACK_TYPE_AUDIO));
                event.put("textTracks", buildTrackList(C.TRACK_TYPE_TEXT));
            }
            if (type.equals("decoderschange") || type.equals("trackschange"))
                event.put("decoderDiagnostics", buildDecoderDiagnostics());
            // The JSON text is embedded as an object literal, and the call runs only when the page
            // has defined window.DGKNativeEvent.
            bridge.evaluateJavascript("window.DGKNativeEvent&&window.DGKNativeEvent(" + event.toString() + ");", null);
        } catch (Exception e) {
        }
    }

    /**
     * Unlike sendEvent, this does not check for a player, so the error can still be reported
     * without one.
     */
    public final void sendErrorEvent(PlaybackException error, boolean videoUnsupported) {
        try {
            JSONObject event = new JSONObject();
            event.put("token", token);
            event.put("event", "error");
            event.put("what", error.errorCode);
            event.put("detail", error.getErrorCodeName());
            event.put("videoUnsupported", videoUnsupported);
            JSONArray causes = new JSONArray();
            Throwable cause = error;
            // Walks the cause chain, including the error itself, to at most 5 entries; when
            // several causes are InvalidResponseCodeException, the deepest one's httpStatus is the
            // one kept.
            while (cause != null && causes.length() < 5) {
                if (cause instanceof HttpDataSource.InvalidResponseCodeException) event.put("httpStatus", ((HttpDataSource.InvalidResponseCodeException) cause).responseCode);
                JSONObject safe = new JSONObject();
                safe.put("class", cause.getClass().getName());
                safe.put("message", PlayerUtils.redactMessage(cause));
                causes.put(safe);
                cause = cause.getCause();
            }
            event.put("causes", causes);
            // Runs before trackDiagnostics is written, so the failing track is included in this
            // event.
            addRendererError(error);
            event.put("trackDiagnostics", trackDiagnostics);
            event.put("decoderDiagnostics", buildDecoderDiagnostics());
            bridge.evaluateJavascript("window.DGKNativeEvent&&window.DGKNativeEvent(" + event + ");", null);
        } catch (Exception e) {
        }
    }

    /**
     * Fits, crops or stretches the TextureView content to the current video size.
     */
    public final void updateVideoTransform() {
        // SurfaceView output is sized by layout alone, and no matrix is used.
        if (useSurfaceView) {
            updateSurfaceLayout();
            return;
        }
        if (useTextureView) {
            // Texture-sized mode: with a known video size the view itself is shrunk to the fit
            // rectangle and the matrix is cleared; otherwise, or when crop or stretch is set, it
            // falls back to the full bounds below.
            if (useTextureView && !useSurfaceView && !stretchToFill && !cropToFill && player != null) {
                VideoSize sz = player.getVideoSize();
                if (sz.width > 0 && sz.height > 0) {
                    int[] b = PlayerUtils.computeFitRect(viewLeft, viewTop, viewWidth, viewHeight, sz.width, sz.height, sz.pixelWidthHeightRatio, false);
                    setViewLayout(textureView, b[0], b[1], b[2], b[3]);
                    textureView.setTransform(new Matrix());
                    return;
                }
            }
            setViewLayout(textureView, viewLeft, viewTop, viewWidth, viewHeight);
        }

        // The identity matrix lets the texture fill the whole view and ignore the aspect ratio.
        if (stretchToFill) {
            textureView.setTransform(new Matrix());
            return;
        }
        ExoPlayer current = player;
        if (current == null) return;
        VideoSize vs = current.getVideoSize();
        float viewW = textureView.getWidth();
        float viewH = textureView.getHeight();
        // With an unknown video or view size the previous matrix stays in place.
        if (vs.width <= 0 || vs.height <= 0 || viewW <= 0 || viewH <= 0) return;

        // The pixel aspect ratio defaults to 1 when it is missing, non-positive or NaN.
        float par = vs.pixelWidthHeightRatio > 0 && !Float.isNaN(vs.pixelWidthHeightRatio) ? vs.pixelWidthHeightRatio : 1.0f;
        float videoAspect = vs.width * par / vs.height;
        float viewAspect = viewW / viewH;

        float sx, sy;
        // The texture already fills the view, so scaling by view/video aspect restores the shape.
        // Example: a 1920x1080 view and 1440x1080 video (aspect 1.333): fit gives sx=0.75, sy=1, a
        // pillarbox 1440 wide; crop gives sx=1, sy=1.333, cutting off the top and bottom.
        if (cropToFill) {
            if (viewAspect > videoAspect) {
                sx = 1.0f; sy = viewW / videoAspect / viewH;
            } else {
                sx = viewH * videoAspect / viewW; sy = 1.0f;
            }
        } else {
            if (viewAspect > videoAspect) {
                sx = viewH * videoAspect / viewW; sy = 1.0f;
            } else {
                sx = 1.0f; sy = viewW / videoAspect / viewH;
            }
        }

        Matrix m = new Matrix();
        // Scaling about the view centre keeps the picture centred.
        m.setScale(sx, sy, viewW / 2.0f, viewH / 2.0f);
        textureView.setTransform(m);
    }

    public final void updateSurfaceLayout() {
        // No-op until a SurfaceView has been created.
        if (surfaceView == null) return;
        ExoPlayer current = player;
        VideoSize vs;
        if (current == null) {
            // Without a player the fit is computed from the VideoSize.UNKNOWN constant.
            vs = VideoSize.UNKNOWN;
        } else {
            vs = current.getVideoSize();
        }

        // Only stretchToFill reaches this computation; cropToFill plays no part on the SurfaceView
        // path.
        int[] fit = PlayerUtils.computeFitRect(
                viewLeft, viewTop, viewWidth, viewHeight,
                vs.width, vs.height, vs.pixelWidthHeightRatio, stretchToFill
        );

        setViewLayout(surfaceView, fit[0], fit[1], fit[2], fit[3]);
        // Subtitles get the same rectangle as the picture, so captions sit over the video.
        setViewLayout(subtitleView, fit[0], fit[1], fit[2], fit[3]);
    }

    /**
     * Releases any previous player, builds a new ExoPlayer for `url` and starts playback.
     *
     * @param url           source URL
     * @param token         opaque token echoed back in every event
     * @param durationKnown whether the duration is reported to the page
     * @param startTime     start position in milliseconds, used when looping
     * @param isBootStream  true to loop the source
     */
    public final void load(String url, String token, boolean durationKnown, long startTime, boolean isBootStream) {
        // Called first so that only one player exists at a time and the views start hidden.
        release();
        this.token = token;
        this.durationKnown = durationKnown;
        this.inPlaybackMode = isBootStream;
        this.trackDiagnostics = new JSONArray();
        videoDiagnostics.name = null;
        videoDiagnostics.previousName = null;
        videoDiagnostics.changedName = null;
        videoDiagnostics.pendingName = null;
        audioDiagnostics.name = null;
        audioDiagnostics.previousName = null;
        audioDiagnostics.changedName = null;
        audioDiagnostics.pendingName = null;

        // Fire TV devices render VOD through a SurfaceView; live streams there keep the
        // TextureView but size it to the video.
        boolean fireTv = this.activity.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // On devices other than those detected here, both flags stay false, so the TextureView is
        // filled to the bounds and scaled by its matrix.
        boolean surface = durationKnown && (fireTv || "Amazon".equalsIgnoreCase(manufacturer) && model != null && model.startsWith("AFT"));
        useTextureView = !durationKnown && (fireTv || "Amazon".equalsIgnoreCase(manufacturer) && model != null && model.startsWith("AFT"));

        DefaultHttpDataSource.Factory config = new DefaultHttpDataSource.Factory();
        config.setUserAgent("DGK-TV Android");
        config.setConnectTimeoutMs(12000);
        config.setReadTimeoutMs(25000);
        config.setAllowCrossProtocolRedirects(true);

        DefaultMediaSourceFactory sourceFactory = new DefaultMediaSourceFactory(new DefaultDataSource.Factory(activity, config), new DefaultExtractorsFactory());
        sourceFactory.setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(0));
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(activity);
        ExoPlayer.Builder builder = new ExoPlayer.Builder(activity);
        builder.setMediaSourceFactory(sourceFactory);
        builder.setTrackSelector(trackSelector);
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(activity);
        renderersFactory.setEnableDecoderFallback(true);
        renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
        builder.setRenderersFactory(renderersFactory);

        ExoPlayer exoPlayer = builder.build();
        // Assigned before bindPlayerSurface, because updateSurfaceLayout reads player for the
        // video size.
        player = exoPlayer;

        bindPlayerSurface(exoPlayer, surface);
        DecoderEventListener decoderListener = new DecoderEventListener(this, exoPlayer);
        exoPlayer.addAnalyticsListener(decoderListener);
        TrackSelectionParameters parameters = exoPlayer.getTrackSelectionParameters();
        TrackSelectionParameters.Builder trackSetup = parameters.buildUpon();
        // Text tracks are the type that buildTrackList reports as textTracks.
        trackSetup.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
        exoPlayer.setTrackSelectionParameters(trackSetup.build());

        PlaybackHolder playbackListener = new PlaybackHolder(this, exoPlayer, fireTv, durationKnown);
        exoPlayer.addListener(playbackListener);

        // Cleared before the frame listener is attached, so measurement starts fresh for this
        // source.
        frameIndex = 0;
        frameRate = 0.0f;

        FrameRateListener frameListener = new FrameRateListener(this, exoPlayer);
        exoPlayer.setVideoFrameMetadataListener(frameListener);

        MediaItem mediaItem = MediaItem.fromUri(url);
        // startTime is used only on this looping path; the other path passes index -1 and
        // Long.MIN_VALUE + 1 instead.
        if (isBootStream) {
            // Loop the source and start at the requested position.
            exoPlayer.setRepeatMode(Player.REPEAT_MODE_ONE);
            List<MediaItem> sources = ImmutableList.of(mediaItem);
            exoPlayer.setMediaItems(sources, 0, startTime);
        } else {
            List<MediaItem> sources = ImmutableList.of(mediaItem);
            exoPlayer.setMediaItems(sources, true);
        }

        exoPlayer.prepare();
        exoPlayer.setPlayWhenReady(true);
        // Sent after player is set, since sendEvent does nothing without one.
        sendEvent("loadstart");

        pollTask = new FirstFrameTimeoutCheck(this, exoPlayer);
        // The check is kept in pollTask so that release can remove it from the handler.
        handler.post(pollTask);
    }

    public final void release() {
        // Clears per-source counters and cancels the pending first-frame check before the player
        // is torn down.
        eventCounter = 0; lastPosition = -1L;
        FirstFrameTimeoutCheck t = pollTask;
        if (t != null) handler.removeCallbacks(t);
        pollTask = null; pollScheduled = false;
        prepared = false; firstFrameWaitStart = -1L;
        ExoPlayer oldPlayer = player;
        // Nulling the field first makes later sendEvent and buildTrackList calls no-ops.
        player = null;
        if (oldPlayer != null) {
            // The output is detached only when the player's holder or texture view is still the
            // one this engine owns.
            if (useSurfaceView) {
                SurfaceView currentSurface = surfaceView;
                oldPlayer.clearVideoSurfaceView(currentSurface);
            } else {
                TextureView currentTexture = this.textureView;
                oldPlayer.clearVideoTextureView(currentTexture);
            }

            // Releases the Surface created around the SurfaceTexture in bindPlayerSurface.
            oldPlayer.release();
        }
        // Runs whether or not a player existed: the views are hidden, subtitles cleared and the
        // TextureView made transparent.
        useSurfaceView = false; SurfaceView currentSurface = surfaceView; if (currentSurface != null) currentSurface.setVisibility(View.INVISIBLE);
        textureView.setAlpha(0f); subtitleView.setCues(Collections.emptyList());
        subtitleView.setVisibility(View.GONE);
        backgroundView.setVisibility(View.INVISIBLE);
    }

    public final JSONArray buildTrackList(int trackType) {
        JSONArray out = new JSONArray();
        ExoPlayer current = player;
        // Returns an empty array when there is no player.
        if (current == null) return out;
        List<Tracks.Group> groups = current.getCurrentTracks().getGroups();
        for (int gi = 0; gi < groups.size(); gi++) {
            Tracks.Group group = groups.get(gi);
            if (group.getType() != trackType) continue;
            for (int ti = 0; ti < group.length; ti++) {
                Format fmt = group.getTrackFormat(ti);
                try {
                    JSONObject entry = new JSONObject();
                    // The "group:track" ids use the same numbering as updateTrackDiagnostics,
                    // because gi counts every group.
                    entry.put("id", gi + ":" + ti);
                    entry.put("language", fmt.language != null ? fmt.language : "");
                    entry.put("label", fmt.label != null ? fmt.label : "");
                    entry.put("codec", fmt.sampleMimeType != null ? fmt.sampleMimeType : "");
                    entry.put("selected", group.isTrackSelected(ti));
                    // Bit 0 of fmt.selectionFlags sets the default flag.
                    entry.put("default", (fmt.selectionFlags & 1) != 0);
                    // The second argument is true only for audio lists.
                    entry.put("supported", group.isTrackSupported(ti, trackType == C.TRACK_TYPE_AUDIO));
                    // True when the track's support value is 3, the over-capability case.
                    entry.put("exceeds", group.getTrackSupport(ti) == C.FORMAT_EXCEEDS_CAPABILITIES);
                    out.put(entry);
                } catch (Exception e) { /* skip one malformed track, keep the rest */ }
            }
        }
        return out;
    }

}
