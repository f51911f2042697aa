package tv.dgk.player.android;

/** Whether the engine keeps its black background shown behind the video. */
public final class SurfaceState {
    public boolean showBackground;
}
