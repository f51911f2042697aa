/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package I;

/** Load error policy with the given minimum retry count. */
public final class i_2 {
    public final int minimumRetries;

    public i_2(int minimumRetries) {
        this.minimumRetries = minimumRetries;
    }
}
