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

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.Map;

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

import B.DecoderException;
import n.TrackGroup;
import n.V_2;
import n.W_2;
import n.Z_2;
import receivers.PipControlReceiver;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    static final String CHANNEL = "https://demo.tvservice.example/v1/canales/1.m3u8";

    static MainActivity start(boolean pip) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, pip);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static MainActivity.Identity bridge(MainActivity activity) {
        return (MainActivity.Identity) shadowOf(activity.webView).getJavascriptInterface("DGKAndroid");
    }

    static String lastJs(MainActivity activity) {
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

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

    @Test
    public void startLoadsPageAndClearsCacheOncePerGeneration() {
        MainActivity activity = start(false);
        assertEquals("https://appassets.androidplatform.net/index.html", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(100023, activity.getSharedPreferences("dgktv-ui-version", Context.MODE_PRIVATE).getInt("assets", 0));
        assertNotNull(activity.splashView);
    }

    @Test
    public void webViewClientServesAssetsBlocksNavigationAndRemovesSplash() throws IOException {
        MainActivity activity = start(false);
        PlayerWebViewClient client = new PlayerWebViewClient(activity);
        WebResourceResponse page = client.shouldInterceptRequest(activity.webView, request("https://appassets.androidplatform.net/"));
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("DGKAndroid"));
        assertEquals(404, client.shouldInterceptRequest(activity.webView, request("https://appassets.androidplatform.net/../x.js")).getStatusCode());
        assertEquals(404, client.shouldInterceptRequest(activity.webView, request("https://appassets.androidplatform.net/none.js")).getStatusCode());
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://elsewhere.example/")));
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://appassets.androidplatform.net/a.html")));
        client.onPageCommitVisible(activity.webView, "https://appassets.androidplatform.net/index.html");
        assertNull(activity.splashView);
        assertEquals(-1, activity.playerContainer.indexOfChild(activity.splashView));
    }

    @Test
    public void identityAnswers() {
        MainActivity activity = start(false);
        MainActivity.Identity bridge = bridge(activity);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        assertEquals("", bridge.deviceId());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
        String id = bridge.deviceId();
        assertEquals(36, id.length());
        assertEquals(id, bridge.deviceId());
        assertEquals("1.0.20", bridge.versionName());
        assertEquals(Long.toString(Updater.getVersionCode(activity)), bridge.versionCode());
        assertEquals("35", bridge.androidApi());
        assertFalse(bridge.isTelevision());
    }

    @Test
    public void pairingNeedsBrowserAndPortalPatternAndPrivacyFallsBackToSpanish() {
        MainActivity activity = start(false);
        MainActivity.Identity bridge = bridge(activity);
        String portal = "https://player-service.example/whitelist/portal.php#pair=" + "a1".repeat(32);
        assertFalse(bridge.canOpenPairing());
        assertFalse(bridge.openPairing(portal));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://tvservice.example/whitelist/portal.php")).addCategory(Intent.CATEGORY_BROWSABLE), browser);
        assertTrue(bridge.canOpenPairing());
        assertFalse(bridge.openPairing(portal + "0"));
        assertTrue(bridge.openPairing(portal));
        assertEquals(portal, shadowOf(activity).getNextStartedActivity().getDataString());
        bridge.openPrivacy("pt");
        assertEquals("https://player-site.example/whitelist/privacy.php?lang=es", shadowOf(activity).getNextStartedActivity().getDataString());
        bridge.openPrivacy("de");
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("lang=de"));
    }

    @Test
    public void updateDownloadChecksStatusAndSize() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve(server, "/ok", 200, "{\"latest\":{}}".getBytes("UTF-8"));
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
        server.createContext(path, exchange -> {
            for (int i = 0; i < headers.length; i += 2) exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
            exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    static KeyStore testKeys() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (java.io.InputStream in = new java.io.FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, "changeit".toCharArray());
        }
        return keys;
    }

    /** The update host on this machine's port 443, with the test trust store's key; not yet started. */
    static HttpsServer updateHost() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(testKeys(), "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return server;
    }

    static String manifest(String sha256) {
        return "{\"minimum_version_code\":7,\"latest\":{\"version_code\":200000,\"version_name\":\"2.0\","
                + "\"url\":\"https://player-service.example/descargas/dgk-2.0.apk\",\"sha256\":\"" + sha256 + "\"}}";
    }

    static String assertThrowsIo(String url) throws Exception {
        try {
            Updater.downloadBytes(new URL(url));
        } catch (IOException expected) {
            return expected.getMessage();
        }
        throw new AssertionError("no IOException for " + url);
    }

    @Test
    public void updateCheckReadsTheManifestFromTheUpdateHost() throws Exception {
        HttpsServer server = updateHost();
        serve(server, "/descargas/android-version.json", 200, manifest("ab".repeat(32)).getBytes("UTF-8"));
        server.start();
        MainActivity activity = start(false);
        try {
            new UpdateCheckTask(activity.updater, 0).run();
        } finally {
            server.stop(0);
        }
        ShadowLooper.idleMainLooper();
        String js = lastJs(activity);
        assertTrue(js, js.startsWith("window.DGKUpdateNative&&DGKUpdateNative(\"check\""));
        assertTrue(js, js.contains("\"ok\":true") && js.contains("\"latest_code\":200000") && js.contains("\"minimum_code\":7"));
        assertEquals("2.0", activity.updater.lastDetail.getString("version_name"));
    }

    @Test
    public void updateInstallIsGuardedWhileBusy() {
        MainActivity activity = start(false);
        activity.updater.lastDetail = null;
        bridge(activity).updateInstall(false);
        assertFalse(activity.updater.busy);
    }

    @Test
    public void updateInstallVerifiesTheApkThenInstallsOncePermitted() throws Exception {
        byte[] apk = "update archive".getBytes("UTF-8");
        StringBuilder sha256 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) sha256.append(String.format("%02x", b));
        HttpsServer server = updateHost();
        serve(server, "/descargas/android-version.json", 200, manifest(sha256.toString()).getBytes("UTF-8"));
        serve(server, "/descargas/dgk-2.0.apk", 200, apk);
        server.start();
        MainActivity activity = start(false);
        PackageManager pm = activity.getPackageManager();
        SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
        Signature[] signatures = {new Signature(testKeys().getCertificate("server").getEncoded())};
        shadowOf(signing).setSignatures(signatures);
        shadowOf(signing).setPastSigningCertificates(signatures);
        shadowOf(pm).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signing;
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        archive.setLongVersionCode(200000);
        archive.signingInfo = signing;
        shadowOf(pm).setPackageArchiveInfo(new File(activity.getCacheDir(), "updates/update.apk").getPath(), archive);
        try {
            new UpdateCheckTask(activity.updater, 0).run();
            activity.updater.lastDetail.put("sha256", "00".repeat(32));
            installAndWait(activity);
            assertTrue(lastJs(activity), lastJs(activity).contains("\"error\",{\"detail\":\"hash\"}"));
            activity.updater.lastDetail.put("sha256", sha256.toString());
            installAndWait(activity);
        } finally {
            server.stop(0);
        }
        assertTrue(lastJs(activity), lastJs(activity).contains("\"permission\""));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(pm).setCanRequestPackageInstalls(true);
        activity.onResume();
        ShadowLooper.idleMainLooper();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://tv.dgk.player.android.update/update.apk", install.getDataString());
        assertTrue(lastJs(activity), lastJs(activity).contains("\"installing\""));
    }

    static void installAndWait(MainActivity activity) throws InterruptedException {
        bridge(activity).updateInstall(false);
        while (activity.updater.busy) Thread.sleep(10);
        ShadowLooper.idleMainLooper();
    }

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
            assertEquals("application/json", data.getMimeType());
            assertEquals("https://appassets.androidplatform.net", data.getResponseHeaders().get("Access-Control-Allow-Origin"));
            assertEquals("{\"a\":1}", new String(data.getData().readAllBytes(), "UTF-8"));
            WebResourceResponse missing = client.shouldInterceptRequest(activity.webView, request(base + "/missing"));
            assertEquals(404, missing.getStatusCode());
            assertEquals("gone", new String(missing.getData().readAllBytes(), "UTF-8"));
            assertEquals(502, client.shouldInterceptRequest(activity.webView, request(base + "/loop")).getStatusCode());
        } finally {
            server.stop(0);
        }
    }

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

    @Test
    public void nativePlaybackRunsThroughTheEngine() {
        MainActivity activity = start(false);
        MainActivity.Identity bridge = bridge(activity);
        NativeEngine engine = activity.nativeEngine;
        bridge.nativeOpen("ftp://x/y", "k", true);
        assertNull(engine.player);
        bridge.nativeOpen("https://media.example/a.mp4", "k1", true);
        assertNotNull(engine.player);
        assertEquals("k1", engine.token);
        assertTrue(engine.player.isReady());
        assertTrue(engine.prepared);
        bridge.nativePause();
        assertFalse(engine.player.x());
        assertTrue(lastJs(activity).contains("\"event\":\"pause\""));
        bridge.nativePlay();
        assertTrue(lastJs(activity).contains("\"event\":\"playing\""));

        bridge.nativeOpenLoop(CHANNEL, "k2", -1);
        bridge.nativeOpenLoop(CHANNEL, "k2", Double.NaN);
        bridge.nativeOpenLoop("https://other.example/", "k2", 3);
        assertEquals("k1", engine.token);
        bridge.nativeOpenLoop(CHANNEL, "k2", 12.3456);
        assertEquals(12345, engine.player.getCurrentPosition());
        assertEquals(1, engine.player.C);
        engine.player.durationMs = 60000;
        bridge.nativeSeek(90);
        assertEquals(60000, engine.player.getCurrentPosition());
        bridge.nativeSeek(-5);
        assertEquals(0, engine.player.getCurrentPosition());

        bridge.nativeRect(10, 20, 0, 0);
        assertEquals(10, engine.viewLeft);
        assertEquals(1, engine.viewWidth);
        engine.seekPending = true;
        bridge.nativeRect(5, 5, 300, 200);
        assertArrayEquals(new int[]{5, 5, 300, 200}, engine.cachedArray);
        assertEquals(10, engine.viewLeft);

        bridge.nativeSubtitleStyle(true, 24, "yellow", 50, false, 1280, "other");
        assertEquals(android.view.View.GONE, engine.subtitleView.getVisibility());
        bridge.nativeSubtitleStyle(true, 24, "yellow", 50, false, 1280, "k2");
        assertEquals(android.view.View.VISIBLE, engine.subtitleView.getVisibility());
        assertEquals(0xFFFFFF00, engine.subtitleView.style.foregroundColor);

        bridge.nativeStop();
        assertNull(engine.player);
    }

    @Test
    public void trackSelectionOverridesOneGroupOfTheType() {
        MainActivity activity = start(false);
        MainActivity.Identity bridge = bridge(activity);
        bridge.nativeOpen("https://media.example/a.mp4", "k", true);
        u.C_2 player = activity.nativeEngine.player;
        n.n_2 en = new n.n_2("English", "en", 1, "mp4a.40.2", "audio/mp4a-latm", -1, -1, 2, -1f);
        n.n_2 es = new n.n_2("Español", "es", 0, "mp4a.40.2", "audio/mp4a-latm", -1, -1, 2, -1f);
        player.tracks = new W_2(List.of(
                new V_2(new TrackGroup(2, new n.n_2(null, null, 0, "avc1.64001f", "video/avc", 1920, 1080, -1, 25f)), new int[]{4}, new boolean[]{true}),
                new V_2(new TrackGroup(1, en, es), new int[]{4, 4}, new boolean[]{true, false})));
        bridge.nativeSelectTrack("1:1", "audio", true, "k");
        assertArrayEquals(new boolean[]{false, true}, player.u().a.get(1).e);
        assertTrue(lastJs(activity).contains("\"event\":\"trackschange\""));
        bridge.nativeSelectTrack("0:0", "audio", true, "k");
        bridge.nativeSelectTrack("1:2", "audio", true, "k");
        bridge.nativeSelectTrack("1:0", "audio", true, "wrong");
        assertArrayEquals(new boolean[]{false, true}, player.u().a.get(1).e);
        assertEquals("1:1", activity.nativeEngine.buildTrackList(1).optJSONObject(1).optString("id"));
        bridge.nativeSelectTrack("1:1", "audio", false, "k");
        assertArrayEquals(new boolean[]{false, false}, player.u().a.get(1).e);
    }

    @Test
    public void engineRules() {
        Display.Mode current = new Display.Mode(1, 1920, 1080, 60f);
        Display.Mode[] modes = {current, new Display.Mode(2, 1920, 1080, 59.94f), new Display.Mode(3, 1920, 1080, 23.976f),
                new Display.Mode(4, 3840, 2160, 23.976f), new Display.Mode(5, 1920, 1080, 50f)};
        assertEquals(2, NativeEngine.findClosestDisplayMode(current, modes, 29.97f).getModeId());
        assertEquals(3, NativeEngine.findClosestDisplayMode(current, modes, 23.976f).getModeId());
        assertEquals(5, NativeEngine.findClosestDisplayMode(current, modes, 25f).getModeId());
        assertNull(NativeEngine.findClosestDisplayMode(current, modes, 10f));
        assertArrayEquals(new int[]{240, 0, 1440, 1080}, PlayerUtils.computeFitRect(0, 0, 1920, 1080, 720, 576, 16f / 15f, false));
        assertArrayEquals(new int[]{3, 4, 100, 50}, PlayerUtils.computeFitRect(3, 4, 100, 50, 720, 576, 1f, true));
        assertEquals("[redactado], next", PlayerUtils.redactMessage(new Exception("token: abc, next")));
        assertEquals("", PlayerUtils.redactMessage(new IOException("https://secret.example/x")));
        assertTrue(NativeEngine.isDolbyVisionDiagnosticFormat(new n.n_2(null, null, 0, "hvc1.2,dvhe.05.06", "video/hevc", 0, 0, -1, -1f)));
        assertFalse(NativeEngine.isDolbyVisionDiagnosticFormat(new n.n_2(null, null, 0, "dvhe.5.06", "video/hevc", 0, 0, -1, -1f)));
    }

    @Test
    public void decoderDiagnosticsRecordSwitchAfterError() throws Exception {
        MainActivity activity = start(false);
        bridge(activity).nativeOpen("https://media.example/a.mp4", "k", true);
        NativeEngine engine = activity.nativeEngine;
        DecoderEventListener listener = new DecoderEventListener(engine, engine.player);
        listener.onVideoDecoderError(new DecoderException("failed", new DecoderException.Detail("c2.hw.avc")));
        listener.onAudioDecoderChanged("c2.audio");
        assertNull(engine.audioDiagnostics.previousName);
        listener.onVideoDecoderChanged("c2.sw.avc");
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
        for (int i = 0; i < 48; i++) listener.onFrame(i * 41708L, 0, null, null);
        assertEquals(23.976f, engine.frameRate, 0.0001f);
        ShadowLooper.idleMainLooper();
        assertTrue(lastJs(activity).contains("\"event\":\"framerate\""));
    }

    @Test
    public void firstFrameTimeoutFailsPlayback() {
        MainActivity activity = start(false);
        bridge(activity).nativeOpen("https://media.example/a.mp4", "k", true);
        NativeEngine engine = activity.nativeEngine;
        u.C_2 player = engine.player;
        player.tracks = new W_2(List.of(new V_2(new TrackGroup(2, new n.n_2(null, null, 0, "avc1", "video/avc", 1920, 1080, -1, -1f)), new int[]{4}, new boolean[]{true})));
        engine.prepared = false;
        FirstFrameTimeoutCheck check = new FirstFrameTimeoutCheck(engine, player);
        check.run();
        assertTrue(engine.pendingSeekTime >= 0);
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(8));
        check.run();
        assertNull(engine.player);
        assertTrue(lastJs(activity).contains("\"what\":4005"));
    }

    @Test
    public void playerErrorsAreRetriedThenReported() {
        MainActivity activity = start(false);
        bridge(activity).nativeOpen("https://media.example/a.mp4", "k", true);
        NativeEngine engine = activity.nativeEngine;
        PlaybackHolder holder = (PlaybackHolder) engine.player.l.listeners.get(0);
        n.F_2 error = new n.F_2("io", new s.u_2(503, "unavailable"), 2004, 0);
        for (int i = 0; i < 3; i++) holder.onPlayerError(error);
        assertEquals(3, engine.eventCounter);
        assertFalse(lastJs(activity).contains("\"event\":\"error\""));
        holder.onPlayerError(error);
        assertTrue(lastJs(activity).contains("\"httpStatus\":503"));
    }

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

    @Test
    public void pictureInPictureParamsAndReceiver() {
        MainActivity activity = start(true);
        assertNotNull(activity.pipIntent);
        assertEquals(1.7778, activity.buildPipParams().getAspectRatioFloat(), 0.001);
        MainActivity.Identity bridge = bridge(activity);
        bridge.nativeOpen("https://media.example/a.mp4", "k", true);
        activity.nativeEngine.player.Z = new Z_2(4000, 1000, 1f);
        bridge.setPipPlayback(true, false, "Pausa");
        assertEquals(3, activity.layoutMode);
        assertEquals(2.39, activity.buildPipParams().getAspectRatioFloat(), 0.001);
        assertEquals("Pausa", activity.buildPipParams().getActions().get(0).getTitle());
        bridge.setPipPlayback(false, false, "Pausa");
        assertTrue(activity.buildPipParams().getActions().isEmpty());

        PipControlReceiver receiver = activity.pipReceiver;
        receiver.onReceive(activity, new Intent(activity.pipAction));
        assertFalse(activity.nativeEngine.player.x());
        receiver.onReceive(activity, new Intent(activity.pipAction));
        assertTrue(activity.nativeEngine.player.x());
        receiver.onReceive(activity, new Intent(Intent.ACTION_SCREEN_OFF));
        assertFalse(activity.isFinishing());
        activity.inPipMode = true;
        receiver.onReceive(activity, new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(activity.isFinishing());
    }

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
        bridge(activity).close();
        assertTrue(activity.isFinishing());
    }
}
