/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package E;

/** The decoder in use, a failed one waiting for its replacement, and the last switch seen. */
public class DecoderInfo {
    public String name;
    public String previousName;
    public String changedName;
    public String pendingName;
}
