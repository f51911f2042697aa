/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package L;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceView;

import java.util.concurrent.CopyOnWriteArrayList;

/** A surface view that hands its video surface to listeners. */
public class l_2 extends SurfaceView {
    public final CopyOnWriteArrayList<Object> a = new CopyOnWriteArrayList<>();

    public l_2(Context context) {
        super(context);
    }

    public Surface getVideoSurface() {
        return getHolder().getSurface();
    }
}
