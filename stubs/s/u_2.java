/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package s;

import java.io.IOException;

/** An HTTP answer with an unexpected status; j is the status. */
public final class u_2 extends IOException {
    public final int j;

    public u_2(int status, String message) {
        super(message);
        this.j = status;
    }
}
