/*
 * Acts on a view's layout changes only when its width or height differs from before; a move at the
 * same size is ignored.
 */
package tv.dgk.player.android;

import android.view.View;

/// Reacts to view size changes: on the texture view it updates the video transform, on the
/// container it reapplies full-view bounds while {@code boundsLocked} is set.
public final class LayoutChangeListener implements View.OnLayoutChangeListener {
	public static final int MODE_TEXTURE_VIEW = 0;
	public static final int MODE_CONTAINER = 1;
	
	public final int mode;
	public final NativeEngine engine;
	
	public LayoutChangeListener(NativeEngine engine, int mode) {
		this.mode = mode;
		this.engine = engine;
	}
	
	@Override
	public void onLayoutChange(
			View view,
			int left,
			int top,
			int right,
			int bottom,
			int oldLeft,
			int oldTop,
			int oldRight,
			int oldBottom) {
		// On the texture view any size change refreshes the video transform, whatever boundsLocked
		// says.
		if (mode == MODE_TEXTURE_VIEW) {
			if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)
				engine.updateVideoTransform();
			return;
		}
		
		if (!engine.boundsLocked) return;
		// Bounds span the whole view from the origin: a 1920 by 1080 layout yields (0, 0, 1920,
		// 1080).
		if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)
			engine.setViewBounds(0, 0, right - left, bottom - top);
	}
}
