/*
 * Converts a rectangle given in page units into web-view pixels, caches it on the engine, and
 * applies it as the video bounds unless a seek is pending.
 */
package tv.dgk.player.android;

/// Scales video bounds from page coordinates to the web view and applies them.
public final class VideoBoundsTask implements Runnable {
	public final MainActivity.Identity owner;
	public final double x;
	public final double y;
	public final double left;
	public final double top;
	public final double right;
	public final double bottom;
	
	public VideoBoundsTask(MainActivity.Identity owner, double x, double y, double left, double top, double right, double bottom) {
		this.owner = owner;
		this.x = x;
		this.y = y;
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
	
	@Override
	public void run() {
		int[] rect = new int[4];
		final MainActivity activity = owner.activity;
		// x and y act as the page's width and height, so each scale maps page units to pixels: a
		// 1920 px wide view and x of 960 turn left 100 into 200.
		final double scaleX = (double) activity.webView.getWidth() / x;
		final double scaleY = (double) activity.webView.getHeight() / y;
		final NativeEngine nativeEngine = activity.nativeEngine;
		rect[0] = (int) (left * scaleX);
		rect[1] = (int) (top * scaleY);
		rect[2] = (int) (right * scaleX);
		rect[3] = (int) (bottom * scaleY);
		// The rectangle is cached before the boundsLocked check, so bounds that arrive during a
		// seek are kept on the engine rather than lost.
		nativeEngine.requestedBounds = rect;
		if (nativeEngine.boundsLocked) return;
		nativeEngine.setViewBounds(rect[0], rect[1], rect[2], rect[3]);
	}
}
