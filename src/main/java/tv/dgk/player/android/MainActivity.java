/*
 * Hosts a full-screen WebView that runs the bundled web page on top of a native player container,
 * with a splash image laid over both. The page talks to native code through the Identity bridge,
 * whose calls arrive off the UI thread and are either answered directly or posted to the UI thread
 * as small tasks. Remote and media keys are turned into DOM key events for the page. Lifecycle
 * callbacks decide when to pause playback, enter or leave picture-in-picture, or finish, using the
 * shared flags inPipMode, playbackActive and layoutMode. onCreate must run first, because every
 * other method relies on the views, nativeEngine and updater it creates.
 */
package tv.dgk.player.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Rational;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;


import platform.FrameworkCalls;
import platform.WindowCalls;
import query.ResolveFlags;
import receivers.PipControlReceiver;

public final class MainActivity extends Activity {
    public static final int DEFAULT_STATE;
    /**
     * Name of the private SharedPreferences file whose "assets" key records the last asset
     * generation seen by onCreate.
     */
    private static final String UI_PREFS = "dgktv-ui-version";
    private static final String PIP_ACTION = "tv.dgk.player.android.PIP_TOGGLE";

    /**
     * Covers the WebView because it is added to playerContainer after it; nothing in this class
     * hides it.
     */
    public ImageView splashView;
    /**
     * Content view of the Activity; showView swaps its single child, and on API 30+ it handles
     * window insets itself.
     */
    public FrameLayout rootLayout;
    public PlayerWebView webView;
    /**
     * Black container holding the WebView and then the splash; the same instance is handed to
     * NativeEngine, and its size is used for PiP bounds.
     */
    public FrameLayout playerContainer;
    public PlayerChromeClient chromeClient;
    public NativeEngine nativeEngine;
    /**
     * Non-null only when onCreate registered pipReceiver, so onUserLeaveHint and onDestroy use it
     * as the "PiP supported" flag.
     */
    public PendingIntent pipIntent;
    /**
     * Computed once in onCreate; any device without a touchscreen counts as a TV.
     */
    public boolean isTelevision = false;
    /**
     * When true, a non-TV device gets the same DPAD_CENTER and GUIDE handling as a TV.
     */
    public boolean keyRemapEnabled = false;
    /**
     * Set when PiP is entered and cleared by closeActivity and onResume; onPause and onStop branch
     * on it.
     */
    public boolean inPipMode = false;
    // Set by the webapp while a text input has focus; DPAD_CENTER is then left
    // to the keyboard instead of being sent on as ENTER.
    public volatile boolean textEditing = false;
    /**
     * Written from the bridge thread by setPlaybackActive and read on the UI thread by
     * onUserLeaveHint, hence volatile; pauseWebEngine resets it.
     */
    public volatile boolean playbackActive = false;
    // Unique per instance so the PiP action only reaches this Activity.
    public final String pipAction = PIP_ACTION + "." + UUID.randomUUID();
    // Playback mode reported by the webapp: 1 shows no PiP action, and only 3
    // lets the Activity enter PiP when the user leaves.
    public int layoutMode = 1;
    /**
     * Used as both the title and the content description of the single PiP action; it starts
     * empty.
     */
    public String pipActionTitle = "";
    /**
     * Registered in onCreate only on non-TV devices that support PiP, and unregistered in
     * onDestroy under the matching pipIntent != null check.
     */
    public final PipControlReceiver pipReceiver = new PipControlReceiver(1, this);
    /**
     * While non-null, Back hides this view through chromeClient instead of sending Escape to the
     * page.
     */
    public View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;
    public Updater updater;

    static {
        DEFAULT_STATE = 0;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // Any one test is enough: TV UI mode, the leanback feature, a vendor TV feature, a model
        // name starting with "AFT", or no touchscreen. A phone in normal mode with a touchscreen
        // gives false, while a tablet-style box without a touchscreen gives true.
        isTelevision = (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) ||
                       getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                       getPackageManager().hasSystemFeature("amazon.hardware.fire_tv") ||
                       Build.MODEL.startsWith("AFT") ||
                       !getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);

