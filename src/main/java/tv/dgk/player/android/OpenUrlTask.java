/*
 * Hands a URL to another app through an ACTION_VIEW intent: action 0 opens the text itself as a
 * browsable link, any other action opens a fixed privacy page with the text as its language
 * parameter.
 */
package tv.dgk.player.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/// Start another application to open URL relating to activity flow.
public final class OpenUrlTask implements Runnable {
	public final int action;
	public final MainActivity.Identity owner;
	public final String text;
	
	public OpenUrlTask(MainActivity.Identity owner, String text, int action) {
		this.action = action;
		this.owner = owner;
		this.text = text;
	}
	
	/// 0 = open web (pair) url, other = privacy policy page in the given language
	@Override
	public void run() {
		switch (action) {
			case 0 -> {
				final String urlToOpen = text;
				final MainActivity activity = owner.activity;
				try {
					// CATEGORY_BROWSABLE limits the match to activities that accept links opened
					// from a browser.
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlToOpen))
							.addCategory(Intent.CATEGORY_BROWSABLE));
				} catch (ActivityNotFoundException | SecurityException e) {
					// When no app can open the link the page is told through a JavaScript
					// callback, but only while the activity and its web view still exist to run
					// it.
					if (activity.isFinishing() || activity.isDestroyed() || activity.webView == null)
						return;
					activity.webView.evaluateJavascript("window.DGKPairWebFailed&&DGKPairWebFailed();", null);
				}
			}
			default -> {
				final String language = text;
				try {
					owner.activity.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://player-site.example/whitelist/privacy.php?lang=" + language)));
				} catch (ActivityNotFoundException ignored) {
				}
			}
		}
	}
}
