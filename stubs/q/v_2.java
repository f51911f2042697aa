/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package q;

import android.os.Handler;
import android.os.Looper;

/** A handler on a looper, with a pool-free message wrapper. */
public final class v_2 {
    public final Handler a;

    public v_2(Looper looper) {
        this.a = new Handler(looper);
    }

    public static u_2 b() {
        return new u_2();
    }

    public void c(Runnable runnable) {
        a.post(runnable);
    }

    public void e(int what) {
        a.sendEmptyMessage(what);
    }
}
