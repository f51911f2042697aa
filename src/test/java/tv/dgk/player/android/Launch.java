/*
 * Starts the app under Robolectric, its host here: MainActivity is created and resumed, and what
 * came up is printed. Run it with the README's start command.
 */
package tv.dgk.player.android;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("loaded URL: " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("WebView: " + (activity.webView != null) + ", bridge: "
                + shadowOf(activity.webView).getJavascriptInterface("DGKAndroid"));
        System.out.println("native engine views: texture " + (activity.nativeEngine.textureView != null)
                + ", subtitles " + (activity.nativeEngine.subtitleView != null)
                + ", background " + (activity.nativeEngine.backgroundView != null));
        System.out.println("television: " + activity.isTelevision + ", PiP receiver: " + (activity.pipIntent != null));
    }
}
