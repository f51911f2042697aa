/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package n;

public final class V_2 extends TrackInfo {
    public final int a;
    public final TrackGroup b;
    public final int[] d;
    public final boolean[] e;

    public V_2(TrackGroup group, int[] support, boolean[] selected) {
        super(group, support, selected);
        this.a = length;
        this.b = group;
        this.d = support;
        this.e = selected;
    }

    public boolean a(int index, boolean allowExceeding) {
        return isSupported(index, allowExceeding);
    }
}