        // The WebView has to exist before the cache check below, because clearing the cache is
        // done through it.
        webView = new PlayerWebView(this, this);
        // Clear the WebView cache once whenever the bundled asset generation changes.
        SharedPreferences uiPrefs = getSharedPreferences(UI_PREFS, MODE_PRIVATE);
        int assetGeneration = 100023;
        int previousAssetGeneration = uiPrefs.getInt("assets", 0);
        // On first run the stored value is 0, so the cache is cleared and 100023 is saved. Later
        // launches find the same number and skip the clear until the constant changes.
        if (previousAssetGeneration != assetGeneration) {
            webView.clearCache(true);
            uiPrefs.edit().putInt("assets", assetGeneration).apply();
        }
        // Focus lets DPAD and the remapped ENTER events reach the page.
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.requestFocus();

        playerContainer = new FrameLayout(this);
        playerContainer.setBackgroundColor(0xFF000000);

        // NativeEngine and Updater both receive the WebView, so they must be built after it and
        // before the bridge can call them.
        nativeEngine = new NativeEngine(this, webView, playerContainer);
        updater = new Updater(this, webView);

        // A transparent background lets whatever sits beneath the WebView in playerContainer show
        // through.
        webView.setBackgroundColor(0);
        playerContainer.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Splash image layered above the WebView
        splashView = new ImageView(this);
        splashView.setImageResource(R.drawable.splash);
        splashView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        splashView.setBackgroundColor(0xFF101A2B);
        // Added last, so it is the top child of playerContainer.
        playerContainer.addView(splashView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(0xFF000000);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // API 30+: the root layout applies the window insets itself.
            WindowCalls.prepareDecor(getWindow());
            rootLayout.setOnApplyWindowInsetsListener(new InsetsListener(this));
        }
        // rootLayout must hold playerContainer before it becomes the content view.
        showView(playerContainer);
        setContentView(rootLayout);
        // Hidden again from onWindowFocusChanged, so a null insets controller at this point only
        // delays hiding.
        hideSystemBars();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        WebSettings settings = webView.getSettings();
        // Only TVs get a wide viewport with overview mode, which scales the page to the screen
        // width.
        if (isTelevision) {
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
        }

        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets the page start video without a tap, which a remote-driven TV needs.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // File and content access are off, mixed content is blocked and new windows are refused,
        // so the page stays on its own https origin.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);

        // Bridge methods run on a WebView background thread, not the UI thread; that is why most
        // of them post their work with runOnUiThread.
        webView.addJavascriptInterface(new Identity(), "DGKAndroid");
        chromeClient = new PlayerChromeClient(this);
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(new PlayerWebViewClient(this));

