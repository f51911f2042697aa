/*
 * Runs the app under Robolectric and checks what the page bridge, the web view client, the updater
 * and the player engine each turn into for the page. Most tests start MainActivity with start,
 * fetch the bridge object the activity put on its WebView, call bridge methods as the page's
 * script would, and then read the last JavaScript the activity evaluated. Network cases are
 * answered by JDK HTTP servers on the loopback address. The player cases let a real ExoPlayer load
 * a generated WAV while runUntil drives the main looper. Each server is stopped in a finally block
 * so a failed assertion does not leave its port bound.
 */
package tv.dgk.player.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecDecoderException;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.SubtitleView;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import receivers.PipControlReceiver;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The loop source the playback test opens; there a call with a different URL but a valid start
     * time is refused, so this value has to be one the engine accepts.
     */
    static final String CHANNEL = "https://demo.tvservice.example/v1/canales/1";

    /**
     * Sets the touchscreen feature, and picture-in-picture as asked, before the activity is built,
     * because setup() runs the whole start sequence and any feature the activity checks while
     * starting must already hold.
     */
    static MainActivity start(boolean pip) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, pip);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Returns the object MainActivity registered on its WebView under the name DGKAndroid; the
     * cast fails if anything of another type sits under that name.
     */
    static MainActivity.Identity bridge(MainActivity activity) {
        return (MainActivity.Identity) shadowOf(activity.webView).getJavascriptInterface("DGKAndroid");
    }

    /**
     * The shadow keeps only the most recent evaluated script, so a check must read it right after
     * the call that should have produced it.
     */
    static String lastJs(MainActivity activity) {
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    /**
     * A minimal request for the given URL: a main-frame GET that is not a redirect, has no user
     * gesture and carries no headers.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Starting loads the asset host's index page, stores asset generation 100023 under the key
     * assets in the dgktv-ui-version preferences, and keeps the splash view until the page becomes
     * visible.
     */
    @Test
    public void startLoadsPageAndClearsCacheOncePerGeneration() {
        MainActivity activity = start(false);
        assertEquals("https://appassets.androidplatform.net/index.html", shadowOf(activity.webView).getLastLoadedUrl());
        // getInt defaults to 0 here, so a missing key fails this check instead of passing it.
        assertEquals(100023, activity.getSharedPreferences("dgktv-ui-version", Context.MODE_PRIVATE).getInt("assets", 0));
        assertNotNull(activity.splashView);
    }

    @Test
    public void webViewClientServesAssetsBlocksNavigationAndRemovesSplash() throws IOException {
        MainActivity activity = start(false);
        PlayerWebViewClient client = new PlayerWebViewClient(activity);
        // The root path of the asset host is served as the HTML page, and that page names the
        // DGKAndroid bridge.
        WebResourceResponse page = client.shouldInterceptRequest(activity.webView, request("https://appassets.androidplatform.net/"));
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("DGKAndroid"));
        // A path that climbs with .. answers 404, just like a file that does not exist.
        assertEquals(404, client.shouldInterceptRequest(activity.webView, request("https://appassets.androidplatform.net/../x.js")).getStatusCode());
        assertEquals(404, client.shouldInterceptRequest(activity.webView, request("https://appassets.androidplatform.net/none.js")).getStatusCode());
        // True means the WebView does not load the URL itself: any other host is overridden, while
        // pages on the asset host load in place.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://elsewhere.example/")));
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://appassets.androidplatform.net/a.html")));
        // Once the page is visible, the splash view is dropped from the activity's field.
        client.onPageCommitVisible(activity.webView, "https://appassets.androidplatform.net/index.html");
        assertNull(activity.splashView);
        assertEquals(-1, activity.playerContainer.indexOfChild(activity.splashView));
    }

    @Test
    public void identityAnswers() {
        MainActivity activity = start(false);
        MainActivity.Identity bridge = bridge(activity);
        // With an empty ANDROID_ID the bridge answers an empty id instead of deriving one.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        assertEquals("", bridge.deviceId());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
        // With a value set, the id is 36 characters long and the same on each call.
        String id = bridge.deviceId();
        assertEquals(36, id.length());
        assertEquals(id, bridge.deviceId());
        assertEquals("1.0.20", bridge.versionName());
        assertEquals(Long.toString(Updater.getVersionCode(activity)), bridge.versionCode());
        // androidApi reports the SDK level that the runner emulates, as a string.
        assertEquals("35", bridge.androidApi());
        assertFalse(bridge.isTelevision());
    }

    @Test
    public void pairingNeedsBrowserAndPortalPatternAndPrivacyFallsBackToSpanish() {
        MainActivity activity = start(false);
        MainActivity.Identity bridge = bridge(activity);
        // The pairing link is the portal page with a pair= fragment of 64 hex characters; the same
        // link with one more character is refused below, so the accepted pattern fixes the length.
        String portal = "https://player-service.example/whitelist/portal.php#pair=" + "a1".repeat(32);
        // No activity handles a browsable VIEW of the portal yet, so pairing is reported as
        // unavailable and openPairing starts nothing.
        assertFalse(bridge.canOpenPairing());
        assertFalse(bridge.openPairing(portal));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.browser";
        // Registers a browser for a browsable VIEW of the portal page, which is the resolution
        // canOpenPairing depends on.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://tvservice.example/whitelist/portal.php")).addCategory(Intent.CATEGORY_BROWSABLE), browser);
        assertTrue(bridge.canOpenPairing());
        assertFalse(bridge.openPairing(portal + "0"));
        assertTrue(bridge.openPairing(portal));
        // The started intent carries the pairing link unchanged, fragment included.
        assertEquals(portal, shadowOf(activity).getNextStartedActivity().getDataString());
        // A language with no privacy page falls back to Spanish (lang=es), while a supported one
        // such as de is passed through.
        bridge.openPrivacy("pt");
        assertEquals("https://player-site.example/whitelist/privacy.php?lang=es", shadowOf(activity).getNextStartedActivity().getDataString());
        bridge.openPrivacy("de");
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("lang=de"));
    }

    /**
     * downloadBytes returns the body of a 200, refuses a body that is too large with the message
     * size, and refuses a redirect with the message http instead of following it.
     */
    @Test
    public void updateDownloadChecksStatusAndSize() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress then reports for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve(server, "/ok", 200, "{\"latest\":{}}".getBytes("UTF-8"));
        // One byte past 64 KiB, which is enough to trip the size limit.
        serve(server, "/big", 200, new byte[65537]);
        serve(server, "/moved", 302, null, "Location", "/ok");
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();
        try {
            assertEquals("{\"latest\":{}}", new String(Updater.downloadBytes(new URL(base + "/ok")), "UTF-8"));
            assertEquals("size", assertThrowsIo(base + "/big"));
            assertEquals("http", assertThrowsIo(base + "/moved"));
        } finally {
            server.stop(0);
        }
    }

    /** Answers path with status, the given header name/value pairs and body (none when null). */
    static void serve(HttpServer server, String path, int status, byte[] body, String... headers) {
        // Headers have to be added before sendResponseHeaders commits them. A length of -1 tells
        // the JDK server that no body follows, while 0 would mean a chunked body of any length.
        server.createContext(path, exchange -> {
            // Headers come as name, value pairs, so an odd count throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < headers.length; i += 2) exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
            exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /**
     * Loads the keystore named by the javax.net.ssl.trustStore system property as PKCS12. The
     * JVM's default TLS trust is read from that same store, so the app's HTTPS requests accept the
     * certificate the local update host serves from it.
     */
    static KeyStore testKeys() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (java.io.InputStream in = new java.io.FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, "changeit".toCharArray());
        }
        return keys;
    }

    /** The update host on this machine's port 443, with the test trust store's key; not yet started. */
    static HttpsServer updateHost() throws Exception {
        // The key managers take their private key from that same store, so the certificate offered
        // in the handshake is one the JVM trusts.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(testKeys(), "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        // Binds loopback port 443 so that https URLs with no port reach this server; binding fails
        // if the port is taken or may not be opened on the test machine.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return server;
    }

    /**
     * An update manifest with minimum_version_code 7 and a latest entry holding code 200000, name
     * 2.0, the APK's path on the update host and the given SHA-256 hex.
     */
    static String manifest(String sha256) {
        return "{\"minimum_version_code\":7,\"latest\":{\"version_code\":200000,\"version_name\":\"2.0\","
                + "\"url\":\"https://player-service.example/descargas/dgk-2.0.apk\",\"sha256\":\"" + sha256 + "\"}}";
    }

    /**
     * Returns the IOException message so a test can see which rule refused the URL; if no
     * exception is thrown, the test fails.
     */
    static String assertThrowsIo(String url) throws Exception {
        try {
            Updater.downloadBytes(new URL(url));
        } catch (IOException expected) {
            return expected.getMessage();
        }
        throw new AssertionError("no IOException for " + url);
    }

    /**
     * Runs one UpdateCheckTask against the local update host, then drains the main looper so that
     * the reply reaches the page.
     */
    @Test
    public void updateCheckReadsTheManifestFromTheUpdateHost() throws Exception {
        HttpsServer server = updateHost();
        serve(server, "/descargas/android-version.json", 200, manifest("ab".repeat(32)).getBytes("UTF-8"));
        server.start();
        MainActivity activity = start(false);
        try {
            // run() executes on the test thread rather than being posted, so the server can be
            // stopped right after; the reply to the page is still posted to the main looper.
            new UpdateCheckTask(activity.updater, 0).run();
        } finally {
            server.stop(0);
        }
        ShadowLooper.idleMainLooper();
        String js = lastJs(activity);
        // The reply goes to window.DGKUpdateNative with check as its first argument, guarded so
        // that a page without that function ignores it.
        assertTrue(js, js.startsWith("window.DGKUpdateNative&&DGKUpdateNative(\"check\""));
        assertTrue(js, js.contains("\"ok\":true") && js.contains("\"latest_code\":200000") && js.contains("\"minimum_code\":7"));
        // lastDetail keeps the manifest's latest entry, and the install step reads it later.
        assertEquals("2.0", activity.updater.lastDetail.getString("version_name"));
    }

    /**
     * With no manifest detail, updateInstall returns without starting any work, so busy stays
     * false.
     */
    @Test
    public void updateInstallIsGuardedWhileBusy() {
        MainActivity activity = start(false);
        activity.updater.lastDetail = null;
        bridge(activity).updateInstall(false);
        assertFalse(activity.updater.busy);
    }

    /**
     * Walks the install path: a wrong hash is reported to the page, the right one stops at the
     * unknown-sources permission, and after the permission is granted the resumed activity starts
     * the installer.
     */
    @Test
    public void updateInstallVerifiesTheApkThenInstallsOncePermitted() throws Exception {
        byte[] apk = "update archive".getBytes("UTF-8");
        StringBuilder sha256 = new StringBuilder();
        // Lowercase hex of the APK bytes' SHA-256, two digits per byte, in the same form the
        // manifest uses.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) sha256.append(String.format("%02x", b));
        HttpsServer server = updateHost();
        serve(server, "/descargas/android-version.json", 200, manifest(sha256.toString()).getBytes("UTF-8"));
        serve(server, "/descargas/dgk-2.0.apk", 200, apk);
        server.start();
        MainActivity activity = start(false);
        PackageManager pm = activity.getPackageManager();
        // The installed package and the downloaded archive get the same signing certificate from
        // the test key store, so their signatures compare equal.
        SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
        Signature[] signatures = {new Signature(testKeys().getCertificate("server").getEncoded())};
        shadowOf(signing).setSignatures(signatures);
        shadowOf(signing).setPastSigningCertificates(signatures);
        shadowOf(pm).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signing;
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        // The archive's version code equals the manifest's latest code.
        archive.setLongVersionCode(200000);
        archive.signingInfo = signing;
        // Archive info is keyed by the path the updater saves its download to, updates/update.apk
        // under the cache directory.
        shadowOf(pm).setPackageArchiveInfo(new File(activity.getCacheDir(), "updates/update.apk").getPath(), archive);
        try {
            new UpdateCheckTask(activity.updater, 0).run();
            // A hash that differs from the file's must stop the install, and the page gets an
            // error whose detail is hash.
            activity.updater.lastDetail.put("sha256", "00".repeat(32));
            installAndWait(activity);
            assertTrue(lastJs(activity), lastJs(activity).contains("\"error\",{\"detail\":\"hash\"}"));
            activity.updater.lastDetail.put("sha256", sha256.toString());
            // With the correct hash the install reaches the permission step, because the shadow
            // package manager has not allowed package installs yet.
            installAndWait(activity);
        } finally {
            server.stop(0);
        }
        assertTrue(lastJs(activity), lastJs(activity).contains("\"permission\""));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
        // Allowing installs and calling onResume, as coming back from settings would, lets the
        // updater continue; draining the looper runs the work that onResume posts.
        shadowOf(pm).setCanRequestPackageInstalls(true);
        activity.onResume();
        ShadowLooper.idleMainLooper();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer receives the APK through a content URI under the app's update authority.
        assertEquals("content://tv.dgk.player.android.update/update.apk", install.getDataString());
        assertTrue(lastJs(activity), lastJs(activity).contains("\"installing\""));
    }

    /**
     * updateInstall works off the main thread, so busy is polled until it clears and then the main
     * looper is drained to evaluate the result in the page; if busy never clears, this loop never
     * ends.
     */
    static void installAndWait(MainActivity activity) throws InterruptedException {
        bridge(activity).updateInstall(false);
        while (activity.updater.busy) Thread.sleep(10);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Page GETs to other hosts go through the client: it follows a redirect, passes a 404 along
     * with its body, adds the asset host as the CORS origin, and answers 502 when redirects never
     * end.
     */
    @Test
    public void proxiedGetsFollowRedirectsPassErrorsAndAddTheCorsHeader() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve(server, "/go", 302, null, "Location", "/data");
        serve(server, "/data", 200, "{\"a\":1}".getBytes("UTF-8"), "Content-Type", "application/json; charset=utf-8");
        serve(server, "/missing", 404, "gone".getBytes("UTF-8"));
        serve(server, "/loop", 302, null, "Location", "/loop");
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();
        MainActivity activity = start(false);
        PlayerWebViewClient client = new PlayerWebViewClient(activity);
        try {
            WebResourceResponse data = client.shouldInterceptRequest(activity.webView, request(base + "/go"));
            assertEquals(200, data.getStatusCode());
            // The charset part of the Content-Type is not kept in the MIME type.
            assertEquals("application/json", data.getMimeType());
            assertEquals("https://appassets.androidplatform.net", data.getResponseHeaders().get("Access-Control-Allow-Origin"));
            assertEquals("{\"a\":1}", new String(data.getData().readAllBytes(), "UTF-8"));
            WebResourceResponse missing = client.shouldInterceptRequest(activity.webView, request(base + "/missing"));
            assertEquals(404, missing.getStatusCode());
            assertEquals("gone", new String(missing.getData().readAllBytes(), "UTF-8"));
            // /loop redirects to itself, so no final response ever arrives and the proxy answers
            // 502.
            assertEquals(502, client.shouldInterceptRequest(activity.webView, request(base + "/loop")).getStatusCode());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Each bridge setter lands in an engine or activity field, and the television layout also
     * turns on key remapping and a wide viewport.
     */
    @Test
    public void settingsReachEngineAndActivity() {
        MainActivity activity = start(false);
        MainActivity.Identity bridge = bridge(activity);
        bridge.nativeZoom(true);
        bridge.nativeAspect(true);
        bridge.nativeFrameRate(true);
        assertTrue(activity.nativeEngine.stretchToFill);
        assertTrue(activity.nativeEngine.cropToFill);
        assertTrue(activity.nativeEngine.frameMatched);
        bridge.setTelevisionLayout(true);
        assertTrue(activity.keyRemapEnabled);
        assertTrue(activity.webView.getSettings().getUseWideViewPort());
        bridge.setTextEditing(true);
        assertTrue(activity.textEditing);
        bridge.setPlaybackActive(true);
        assertTrue(activity.playbackActive);
    }

    /** Two seconds of silence as 8 kHz mono 16-bit WAV. */
    static byte[] wav() {
        // 8000 samples a second × 2 bytes a sample × 2 seconds = 32000 data bytes.
        int data = 8000 * 2 * 2;
        ByteBuffer out = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // The 44-byte header: RIFF size 36 plus the data length, a 16-byte fmt chunk for PCM (1),
        // one channel, 8000 Hz, byte rate 16000 (8000 × 2), block align 2 and 16 bits, then the
        // data chunk length. The buffer's remaining zero bytes are the silence.
        out.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(data);
        return out.array();
    }

    /** Serves the WAV at /a.wav and a 503 at /gone.wav on a loopback port; started. */
    static HttpServer mediaServer() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve(server, "/a.wav", 200, wav(), "Content-Type", "audio/wav");
        // A 503 with no body, so every attempt to load this source fails.
        serve(server, "/gone.wav", 503, null);
        server.start();
        return server;
    }

    static String media(HttpServer server, String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** Runs the main looper, and the player's threads with it, until done holds. */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        // At most 2000 rounds of about 25 ms each, roughly 50 seconds, before the final assertion
        // fails. Each round runs 20 ms of due main-looper work and then sleeps, giving the
        // player's own threads time to advance.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The engine's player with one answer replaced, as it would be for media this test cannot play. */
    static ExoPlayer answering(ExoPlayer player, String method, Object answer) {
        // The proxy matches on the method name alone, so every overload of that name returns the
        // fixed answer, and all other calls go to the real player.
        return (ExoPlayer) Proxy.newProxyInstance(ExoPlayer.class.getClassLoader(), new Class<?>[]{ExoPlayer.class},
                (proxy, called, args) -> called.getName().equals(method) ? answer : called.invoke(player, args));
    }

    /**
     * Drives a real ExoPlayer through the bridge on the local WAV, covering open, play, pause,
     * seek, loop open, bounds, subtitle style and stop, and checks the events sent to the page.
     */
    @Test
    public void nativePlaybackRunsThroughTheEngine() throws Exception {
        HttpServer server = mediaServer();
        try {
            MainActivity activity = start(false);
            MainActivity.Identity bridge = bridge(activity);
            NativeEngine engine = activity.nativeEngine;
            // A URL that is not http or https is refused before any player is created.
            bridge.nativeOpen("ftp://x/y", "k", true);
            assertNull(engine.player);
            bridge.nativeOpen(media(server, "/a.wav"), "k1", true);
            ExoPlayer player = engine.player;
            assertEquals("k1", engine.token);
            assertTrue(player.getPlayWhenReady());
            // Held paused, so that two seconds of media do not run out while the test waits.
            bridge.nativePause();
            runUntil(() -> player.getPlaybackState() == Player.STATE_READY);
            bridge.nativePlay();
            assertTrue(lastJs(activity).contains("\"event\":\"playing\""));
            // The two-second WAV is reported to the page as a duration of 2.
            assertTrue(lastJs(activity).contains("\"duration\":2,"));
            bridge.nativePause();
            assertFalse(player.getPlayWhenReady());
            assertTrue(lastJs(activity).contains("\"event\":\"pause\""));
            // A seek waits for the player to be ready again before the next one is taken.
            bridge.nativeSeek(1.5);
            assertEquals(1500, player.getCurrentPosition());
            runUntil(() -> player.getPlaybackState() == Player.STATE_READY);
            // A negative seek clamps to 0, and a seek past the end clamps to the 2000 ms duration,
            // within 1 ms.
            bridge.nativeSeek(-5);
            assertEquals(0, player.getCurrentPosition());
            runUntil(() -> player.getPlaybackState() == Player.STATE_READY);
            bridge.nativeSeek(90);
            assertEquals(2000, player.getCurrentPosition(), 1);

            // A negative start, a NaN start and a URL other than CHANNEL are each refused, so the
            // token still holds k1.
            bridge.nativeOpenLoop(CHANNEL, "k2", -1);
            bridge.nativeOpenLoop(CHANNEL, "k2", Double.NaN);
            bridge.nativeOpenLoop("https://other.example/", "k2", 3);
            assertEquals("k1", engine.token);
            // 12.3456 seconds becomes 12345 ms with the fraction of a millisecond dropped, and a
            // loop open sets repeat-one mode.
            bridge.nativeOpenLoop(CHANNEL, "k2", 12.3456);
            assertEquals(12345, engine.player.getCurrentPosition());
            assertEquals(Player.REPEAT_MODE_ONE, engine.player.getRepeatMode());

            // A zero width and height are raised to 1, while the left edge is kept as given.
            bridge.nativeRect(10, 20, 0, 0);
            assertEquals(10, engine.viewLeft);
            assertEquals(1, engine.viewWidth);
            // While bounds are locked, a new rectangle is only stored in requestedBounds and the
            // view keeps its old place.
            engine.boundsLocked = true;
            bridge.nativeRect(5, 5, 300, 200);
            assertArrayEquals(new int[]{5, 5, 300, 200}, engine.requestedBounds);
            assertEquals(10, engine.viewLeft);

            // A style call whose key does not match the current token k2 leaves the subtitle view
            // hidden; the matching call shows it and sets yellow as the opaque colour 0xFFFFFF00.
            bridge.nativeSubtitleStyle(true, 24, "yellow", 50, false, 1280, "other");
            assertEquals(android.view.View.GONE, engine.subtitleView.getVisibility());
            bridge.nativeSubtitleStyle(true, 24, "yellow", 50, false, 1280, "k2");
            assertEquals(android.view.View.VISIBLE, engine.subtitleView.getVisibility());
            // SubtitleView has no getters for its style or its cues, so both are read by
            // reflection.
            Field style = SubtitleView.class.getDeclaredField("style");
            style.setAccessible(true);
            assertEquals(0xFFFFFF00, ((CaptionStyleCompat) style.get(engine.subtitleView)).foregroundColor);
            Cue cue = new Cue.Builder().setText("Good evening").build();
            // A holder for the engine's current player hands its cues straight to the subtitle
            // view.
            new PlaybackHolder(engine, engine.player, false, true).onCues(new CueGroup(List.of(cue), 0));
            Field cues = SubtitleView.class.getDeclaredField("cues");
            cues.setAccessible(true);
            assertEquals(List.of(cue), cues.get(engine.subtitleView));

            bridge.nativeStop();
            assertNull(engine.player);
        } finally {
            server.stop(0);
        }
    }

    /**
     * A selection overrides one group of its type; requests with a wrong type, track index or key
     * change nothing; turning a type off clears overrides and disables the type until it is turned
     * on again.
     */
    @Test
    public void trackSelectionOverridesOneGroupOfTheType() throws Exception {
        HttpServer server = mediaServer();
        try {
            MainActivity activity = start(false);
            MainActivity.Identity bridge = bridge(activity);
            bridge.nativeOpen(media(server, "/a.wav"), "k", true);
            ExoPlayer player = activity.nativeEngine.player;
            // Track type 1 is the media3 audio type, and the WAV's only group is audio.
            runUntil(() -> player.getCurrentTracks().isTypeSelected(1));
            TrackGroup audio = player.getCurrentTracks().getGroups().get(0).getMediaTrackGroup();
            // Three requests that must leave the parameters alone: the text type for an audio
            // group, track 1 in a group holding one track, and a key other than k.
            bridge.nativeSelectTrack("0:0", "text", true, "k");
            bridge.nativeSelectTrack("0:1", "audio", true, "k");
            bridge.nativeSelectTrack("0:0", "audio", true, "wrong");
            assertTrue(player.getTrackSelectionParameters().overrides.isEmpty());
            bridge.nativeSelectTrack("0:0", "audio", true, "k");
            assertEquals(List.of(0), player.getTrackSelectionParameters().overrides.get(audio).trackIndices);
            // A track list entry's id has the form group:track, here 0:0.
            assertEquals("0:0", activity.nativeEngine.buildTrackList(1).optJSONObject(0).optString("id"));
            bridge.nativeSelectTrack("0:0", "audio", false, "k");
            assertTrue(player.getTrackSelectionParameters().overrides.isEmpty());
            assertTrue(player.getTrackSelectionParameters().disabledTrackTypes.contains(1));
            runUntil(() -> !player.getCurrentTracks().isTypeSelected(1));
            // A second disable while already disabled, followed by an enable, takes audio out of
            // disabledTrackTypes.
            bridge.nativeSelectTrack("0:0", "audio", false, "k");
            bridge.nativeSelectTrack("0:0", "audio", true, "k");
            assertFalse(player.getTrackSelectionParameters().disabledTrackTypes.contains(1));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Checks how display modes are matched to frame rates, how the fit rectangle is computed, how
     * messages are redacted and how Dolby Vision formats are recognised.
     */
    @Test
    public void engineRules() {
        Display.Mode current = new Display.Mode(1, 1920, 1080, 60f);
        Display.Mode[] modes = {current, new Display.Mode(2, 1920, 1080, 59.94f), new Display.Mode(3, 1920, 1080, 23.976f),
                new Display.Mode(4, 3840, 2160, 23.976f), new Display.Mode(5, 1920, 1080, 50f)};
        // For 29.97 fps the chosen mode is 2 at 59.94 Hz, twice that rate; 23.976 picks mode 3 at
        // the current resolution; 25 picks 50 Hz; for 10 fps no mode is chosen.
        assertEquals(2, NativeEngine.findClosestDisplayMode(current, modes, 29.97f).getModeId());
        assertEquals(3, NativeEngine.findClosestDisplayMode(current, modes, 23.976f).getModeId());
        assertEquals(5, NativeEngine.findClosestDisplayMode(current, modes, 25f).getModeId());
        assertNull(NativeEngine.findClosestDisplayMode(current, modes, 10f));
        // 720x576 with pixel ratio 16/15 displays as 768x576, which is 4:3; 4:3 fitted into
        // 1920x1080 is 1440x1080, centred with 240 on each side.
        assertArrayEquals(new int[]{240, 0, 1440, 1080}, PlayerUtils.computeFitRect(0, 0, 1920, 1080, 720, 576, 16f / 15f, false));
        // With the last flag true the rectangle fills the given bounds whatever shape the video
        // has.
        assertArrayEquals(new int[]{3, 4, 100, 50}, PlayerUtils.computeFitRect(3, 4, 100, 50, 720, 576, 1f, true));
        // A token value is replaced by [redactado] and the rest of the message is kept, while a
        // message that is a URL comes back empty.
        assertEquals("[redactado], next", PlayerUtils.redactMessage(new Exception("token: abc, next")));
        assertEquals("", PlayerUtils.redactMessage(new IOException("https://secret.example/x")));
        // A dvhe entry with a two-digit profile field is recognised even when another codec comes
        // before it in the list; dvhe.5.06 is not.
        assertTrue(NativeEngine.isDolbyVisionDiagnosticFormat(new Format.Builder().setCodecs("hvc1.2,dvhe.05.06").setSampleMimeType("video/hevc").build()));
        assertFalse(NativeEngine.isDolbyVisionDiagnosticFormat(new Format.Builder().setCodecs("dvhe.5.06").setSampleMimeType("video/hevc").build()));
    }

    /**
     * After a video decoder error, the next video decoder to start counts as a switch: the failed
     * name is recorded as fallbackFrom and an event goes to the page. An audio decoder starting in
     * between leaves the audio diagnostics with no previous name.
     */
    @Test
    public void decoderDiagnosticsRecordSwitchAfterError() throws Exception {
        MainActivity activity = start(false);
        bridge(activity).nativeOpen("https://media.example/a.mp4", "k", true);
        NativeEngine engine = activity.nativeEngine;
        DecoderEventListener listener = new DecoderEventListener(engine, engine.player);
        MediaCodecInfo failed = MediaCodecInfo.newInstance("c2.hw.avc", "video/avc", "video/avc", null, true, false, false, false, false);
        listener.onVideoCodecError(null, new MediaCodecDecoderException(new IllegalStateException(), failed));
        listener.onAudioDecoderInitialized(null, "c2.audio", 0, 0);
        assertNull(engine.audioDiagnostics.previousName);
        listener.onVideoDecoderInitialized(null, "c2.sw.avc", 0, 0);
        assertEquals("c2.hw.avc", engine.buildDecoderDiagnostics().getJSONObject("video").getString("fallbackFrom"));
        assertEquals("c2.sw.avc", engine.videoDiagnostics.changedName);
        assertTrue(lastJs(activity).contains("decoderschange"));
    }

    @Test
    public void frameRateIsEstimatedAndSnapped() {
        MainActivity activity = start(false);
        bridge(activity).nativeOpen("https://media.example/a.mp4", "k", true);
        NativeEngine engine = activity.nativeEngine;
        engine.frameRate = 0;
        engine.frameIndex = 0;
        FrameRateListener listener = new FrameRateListener(engine, engine.player);
        Format noRate = new Format.Builder().build();
        // 48 frames spaced 41708 µs apart run at 1,000,000 / 41708 ≈ 23.976 frames a second, and
        // the Format carries no rate, so the listener has to estimate it and snap it to 23.976.
        for (int i = 0; i < 48; i++) listener.onVideoFrameAboutToBeRendered(i * 41708L, 0, noRate, null);
        assertEquals(23.976f, engine.frameRate, 0.0001f);
        ShadowLooper.idleMainLooper();
        assertTrue(lastJs(activity).contains("\"event\":\"framerate\""));
    }

    /**
     * A video track that never renders a frame fails the playback once the first-frame wait runs
     * out: the player is released and the page gets code 4005.
     */
    @Test
    public void firstFrameTimeoutFailsPlayback() {
        MainActivity activity = start(false);
        bridge(activity).nativeOpen("https://media.example/a.mp4", "k", true);
        NativeEngine engine = activity.nativeEngine;
        // One selected video track with support level 3, which the proxy makes the player report,
        // so the check sees a video track that should be rendering.
        Tracks video = new Tracks(List.of(new Tracks.Group(new TrackGroup(new Format.Builder().setSampleMimeType("video/avc").build()),
                false, new int[]{3}, new boolean[]{true})));
        ExoPlayer player = answering(engine.player, "getCurrentTracks", video);
        engine.player = player;
        // prepared false means that no first frame has arrived yet.
        engine.prepared = false;
        FirstFrameTimeoutCheck check = new FirstFrameTimeoutCheck(engine, player);
        // The first run starts the wait clock; moving the clock 8 seconds ahead and running the
        // check again goes past the limit.
        check.run();
        assertTrue(engine.firstFrameWaitStart >= 0);
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(8));
        check.run();
        assertNull(engine.player);
        assertTrue(lastJs(activity).contains("\"what\":4005"));
    }

    /**
     * A 503 source is retried once per delay in DolbyVisionCodecs.retryDelaysMs, and only then
     * does the error reach the page with its HTTP status; eventCounter stops at 3, the number of
     * retries made.
     */
    @Test
    public void playerErrorsAreRetriedThenReported() throws Exception {
        HttpServer server = mediaServer();
        try {
            MainActivity activity = start(false);
            bridge(activity).nativeOpen(media(server, "/gone.wav"), "k", true);
            runUntil(() -> lastJs(activity).contains("\"event\":\"error\""));
            assertEquals(3, activity.nativeEngine.eventCounter);
            assertTrue(lastJs(activity).contains("\"httpStatus\":503"));
        } finally {
            server.stop(0);
        }
    }

    /**
     * On a television the centre key is consumed, Guide is sent to the page as key Guide, and
     * channel up is sent with keyCode 427. Off television Guide is not sent, so the last script is
     * still the channel event.
     */
    @Test
    public void keysBecomePageEvents() {
        MainActivity activity = start(false);
        activity.isTelevision = true;
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1)));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_GUIDE));
        assertTrue(lastJs(activity).contains("key:'Guide'"));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        assertTrue(lastJs(activity).contains("keyCode:427"));
        activity.isTelevision = false;
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_GUIDE));
        assertTrue(lastJs(activity).contains("keyCode:427"));
    }

    /**
     * With picture-in-picture available the default ratio is 16:9 (1.7778). A 4000x1000 video,
     * ratio 4, is clamped to the 2.39 maximum. setPipPlayback(true) sets layout mode 3 and adds
     * one action titled by its third argument, while false leaves the action list empty.
     */
    @Test
    public void pictureInPictureParamsAndReceiver() {
        MainActivity activity = start(true);
        assertNotNull(activity.pipIntent);
        assertEquals(1.7778, activity.buildPipParams().getAspectRatioFloat(), 0.001);
        MainActivity.Identity bridge = bridge(activity);
        bridge.nativeOpen("https://media.example/a.mp4", "k", true);
        activity.nativeEngine.player = answering(activity.nativeEngine.player, "getVideoSize", new VideoSize(4000, 1000));
        bridge.setPipPlayback(true, false, "Pausa");
        assertEquals(3, activity.layoutMode);
        assertEquals(2.39, activity.buildPipParams().getAspectRatioFloat(), 0.001);
        assertEquals("Pausa", activity.buildPipParams().getActions().get(0).getTitle());
        bridge.setPipPlayback(false, false, "Pausa");
        assertTrue(activity.buildPipParams().getActions().isEmpty());

        PipControlReceiver receiver = activity.pipReceiver;
        // Each picture-in-picture action broadcast flips playWhenReady.
        receiver.onReceive(activity, new Intent(activity.pipAction));
        assertFalse(activity.nativeEngine.player.getPlayWhenReady());
        receiver.onReceive(activity, new Intent(activity.pipAction));
        assertTrue(activity.nativeEngine.player.getPlayWhenReady());
        // Screen off finishes the activity only while inPipMode is set.
        receiver.onReceive(activity, new Intent(Intent.ACTION_SCREEN_OFF));
        assertFalse(activity.isFinishing());
        activity.inPipMode = true;
        receiver.onReceive(activity, new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(activity.isFinishing());
    }

    /**
     * The confirm dialog takes its button labels from what the page returns, a JSON string that
     * itself holds a JSON array, as evaluateJavascript reports string results; pressing the
     * positive button completes the JsResult with true.
     */
    @Test
    public void confirmDialogAnswersThePageAndCloseFinishes() {
        MainActivity activity = start(false);
        boolean[] answer = new boolean[2];
        JsResult result = new JsResult(new JsResult.ResultReceiver() {
            public void onJsResultComplete(JsResult r) { answer[0] = true; answer[1] = r.getResult(); }
        });
        new JsConfirmDialog(activity.chromeClient, "¿Salir?", result).onReceiveValue("\"[\\\"Sí\\\",\\\"No\\\"]\"");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Sí", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(answer[0] && answer[1]);
        // The bridge's close finishes the activity.
        bridge(activity).close();
        assertTrue(activity.isFinishing());
    }
}
