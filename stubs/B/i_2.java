/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package B;

/** One step run on the analytics handler, chosen by kind; kind 3 releases the collector. */
public final class i_2 implements Runnable {
    public final int kind;
    public final v.g_2 collector;

    public i_2(int kind, v.g_2 collector) {
        this.kind = kind;
        this.collector = collector;
    }

    @Override
    public void run() {
        if (kind == 3) collector.f.d();
    }
}
