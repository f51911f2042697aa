/*
 * Restyles the current player's subtitle view from page settings: text color, backdrop opacity,
 * text size scaled to the view width, and visibility. The request is dropped when no player
 * exists, the session token differs, or the size inputs are not usable numbers.
 */
package tv.dgk.player.android;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.media3.ui.CaptionStyleCompat;

/// Apply subtitle styling.
public final class SubtitleStyleTask implements Runnable {
	public final MainActivity.Identity owner;
	public final boolean visible;
	public final double textSize;
	public final String color;
	public final int opacity;
	public final boolean noBackdrop;
	public final double referenceWidth;
	public final String sessionId;
	
	public SubtitleStyleTask(
			MainActivity.Identity owner,
			boolean visible,
			double textSize,
			String color,
			int opacity,
			boolean noBackdrop,
			double referenceWidth,
			String sessionId) {
		this.owner = owner;
		this.visible = visible;
		this.textSize = textSize;
		this.color = color;
		this.opacity = opacity;
		this.noBackdrop = noBackdrop;
		this.referenceWidth = referenceWidth;
		this.sessionId = sessionId;
	}
	
	@Override
	public void run() {
		NativeEngine nativeEngine = owner.activity.nativeEngine;
		if (nativeEngine.player == null || !nativeEngine.token.equals(sessionId))
			return;
		// Make sure everything is fine with input value.
		if (!Double.isFinite(textSize) || !Double.isFinite(referenceWidth)
				|| referenceWidth <= 0.0)
			return;
		
		// Text color by name, black backdrop by opacity percent.
		final int foregroundColor =
				"yellow".equals(color) ? 0xFFFFFF00 :
						"cyan".equals(color) ? 0xFF00FFFF : 0xFFFFFFFF;
		final int backgroundColor =
				noBackdrop ? 0x00000000 :
						Color.argb(Math.round(Math.max(0, Math.min(100, opacity)) * 255 / 100.0f),
								0, 0, 0);
		final var captionStyle = new CaptionStyleCompat(
				foregroundColor,
				backgroundColor,
				0x00000000,
				1,
				0xFF000000,
				null);
		final var subtitleView = nativeEngine.subtitleView;
		subtitleView.setStyle(captionStyle);
		subtitleView.setApplyEmbeddedStyles(false);
		// The size is clamped to 12..100 and scaled by the bridge width over the page's reference
		// width: 24 with a 1920 wide bridge and a 1280 reference gives 36 pixels; referenceWidth
		// is already known positive, so the division is never by zero.
		final float pixelSize =
				(float) (Math.max(12.0, Math.min(100.0, textSize)) *
						nativeEngine.bridge.getWidth() / referenceWidth);
		// With COMPLEX_UNIT_PX the size stays in pixels.
		subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_PX, pixelSize);
		// Visibility is set last, after style and size, so a view that is shown already carries
		// the new look.
		subtitleView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
