/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package E;

/** Makes media sources from a data source factory and an extractor factory. */
public final class q_2 {
    public final B.d_2 dataSourceFactory;
    public final M.l_2 extractorsFactory;
    public I.i_2 loadErrorPolicy;

    public q_2(B.d_2 dataSourceFactory, M.l_2 extractorsFactory) {
        this.dataSourceFactory = dataSourceFactory;
        this.extractorsFactory = extractorsFactory;
    }

    public q_2 f(I.i_2 policy) {
        this.loadErrorPolicy = policy;
        return this;
    }
}
