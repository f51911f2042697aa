/*
 * Runs one of two update steps, chosen by kind. Kind 0 fetches the version manifest, checks its
 * latest entry and reports the result as a check event. Any other value starts the install.
 */
package tv.dgk.player.android;

import java.io.IOException;
import java.net.URL;

import org.json.JSONObject;

public final class UpdateCheckTask implements Runnable {
    public UpdateCheckTask(Updater updater, int kind) {
        this.kind = kind;
        this.updater = updater;
    }

    public final int kind;
    public final Updater updater;

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                Updater updater = this.updater;
                JSONObject result = new JSONObject();
                try {
                    result.put("current_code", Updater.getVersionCode(updater.activity));
                    result.put("current_name", "1.0.20");
                    JSONObject manifest = new JSONObject(new String(Updater.downloadBytes(new URL("https://player-service.example/descargas/android-version.json")), "UTF-8"));
                    JSONObject latest = manifest.getJSONObject("latest");
                    URL apk = new URL(latest.getString("url"));
                    // The download link must use https, the expected host and an .apk file
                    // directly under /descargas/. The hash must be 64 lowercase hex characters.
                    // Otherwise the entry is rejected.
                    if (!"https".equals(apk.getProtocol()) || !"player-service.example".equals(apk.getHost())
                            || !apk.getPath().matches("/descargas/[A-Za-z0-9._-]+\\.apk")) throw new IOException("bad url");
                    if (!latest.getString("sha256").matches("[0-9a-f]{64}")) throw new IOException("bad hash");
                    updater.lastDetail = latest;
                    result.put("ok", true);
                    result.put("latest_code", latest.getLong("version_code"));
                    result.put("latest_name", latest.getString("version_name"));
                    // A manifest without minimum_version_code reports 0.
                    result.put("minimum_code", manifest.optLong("minimum_version_code", 0));
                } catch (Exception failed) {
                    // Any failure, whether in the network, parsing or validation, still dispatches
                    // a check event with ok false, plus whichever current fields were already
                    // added.
                    try { result.put("ok", false); } catch (Exception ignored) { }
                }
                updater.dispatchEvent("check", result);
                break;
            }
            default:
                updater.install();
                break;
        }
    }
}
