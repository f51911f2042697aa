/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package H;

import android.content.Context;

/** The track selector: keeps the parameters the app sets. */
public final class s_2 implements TrackState {
    /** Lock for the parameters. */
    public final Object c = new Object();
    public n_2 h;
    public Object a;
    public Object b;
    private TrackParameters parameters = TrackParameters.DEFAULT;

    public s_2(Context context) {
        this.a = context;
    }

    @Override
    public TrackParameters getParameters() {
        synchronized (c) {
            return parameters;
        }
    }

    public k_2 c() {
        return new k_2(new j_2(getParameters()));
    }

    public void setParameters(TrackParameters parameters) {
        synchronized (c) {
            this.parameters = parameters;
        }
    }
}
