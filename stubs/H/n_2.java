/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package H;

/** The selector's spatializer hook: the spatializer, its handler and its listener. */
public final class n_2 {
    public Object b;
    public Object c;
    public Object d;
}
