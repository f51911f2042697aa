/*
 * Starts loading a URL on the engine from the beginning, without looping; fresh tells the engine
 * that the source has a known duration.
 */
package tv.dgk.player.android;

/// Loads media on the engine on the non-looping path.
public final class NativeOpenTask implements Runnable {
	public final MainActivity.Identity owner;
	public final String url;
	public final String navigationKey;
	public final boolean fresh;
	
	public NativeOpenTask(MainActivity.Identity owner, String url, String navigationKey, boolean fresh) {
		this.owner = owner;
		this.url = url;
		this.navigationKey = navigationKey;
		this.fresh = fresh;
	}
	
	@Override
	public void run() {
		owner.activity.nativeEngine.load(url, navigationKey, fresh, 0L, false);
	}
}
