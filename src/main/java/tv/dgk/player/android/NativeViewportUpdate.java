/*
 * A Runnable that carries one {x, y, width, height} rectangle to the native engine of the activity
 * reached through owner. When run, it stores the rectangle on the engine and applies it only while
 * bounds are unlocked.
 */
package tv.dgk.player.android;

public final class NativeViewportUpdate implements Runnable {

    public final MainActivity.Identity owner;
    public final int x, y, width, height;

    public NativeViewportUpdate(MainActivity.Identity owner, int x, int y, int width, int height) {
        this.owner = owner;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @Override
    public final void run() {
        // The engine is looked up when the task runs, not when it is built, so the rectangle goes
        // to whatever engine the activity holds at that moment.
        NativeEngine nativeEngine = this.owner.activity.nativeEngine;
        // The bounds are always cached, but only applied when not locked
        nativeEngine.requestedBounds = new int[]{x, y, width, height};
        if (nativeEngine.boundsLocked) {
            return;
        }
        nativeEngine.setViewBounds(x, y, width, height);
    }
}
