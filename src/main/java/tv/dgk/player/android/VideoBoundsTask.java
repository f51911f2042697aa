/*
 * Converts a rectangle given in page units into web-view pixels, caches it on the engine, and
 * applies it as the video bounds unless the bounds are locked.
 */
package tv.dgk.player.android;

/// Scales video bounds from page coordinates to the web view and applies them.
public final class VideoBoundsTask implements Runnable {
	public final MainActivity.Identity owner;
	public final double pageWidth;
	public final double pageHeight;
	public final double left;
	public final double top;
	public final double width;
	public final double height;
	
	public VideoBoundsTask(MainActivity.Identity owner, double pageWidth, double pageHeight, double left, double top, double width, double height) {
		this.owner = owner;
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}
	
	@Override
	public void run() {
		int[] rect = new int[4];
		final MainActivity activity = owner.activity;
		// Each scale maps page units to pixels: a 1920 px wide view and a page width of 960 turn
		// left 100 into 200.
		final double scaleX = (double) activity.webView.getWidth() / pageWidth;
		final double scaleY = (double) activity.webView.getHeight() / pageHeight;
		final NativeEngine nativeEngine = activity.nativeEngine;
		rect[0] = (int) (left * scaleX);
		rect[1] = (int) (top * scaleY);
		rect[2] = (int) (width * scaleX);
		rect[3] = (int) (height * scaleY);
		// The rectangle is cached before the boundsLocked check, so bounds that arrive while the
		// bounds are locked are kept on the engine rather than lost.
		nativeEngine.requestedBounds = rect;
		if (nativeEngine.boundsLocked) return;
		nativeEngine.setViewBounds(rect[0], rect[1], rect[2], rect[3]);
	}
}
