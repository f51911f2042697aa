/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package n;

/** A video size: width, height and pixel aspect ratio. */
public final class Z_2 {
    public static final Z_2 d = new Z_2(0, 0, 1f);

    public final int a;
    public final int b;
    public final float c;

    public Z_2(int width, int height, float pixelRatio) {
        this.a = width;
        this.b = height;
        this.c = pixelRatio;
    }
}