        // PiP is only offered on non-TV devices that support it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isTelevision
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            // One receiver hears both the per-instance PiP action and screen-off broadcasts.
            IntentFilter pipFilter = new IntentFilter(pipAction);
            pipFilter.addAction(Intent.ACTION_SCREEN_OFF);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                FrameworkCalls.registerReceiver(this, pipReceiver, pipFilter);
            } else {
                // Before API 33 the sender must hold the package's PIP_CONTROL permission; on API
                // 33+ registration goes through FrameworkCalls.
                registerReceiver(pipReceiver, pipFilter, getPackageName() + ".permission.PIP_CONTROL", null);
            }
            // Explicit to this package and immutable; pipReceiver hears it through the pipAction
            // filter when the PiP action button is tapped.
            pipIntent = PendingIntent.getBroadcast(this, 0,
                    new Intent(pipAction).setPackage(getPackageName()),
                    PendingIntent.FLAG_IMMUTABLE);
        }

        // Loaded last, after settings, bridge and clients are in place, so the page's first
        // scripts can already reach DGKAndroid.
        webView.loadUrl("https://appassets.androidplatform.net/index.html");
    }

    // On TV, DPAD_CENTER is sent on as ENTER unless a text field is being edited.
    // GUIDE and media/channel keys are forwarded to the page as DOM key events.
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        // True only on a non-TV device with remapping off; there DPAD_CENTER stays as it is and
        // GUIDE falls through to the media-key table, which does not map it.
        boolean touchDevice = !isTelevision && !keyRemapEnabled;
        // Example: a TV sends DPAD_CENTER down with repeat 0 and no text field focused, so an
        // ENTER event with the same times, action and flags is dispatched instead.
        if (!touchDevice && code == KeyEvent.KEYCODE_DPAD_CENTER && !textEditing) {
            // Key repeats are swallowed.
            if (event.getRepeatCount() > 0) {
                // Long presses then give a single ENTER down and up rather than a stream of
                // ENTERs.
                return true;
            }
            return super.dispatchKeyEvent(new KeyEvent(
                    event.getDownTime(), event.getEventTime(), event.getAction(),
                    KeyEvent.KEYCODE_ENTER, event.getRepeatCount(), event.getMetaState(),
                    event.getDeviceId(), event.getScanCode(), event.getFlags(), event.getSource()));
        } else if (code == KeyEvent.KEYCODE_GUIDE && webView != null
                && (isTelevision || keyRemapEnabled)) {
            // Only the first down sends the event; repeats and the up event are consumed silently.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                webView.evaluateJavascript(
                        "document.dispatchEvent(new KeyboardEvent('keydown',"
                                + "{key:'Guide',bubbles:true,cancelable:true}));", null);
            }
            return true;
        } else {
            // The table applies on every device type, touch devices included. NEXT and CHANNEL_UP
            // share one DOM keyCode, and so do PREVIOUS and CHANNEL_DOWN.
            int mappedKeyCode = 0;
            switch (code) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: mappedKeyCode = 179;   break;
                case KeyEvent.KEYCODE_MEDIA_PLAY: mappedKeyCode = 415;   break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE: mappedKeyCode = 19;    break;
                case KeyEvent.KEYCODE_MEDIA_STOP: mappedKeyCode = 413;   break;
                case KeyEvent.KEYCODE_MEDIA_REWIND: mappedKeyCode = 412;   break;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: mappedKeyCode = 417;   break;
                case KeyEvent.KEYCODE_MEDIA_NEXT: mappedKeyCode = 427;   break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS: mappedKeyCode = 428;   break;
                case KeyEvent.KEYCODE_CHANNEL_UP: mappedKeyCode = 427;   break;
                case KeyEvent.KEYCODE_CHANNEL_DOWN: mappedKeyCode = 428;   break;
                case KeyEvent.KEYCODE_LAST_CHANNEL: mappedKeyCode = 10190; break;
            }

            if (mappedKeyCode != 0 && webView != null) {
                // The up event makes no DOM event but is still consumed, so the system never sees
                // half of a mapped key press.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    String js = "document.dispatchEvent(new KeyboardEvent('keydown',{keyCode:" + mappedKeyCode + ",which:" + mappedKeyCode + ",bubbles:true,cancelable:true}));";
                    webView.evaluateJavascript(js, null);
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Any existing child is removed, so the root holds exactly one view, filling the parent.
     */
    public final void showView(View view) {
        rootLayout.removeAllViews();
        rootLayout.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    // PiP parameters: aspect ratio of the current video (16:9 when unknown),
    // plus a single toggle action unless the mode is 1.
    public final PictureInPictureParams buildPipParams() {
        PictureInPictureParams.Builder builder = FrameworkCalls.newPipParamsBuilder();
        ExoPlayer player = nativeEngine.player;
        // 16:9 as a float, the fallback when no usable size is known.
        float ratio = 1.7777778F;
        if (player != null) {
            VideoSize videoSize = player.getVideoSize();
            // Both values must be positive, otherwise the 16:9 default stays.
            if (videoSize.width > 0 && videoSize.height > 0) {
                float pixelRatio = videoSize.pixelWidthHeightRatio;
                // The pixel aspect ratio scales the ratio and is taken as 1 unless it is positive;
                // the result is kept between 1/2.39 and 2.39. Example: 1920, 1080, 0 gives
                // 1920 × 1 / 1080 ≈ 1.778; 4000, 1000, 1 gives 4.0, clamped to 2.39.
                ratio = Math.max(0.41841003F, Math.min(2.39F,
                        videoSize.width * (!(pixelRatio > 0.0F) ? 1.0F : pixelRatio) / videoSize.height));
            }
        }
        // Final fallback for a NaN or infinite result.
        if (!Float.isFinite(ratio) || ratio <= 0.0F) {
            ratio = 1.7777778F;
        }
        // Thousandths keep the ratio in integers: 1.7777778 × 1000 rounds to 1778, which then gets
        // the PipAspectLimits clamp and becomes Rational(1778, 1000).
        int ratioMilli = Math.round(ratio * 1000.0F);
        int clamped = Math.max(PipAspectLimits.minimum, Math.min(PipAspectLimits.maximum, ratioMilli));
        PictureInPictureParams.Builder withRatio = builder.setAspectRatio(new Rational(clamped, 1000));
        int mode = layoutMode;
        // Mode 1 clears any actions set before, so no button is left over from an earlier mode.
        if (mode == 1) {
            return FrameworkCalls.clearActions(withRatio).build();
        }
        // Mode 3 picks one icon resource and every other mode picks the other.
        int iconRes = mode == 3 ? 2131034208 : 2131034209;
        FrameworkCalls.prepareRemoteActions();
        Icon icon = Icon.createWithResource(this, iconRes);
        String title = pipActionTitle;
        return withRatio.setActions(Collections.singletonList(
                FrameworkCalls.newRemoteAction(icon, title, title, pipIntent))).build();
    }

    /**
     * Resetting playbackActive and layoutMode to 1 stops onUserLeaveHint from entering PiP until
     * the page reports playback again. Native playback is stopped and released before the page is
     * paused.
     */
    public final void pauseWebEngine() {
        playbackActive = false;
        layoutMode = 1;
        if (nativeEngine != null) {
            nativeEngine.resetDisplayMode();
            nativeEngine.release();
        }
        if (webView != null) {
            // The script is queued before webView.onPause, while the page is still running: it
            // saves sync state, pauses the video element and locks access.
            webView.evaluateJavascript("if(window.DGKPersonalSync)DGKPersonalSync.flush();" +
                    "document.getElementById('video').pause();" +
                    "if(window.DGKAccess)DGKAccess.lockInBackground('App en segundo plano." +
                    " Verifica la licencia para continuar.');", null);
            webView.onPause();
        }
    }

    /**
     * inPipMode is cleared first, so a later onStop does not close a second time. The web engine
     * is paused whether or not the Activity finishes.
     */
    public final void closeActivity(boolean stopAudio) {
        inPipMode = false;
        if (stopAudio && !isFinishing()) {
            // Hide the content before finishing.
            rootLayout.setVisibility(View.INVISIBLE);
            finish();
        }
        pauseWebEngine();
    }

    @Override
    public final void onPause() {
        // Three cases: outside PiP the engine pauses, in PiP with the screen off the Activity
        // closes, and in PiP with the screen on playback goes on.
        if (!inPipMode && !isInPictureInPictureMode()) {
            pauseWebEngine();
        } else if (inPipMode && !isScreenInteractive()) {
            closeActivity(true);
        }
        super.onPause();
    }

    @Override
    public final void onStop() {
        // While in PiP, stopping closes the Activity when still in PiP or the screen is off.
        if (inPipMode) {
            // With inPipMode set but neither PiP nor a dark screen, closeActivity(false) only
            // pauses the engine and does not finish.
            closeActivity(isInPictureInPictureMode() || !isScreenInteractive());
        }
        super.onStop();
    }

    public final boolean isScreenInteractive() {
        return getSystemService(PowerManager.class).isInteractive();
    }

    @Override
    public final void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Enter PiP on leave only while playback is active in mode 3 and the screen is on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && pipIntent != null
                && !inPipMode
                && !isFinishing()
                && playbackActive
                && layoutMode == 3
                && isScreenInteractive()) {
            // If PiP is refused or throws, inPipMode stays false and the Activity goes to the
            // background as usual.
            try {
                if (enterPictureInPictureMode(buildPipParams())) {
                    inPipMode = true;
                }
            } catch (IllegalStateException | IllegalArgumentException ignored) {
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    public final void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // A finishing Activity gets no PiP updates, bounds changes or page notice.
        if (isFinishing()) return;
        if (isInPictureInPictureMode) {
            inPipMode = true;
            // Entering PiP with the screen already off closes at once instead of playing unseen.
            if (!isScreenInteractive()) {
                closeActivity(true);
                return;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isInPictureInPictureMode) {
            // Parameter updates may be rejected while the mode is changing.
            try {
                setPictureInPictureParams(buildPipParams());
            } catch (IllegalStateException | IllegalArgumentException ignored) {
            }
        }
        // Makes the root layout's insets listener run again for the new window shape.
        rootLayout.requestApplyInsets();
        nativeEngine.boundsLocked = isInPictureInPictureMode;
        if (isInPictureInPictureMode) {
            // In PiP the native video fills the whole container.
            nativeEngine.setViewBounds(0, 0,
                    Math.max(1, nativeEngine.container.getWidth()),
                    Math.max(1, nativeEngine.container.getHeight()));
        } else if (nativeEngine.requestedBounds != null) {
            // Leaving PiP restores the last cached rectangle, read as x, y, width and height; if
            // none is cached, the bounds stay as they are.
            int[] videoBounds = nativeEngine.requestedBounds;
            nativeEngine.setViewBounds(videoBounds[0], videoBounds[1],
                    videoBounds[2], videoBounds[3]);
        }
        // The boolean is written into the script as the literal true or false.
        webView.evaluateJavascript("window.DGKPipMode&&DGKPipMode("
                + isInPictureInPictureMode + ");", null);
    }

    @Override
    public final void onBackPressed() {
        // A custom view is closed first; only with none showing does Back reach the page.
        if (customView != null) {
            chromeClient.onHideCustomView();
            return;
        }
        // Let the page handle Back as an Escape key press.
        webView.evaluateJavascript(
                "document.dispatchEvent(new KeyboardEvent('keydown',"
                        + "{key:'Escape',keyCode:27,bubbles:true,cancelable:true}));", null);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Returning to the foreground means full-screen again, even after leaving PiP.
        inPipMode = false;
        // Continue a pending update once the install permission is available.
        if (updater != null && updater.awaitingPermission) {
            // Example: the user comes back without granting install permission, so the status is
            // sent again and awaitingPermission stays true. After granting it, a cached APK is
            // installed, or else the last known update is downloaded again if none is running.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !updater.activity.getPackageManager().canRequestPackageInstalls()) {
                updater.sendStatus("permission", "");
            } else {
                updater.awaitingPermission = false;
                // Same cache path that UpdateProvider serves.
                File cached = new File(new File(updater.activity.getCacheDir(), "updates"), "update.apk");
                if (cached.isFile()) {
                    updater.install();
                } else if (updater.lastDetail != null && !updater.busy) {
                    updater.busy = true;
                    new Thread(new UpdateDownloadTask(updater, updater.lastDetail, 0),
                            "dgk-update-install").start();
                }
            }
        }
        if (webView != null) {
            // The WebView is resumed before the script, so the script can run.
            webView.onResume();
            // Re-register and re-verify access when returning to the foreground.
            webView.evaluateJavascript(
                    "if(window.DGKRegistration)DGKRegistration.register().then("
                            + "function(ok){if(ok)DGKAccess.verify();});", null);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1401 && updater != null) {
            // The permission result itself is picked up in onResume.
            updater.getClass();
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Bars can come back after dialogs or a focus loss; they are not hidden while in PiP.
        if (hasFocus && !isInPictureInPictureMode()) {
            hideSystemBars();
        }
    }

    public final void hideSystemBars() {
        // API 30+ uses the insets controller; older versions use the legacy sticky-immersive
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                WindowCalls.prepareInsetsController(controller);
                controller.hide(WindowInsets.Type.systemBars());
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }

    @Override
    public final void onDestroy() {
        // Same condition as registration in onCreate, so the receiver is unregistered only if it
        // was registered.
        if (pipIntent != null) {
            unregisterReceiver(pipReceiver);
            pipIntent.cancel();
            pipIntent = null;
        }
        if (nativeEngine != null) {
            nativeEngine.resetDisplayMode();
            nativeEngine.release();
        }
        if (webView != null) {
            // The bridge is removed before the WebView is destroyed; super.onDestroy comes last.
            webView.removeJavascriptInterface("DGKAndroid");
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Inner class, so its methods read and write the Activity's fields directly; calls come in on
     * the WebView bridge thread, and UI work is posted with runOnUiThread.
     */
    public final class Identity {
        // The tasks reach the Activity through this field.
        public final MainActivity activity = MainActivity.this;

        @android.webkit.JavascriptInterface
        public String deviceId() {
            // ANDROID_ID is hashed with a fixed prefix so the raw value never
            // crosses the bridge.
            String ssaid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            // With no ID the page gets an empty string instead of a hash.
            if (ssaid == null || ssaid.isEmpty()) return "";
            // nameUUIDFromBytes gives a name-based MD5 UUID, so the same ID always yields the same
            // 36-character string.
            byte[] salted = ("DGK-TV|ANDROID-ID|v1|" + ssaid).getBytes(StandardCharsets.UTF_8);
            return UUID.nameUUIDFromBytes(salted).toString();
        }

        // True when some real app (not a TV framework stub) can open the pairing
        // portal in a browser.
        @android.webkit.JavascriptInterface
        public boolean canOpenPairing() {
            Intent pairing = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://tvservice.example/whitelist/portal.php"))
                    .addCategory(Intent.CATEGORY_BROWSABLE);
            PackageManager packageManager = getPackageManager();
            List<ResolveInfo> matches;
            // API 33+ passes the flags through ResolveFlags; older versions use the int flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                matches = packageManager.queryIntentActivities(pairing, ResolveFlags.defaultOnly());
            } else {
                matches = packageManager.queryIntentActivities(pairing, PackageManager.MATCH_DEFAULT_ONLY);
            }
            if (matches != null) {
                for (ResolveInfo match : matches) {
                    // Null entries or missing activity info are skipped; the first match from any
                    // other package returns true, and a null or empty list returns false.
                    ActivityInfo info = match == null ? null : match.activityInfo;
                    String packageName = info == null ? null : info.packageName;
                    // Framework stub packages resolve the intent without being a browser.
                    if (packageName != null && !packageName.isEmpty()
                            && !"com.android.tv.frameworkpackagestubs".equals(packageName)
                            && !"com.google.android.tv.frameworkpackagestubs".equals(packageName)) return true;
                }
            }
            return false;
        }

        // Opens the pairing portal only for a URL matching the portal pattern
        // and only when a browser can handle it.
        @android.webkit.JavascriptInterface
        public boolean openPairing(String portalUrl) {
            // The pattern must match the whole string; a null URL or no usable browser returns
            // false without posting anything.
            if (portalUrl != null && PairingLinks.pairUrlPattern.matcher(portalUrl).matches()
                    && canOpenPairing()) {
                runOnUiThread(new OpenUrlTask(this, portalUrl, 0));
                return true;
            }
            return false;
        }

        // Opens the privacy policy; unknown language codes fall back to "es".
        @android.webkit.JavascriptInterface
        public void openPrivacy(String code) {
            final List<String> paywallCodes = Arrays.asList("es", "en", "de", "it", "fr", "ar", "ru");
            // contains(null) is false, so null or an unknown code such as "pt" gives "es".
            String page = paywallCodes.contains(code) ? code : "es";
            runOnUiThread(new OpenUrlTask(this, page, 1));
        }

        @android.webkit.JavascriptInterface
        public void updateCheck() {
            if (updater != null) {
                // Each call starts a new background thread; this method does not guard against
                // overlap.
                new Thread(new UpdateCheckTask(updater, 0), "dgk-update-check").start();
            }
        }

        @android.webkit.JavascriptInterface
        public void updateInstall(boolean rerun) {
            // busy is set before the thread starts, so further calls are ignored until it is
            // cleared; onResume uses the same guard.
            if (updater != null && updater.lastDetail != null && !updater.busy) {
                updater.busy = true;
                new Thread(new UpdateDownloadTask(updater, updater.lastDetail, 0),
                        "dgk-update-install").start();
            }
        }

        @android.webkit.JavascriptInterface
        public void setTelevisionLayout(boolean enabled) {
            runOnUiThread(new SettingUpdateTask(this, enabled, 3));
        }

        // Called when a text field gains or loses focus; losing it runs a task
        // on the UI thread.
        @android.webkit.JavascriptInterface
        public void setTextEditing(boolean editing) {
            boolean wasEditing = textEditing;
            textEditing = editing;
            // Only a true-to-false change posts the task; repeated false calls do nothing.
            if (wasEditing && !editing) {
                runOnUiThread(new ControlActionTask(this, 4));
            }
        }

        @android.webkit.JavascriptInterface
        public void close() {
            runOnUiThread(new ControlActionTask(this, 3));
        }

        @android.webkit.JavascriptInterface
        public void setPlaybackActive(boolean active) {
            playbackActive = active;
        }

        @android.webkit.JavascriptInterface
        public String versionName() {
            return "1.0.20";
        }

        @android.webkit.JavascriptInterface
        public String versionCode() {
            // Unlike versionName's fixed string, this is read through Updater.
            return Long.toString(Updater.getVersionCode(MainActivity.this));
        }

        @android.webkit.JavascriptInterface
        public String androidVersion() {
            return Build.VERSION.RELEASE;
        }

        @android.webkit.JavascriptInterface
        public String androidApi() {
            return Integer.toString(Build.VERSION.SDK_INT);
        }

        @android.webkit.JavascriptInterface
        public String model() {
            return Build.MANUFACTURER + " " + Build.MODEL;
        }

        @android.webkit.JavascriptInterface
        public boolean isTelevision() {
            return isTelevision;
        }

        @android.webkit.JavascriptInterface
        public void nativeOpenLoop(final String url, final String navigationKey, final double resumeSeconds) {
            // Only the demo channel host and a finite, non-negative start point are accepted.
            if (!url.startsWith("https://demo.tvservice.example/v1/canales/")) return;
            // Example: resumeSeconds of -1, NaN or infinity drops the call without posting
            // anything.
            if (!Double.isFinite(resumeSeconds) || resumeSeconds < 0) return;
            runOnUiThread(new NativeOpenLoopTask(this, url, navigationKey, resumeSeconds));
        }

        @android.webkit.JavascriptInterface
        public void nativeOpen(final String url, final String navigationKey, final boolean fresh) {
            // Only http and https URLs are accepted.
            if (!url.startsWith("https://") && !url.startsWith("http://")) return;
            runOnUiThread(new NativeOpenTask(this, url, navigationKey, fresh));
        }

        @android.webkit.JavascriptInterface
        public void nativeZoom(final boolean zoom) {
            runOnUiThread(new SettingUpdateTask(this, zoom, 0));
        }

        @android.webkit.JavascriptInterface
        public void nativeFrameRate(final boolean frameRate) {
            runOnUiThread(new SettingUpdateTask(this, frameRate, 1));
        }

        @android.webkit.JavascriptInterface
        public void nativeAspect(final boolean auto) {
            runOnUiThread(new SettingUpdateTask(this, auto, 2));
        }

        @android.webkit.JavascriptInterface
        public long demoElapsedRealtime() {
            // Milliseconds since boot, deep sleep included, so it keeps counting when the wall
            // clock changes.
            return android.os.SystemClock.elapsedRealtime();
        }

        @android.webkit.JavascriptInterface
        public void nativeSubtitleStyle(final boolean customStyle, final double subSize, final String subColor,
                                        final int minimumBackdropOpacity, final boolean backgroundDisabled,
                                        final double videoWidth, final String navigationKey) {
            runOnUiThread(new SubtitleStyleTask(this, customStyle, subSize, subColor,
                    minimumBackdropOpacity, backgroundDisabled, videoWidth, navigationKey));
        }

        @android.webkit.JavascriptInterface
        public void nativeSelectTrack(final String trackPath, final String trackType, final boolean select,
                                      final String navigationKey) {
            runOnUiThread(new SelectTrackTask(this, trackPath, trackType, select, navigationKey));
        }

        @android.webkit.JavascriptInterface
        public void nativeRect(final int x, final int y, final int w, final int h) {
            runOnUiThread(new NativeViewportUpdate(this, x, y, w, h));
        }

        @android.webkit.JavascriptInterface
        public void nativeViewportRect(final double left, final double top, final double width, final double height, final double pageWidth, final double pageHeight) {
            // Any non-finite value, or a page size of zero or less, drops the call; the task
            // receives the page size before the rectangle.
            if (!Double.isFinite(left) || !Double.isFinite(top) || !Double.isFinite(width)
                    || !Double.isFinite(height) || !Double.isFinite(pageWidth) || !Double.isFinite(pageHeight)
                    || pageWidth <= 0 || pageHeight <= 0) return;
            runOnUiThread(new VideoBoundsTask(this, pageWidth, pageHeight, left, top, width, height));
        }

        @android.webkit.JavascriptInterface
        public void nativeSeek(final double positionSeconds) {
            // No range check here; the value goes to SeekClampTask unchanged.
            runOnUiThread(new SeekClampTask(this, positionSeconds));
        }

        @android.webkit.JavascriptInterface
        public void nativePlay() {
            // Play, pause and stop share ControlActionTask, chosen by 0, 1 and 2; close and the
            // end of text editing use 3 and 4.
            runOnUiThread(new ControlActionTask(this, 0));
        }

        @android.webkit.JavascriptInterface
        public void nativePause() {
            runOnUiThread(new ControlActionTask(this, 1));
        }

        @android.webkit.JavascriptInterface
        public void nativeStop() {
            runOnUiThread(new ControlActionTask(this, 2));
        }

        @android.webkit.JavascriptInterface
        public void setPipPlayback(final boolean pip, final boolean fullscreen, final String actionTitle) {
            runOnUiThread(new PictureInPictureParamsTask(this, pip, fullscreen, actionTitle));
        }
    }
}
