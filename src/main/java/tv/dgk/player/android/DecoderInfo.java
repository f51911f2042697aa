package tv.dgk.player.android;

/** The decoder in use, a failed one waiting for its replacement, and the last switch seen. */
public final class DecoderInfo {
    public String name;
    public String previousName;
    public String changedName;
    public String pendingName;
}
