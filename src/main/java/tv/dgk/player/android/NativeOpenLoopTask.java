/*
 * Starts loading a URL on the engine at a given position and looping it, converting seconds to
 * milliseconds.
 */
package tv.dgk.player.android;

/// Loads media on the engine on the looping path, starting at the given position.
public final class NativeOpenLoopTask implements Runnable {
	public final MainActivity.Identity owner;
	public final String url;
	public final String name;
	public final double positionSeconds;
	
	public NativeOpenLoopTask(MainActivity.Identity owner, String url, String name, double positionSeconds) {
		this.owner = owner;
		this.url = url;
		this.name = name;
		this.positionSeconds = positionSeconds;
	}
	
	@Override
	public void run() {
		NativeEngine nativeEngine = owner.activity.nativeEngine;
		// The cast truncates toward zero: 12.3456 seconds becomes 12345 ms, and NaN becomes 0.
		long startPositionMs = (long) (positionSeconds * 1000);
		nativeEngine.load(url, name, false, startPositionMs, true);
	}
}
