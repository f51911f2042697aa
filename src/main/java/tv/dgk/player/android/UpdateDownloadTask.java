/*
 * Runs one update job, chosen by kind. Kind 0 downloads and verifies the APK described by a
 * manifest entry, then hands installation to the UI thread. Any other value evaluates the payload
 * as JavaScript in the updater's WebView.
 */
package tv.dgk.player.android;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.json.JSONObject;

public final class UpdateDownloadTask implements Runnable {
    public UpdateDownloadTask(Updater updater, Object payload, int kind) {
        this.kind = kind;
        this.updater = updater;
        this.payload = payload;
    }

    public final int kind;
    public final Updater updater;

    public final Object payload;

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                Updater updater = this.updater;
                JSONObject latest = (JSONObject) payload;
                try {
                    long code = latest.getLong("version_code");
                    // An entry whose version_code is not above the installed one is refused before
                    // any download.
                    if (code <= Updater.getVersionCode(updater.activity)) throw new IOException("not newer");
                    File dir = new File(updater.activity.getCacheDir(), "updates");
                    if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("no dir");
                    File apk = new File(dir, "update.apk");
                    String expected = latest.getString("sha256");
                    // A cached update.apk is reused only when its SHA-256 matches the expected
                    // hash. Otherwise the file is fetched again into update.part.
                    if (!apk.isFile() || !expected.equals(Updater.sha256Hex(apk))) {
                        File part = new File(dir, "update.part");
                        updater.downloadFile(new URL(latest.getString("url")), part, latest.optLong("bytes", 0));
                        if (!expected.equals(Updater.sha256Hex(part))) {
                            part.delete();
                            throw new IOException("hash");
                        }
                        // The old APK is removed first so that the verified part file can take its
                        // name.
                        if (apk.exists()) apk.delete();
                        if (!part.renameTo(apk)) throw new IOException("rename");
                    }
                    updater.verifyApk(apk, code);
                    // UpdateCheckTask with kind 1 calls install on the UI thread.
                    updater.activity.runOnUiThread(new UpdateCheckTask(updater, 1));
                } catch (Exception error) {
                    updater.sendStatus("error", error.getMessage() == null ? "" : error.getMessage());
                } finally {
                    // busy is cleared whether the job succeeded or failed.
                    updater.busy = false;
                }
                break;
            }
            default:
                updater.webView.evaluateJavascript((String) payload, null);
                break;
        }
    }
}
