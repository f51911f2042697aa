/*
 * Downloads, checks and hands over an app update. Small bodies are read into memory with a 64 KiB
 * cap, while the APK is streamed to a file and progress is reported as it arrives. verifyApk
 * checks a downloaded archive against the installed package's name, version and signing
 * certificates, and install starts the system installer on it. Every status reaches the page as a
 * script call posted to the web view. The volatile fields let other threads see writes to them; of
 * these, this class only sets awaitingPermission.
 */
package tv.dgk.player.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.json.JSONObject;

final class Updater {
    public final MainActivity activity;
    public final PlayerWebView webView;
    public volatile boolean busy;
    /**
     * Set to true by install when the system has not yet allowed this app to install packages,
     * just before the settings screen is opened.
     */
    public volatile boolean awaitingPermission;
    public volatile JSONObject lastDetail;

    public Updater(MainActivity activity, PlayerWebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * Uses the long version code on Android 9 and later and the int field before that; any lookup
     * failure returns the fixed fallback 100023.
     */
    public static long getVersionCode(Activity activity) {
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return packageInfo.getLongVersionCode();
            }
            //noinspection deprecation
            return packageInfo.versionCode;
        } catch (Exception e) {
            return 100023;
        }
    }

    /**
     * Makes a single GET with redirects off, so a 3xx fails with "http" just like any other status
     * that is not 200. The connection is disconnected in finally whether the read succeeds or
     * throws.
     */
    public static byte[] downloadBytes(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        connection.setRequestProperty("Cache-Control", "no-cache");
        int statusCode;
        try {
            statusCode = connection.getResponseCode();
            if (statusCode != 200) {
                throw new IOException("http");
            }
            try (InputStream input = connection.getInputStream()) {
                // One spare byte lets a body over the 64 KiB limit be detected
                byte[] buffer = new byte[65537];
                int length = 0;
                int readByte;
                // Example: a body of exactly 65,536 bytes ends when read returns -1 and is
                // returned whole. A 65,537th byte pushes length past the limit and throws "size".
                while ((readByte = input.read(buffer, length, buffer.length - length)) > 0) {
                    length += readByte;
                    if (length > 65536) {
                        throw new IOException("size");
                    }
                }
                // Trims the result to the bytes actually read; an empty body gives an empty array.
                return Arrays.copyOf(buffer, length);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Streams the body into file and fails on any status that is not 200, redirects included. Both
     * the announced size and the received byte count are capped at 200 MiB. maxBytes is used only
     * when Content-Length is missing or not positive, both as the total for progress and in the
     * size check.
     */
    public final void downloadFile(URL url, File file, long maxBytes) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        int statusCode;
        statusCode = connection.getResponseCode();
        if (statusCode != 200) {
            connection.disconnect();
            throw new IOException("http " + statusCode);
        }
        long length = connection.getContentLengthLong();
        // Example: with no Content-Length and maxBytes of 10,000,000, a server that sends
        // 5,000,000 bytes reports progress up to 50.
        if (length <= 0) {
            length = maxBytes;
        }
        if (length > 200 * 1024 * 1024) {
            connection.disconnect();
            throw new IOException("size");
        }
        try {
            // The file is closed before disconnect runs; a failure partway through leaves the
            // partial file on disk.
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                long total = 0;
                int readByte;
                int progress = -1;
                int progressPct;
                while ((readByte = input.read(buffer)) > 0) {
                    total += readByte;
                    if (total > 200 * 1024 * 1024) {
                        throw new IOException("size");
                    }
                    output.write(buffer, 0, readByte);
                    // When both Content-Length and maxBytes are not positive, no progress events
                    // are sent at all.
                    if (length > 0) {
                        // Reports progress only when the percentage changes
                        progressPct = (int) (total * 100 / length);
                        if (progressPct != progress) {
                            progress = progressPct;
                            sendStatus("progress", Integer.toString(Math.min(100, progressPct)));
                        }
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Hashes the whole file in 64 KiB chunks and returns 64 lowercase hex characters, two for each
     * digest byte.
     */
    public static String sha256Hex(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int readByte;
            while ((readByte = input.read(buffer)) > 0) {
                digest.update(buffer, 0, readByte);
            }
        }
        StringBuilder hex = new StringBuilder();
        // For a Byte argument, %02x prints negative values as unsigned, so -1 becomes "ff".
        for (byte readByte : digest.digest()) {
            hex.append(String.format("%02x", readByte));
        }
        return hex.toString();
    }

    /**
     * On Android 9 and later it returns the current signers when there are several, and the
     * certificate history when there is one. It returns null when signing info is absent. Older
     * versions return the legacy signatures array.
     */
    public static Signature[] getSignatures(PackageInfo packageInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (packageInfo.signingInfo == null || packageInfo.signingInfo.hasMultipleSigners()) {
                return packageInfo.signingInfo == null ? null : packageInfo.signingInfo.getApkContentsSigners();
            }
            return packageInfo.signingInfo.getSigningCertificateHistory();
        }
        //noinspection deprecation
        return packageInfo.signatures;
    }

    // The APK must be this package, exactly the announced newer version, and signed with the same certificates
    public final void verifyApk(File apk, long manifestVersion) throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
        // The archive and the installed package are read with the same flag so that their
        // signature lists can be compared.
        PackageManager packageManager = activity.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo installer = packageManager.getPackageArchiveInfo(apk.getPath(), flags);
        PackageInfo installed = packageManager.getPackageInfo(activity.getPackageName(), flags);
        if (installer == null || !activity.getPackageName().equals(installer.packageName)) {
            throw new IOException("package");
        }
        long installerVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? installer.getLongVersionCode() : installer.versionCode;
        // The archive's version must equal the announced version and be greater than the running
        // one. Example: with 41 installed and 42 announced, only an APK declaring 42 passes.
        if (installerVersion != manifestVersion || installerVersion <= getVersionCode(activity)) {
            throw new IOException("version");
        }
        Signature[] installerSignatures = getSignatures(installer), installedSignatures = getSignatures(installed);
        // The lists must be non-empty and of equal length. They are then compared pairwise by
        // SHA-256 fingerprint, so the same certificates in a different order fail.
        if (installerSignatures == null || installedSignatures == null || installerSignatures.length == 0 || installerSignatures.length != installedSignatures.length) {
            throw new IOException("signature");
        }
        for (int i = 0; i < installerSignatures.length; i++) {
            byte[] installerFP = MessageDigest.getInstance("SHA-256").digest(installerSignatures[i].toByteArray()),
                installedFP = MessageDigest.getInstance("SHA-256").digest(installedSignatures[i].toByteArray());
            if (!Arrays.equals(installerFP, installedFP)) {
                throw new IOException("signature");
            }
        }
    }

    public final void sendStatus(String status, String detail) {
        JSONObject payload = new JSONObject();
        // The catch absorbs the checked JSONException; if put fails, the payload is sent empty.
        try {
            payload.put("detail", detail);
        } catch (Exception ignored) {
        }
        dispatchEvent(status, payload);
    }

    public final void dispatchEvent(String status, JSONObject payload) {
        // Example: status "progress" with detail "50" yields
        // window.DGKUpdateNative&&DGKUpdateNative("progress",{"detail":"50"}); the leading check
        // skips the call when the page defines no handler.
        String escapedQuotedString = JSONObject.quote(status), jsonString = payload.toString(),
            js = "window.DGKUpdateNative&&DGKUpdateNative(" + escapedQuotedString + "," + jsonString + ");";
        // View.post queues the task on the view's message queue, so callers on any thread can use
        // this.
        webView.post(new UpdateDownloadTask(this, js, 1));
    }

    public final void install() {
        // From Android 8, installing needs this app's unknown-sources permission. Without it, the
        // code reports "permission", opens that setting (or the general security settings if that
        // fails) and returns without installing, so install must be called again later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            awaitingPermission = true;
            sendStatus("permission", "");
            try {
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
            } catch (Exception unused) {
                try {
                    activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                } catch (Exception ignored) {
                }
            }
            return;
        }
        try {
            // Grants the installer read access to the content URI. "installing" is sent only after
            // startActivity returns; any exception reports "error" with detail "installer".
            activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(UpdateProvider.getUpdateUri(activity), "application/vnd.android.package-archive").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
            sendStatus("installing", "");
        } catch (Exception e) {
            sendStatus("error", "installer");
        }
    }
}
