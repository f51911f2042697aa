/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package n;

/** A track's format: label, language, selection flags, codecs, MIME type, size and channels. */
public final class n_2 extends Format {
    public final String b;
    public final String d;
    public final int e;
    public final String k;
    public final String n_3;
    public final int u;
    public final int v;
    public final int C;

    public n_2(String label, String language, int selectionFlags, String codecs, String mimeType,
               int width, int height, int channels, float frameRate) {
        super(frameRate);
        this.b = label;
        this.d = language;
        this.e = selectionFlags;
        this.k = codecs;
        this.n_3 = mimeType;
        this.u = width;
        this.v = height;
        this.C = channels;
    }
}
