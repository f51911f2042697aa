/*
 * Serves the bundled web app and proxies the page's plain GET requests. The app-assets host is
 * answered from the APK's app/ asset folder. Other http(s) GETs, except to one excluded host, are
 * fetched natively with redirects followed by hand and returned with a CORS header naming the
 * assets origin. Every other request falls through to WebView. Loading the app page releases the
 * native engine, its first visible frame removes the splash view, and navigation off the assets
 * host is blocked.
 */
package tv.dgk.player.android;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class PlayerWebViewClient extends WebViewClient
{
    public final MainActivity activity;

    public PlayerWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageCommitVisible(WebView view, String url)
    {
        MainActivity activity = this.activity;
        // splashView is set to null afterwards, so the splash is removed at most once.
        if (activity.splashView != null && url.equals("https://appassets.androidplatform.net/index.html")) {
            activity.playerContainer.removeView(activity.splashView);
            activity.splashView = null;
        }
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        // Each load of the main page calls release, then resetDisplayMode, on any existing native
        // engine.
        if (url.equals("https://appassets.androidplatform.net/index.html")) {
            NativeEngine engine = activity.nativeEngine;
            if (engine != null) {
                engine.release();
                engine.resetDisplayMode();
            }
        }
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
    {
        String url = request.getUrl().toString();
        if ("appassets.androidplatform.net".equals(request.getUrl().getHost())) {
            try {
                String path = request.getUrl().getPath();
                // A null path or any path containing ".." is refused; that and a missing asset
                // both end in an empty 404.
                if (path == null || path.contains("..")) {
                    throw new IOException();
                }
                // Example: /css/site.css opens asset app/css/site.css as text/css. Unlisted
                // extensions are served as text/html.
                if (path.equals("/")) path = "/index.html";
                String mimeType;
                if (path.endsWith(".js")) {
                    mimeType = "application/javascript";
                } else if (path.endsWith(".css")) {
                    mimeType = "text/css";
                } else if (path.endsWith(".svg")) {
                    mimeType = "image/svg+xml";
                } else if (path.endsWith(".png")) {
                    mimeType = "image/png";
                } else if (path.endsWith(".txt")) {
                    mimeType = "text/plain";
                } else {
                    mimeType = "text/html";
                }
                return new WebResourceResponse(mimeType, "UTF-8", activity.getAssets().open("app" + path));
            } catch (Exception ignored) {
                return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
            }
        }
        // POST and other methods, non-http schemes and the excluded host return null, leaving the
        // request to WebView itself.
        if (request.getMethod().equals("GET") && !"media-backend.example".equals(request.getUrl().getHost()) && (url.startsWith("https://") || url.startsWith("http://"))) {
            try {
                URL target = new URL(url);
                HttpURLConnection connection = null;

                // Redirects are followed by hand, at most six times and only to http(s)
                int i = 0;
                while (i < 6) {
                    connection = (HttpURLConnection) target.openConnection();
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(12000);
                    connection.setReadTimeout(25000);
                    // On every hop only Range, Accept and User-Agent are copied from the page
                    // request; no other page header is set.
                    for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                        String name = header.getKey();
                        if (name.equalsIgnoreCase("Range") || name.equalsIgnoreCase("Accept") || name.equalsIgnoreCase("User-Agent")) {
                            connection.setRequestProperty(name, header.getValue());
                        }
                    }
                    int responseCode = connection.getResponseCode();
                    // A non-3xx response ends the loop with that connection still open. For a 3xx,
                    // Location is resolved against the current URL, so relative targets work, and
                    // the old connection is closed.
                    if (responseCode < 300 || responseCode >= 400) break;
                    String location = connection.getHeaderField("Location");
                    if (location == null) {
                        connection.disconnect();
                        throw new IOException();
                    }
                    target = new URL(target, location);
                    connection.disconnect();
                    if (!target.getProtocol().equals("http") && !target.getProtocol().equals("https")) throw new IOException();
                    i++;
                }
                int responseCode = connection.getResponseCode();
                // A redirect still pending after six hops is turned into a 502 by the catch below.
                if (responseCode >= 300 && responseCode < 400) throw new IOException();
                // Upstream error codes pass through with their error body and the CORS header, so
                // the page sees the real status.
                if (responseCode >= 400) {
                    InputStream errorStream = connection.getErrorStream();
                    return new WebResourceResponse("text/plain", "UTF-8", responseCode, "Provider error", Collections.singletonMap("Access-Control-Allow-Origin", "https://appassets.androidplatform.net"), errorStream == null ? new ByteArrayInputStream(new byte[0]) : errorStream);
                }
                HashMap<String, String> headers = new HashMap<>();
                String mimeType = connection.getContentType();
                if (mimeType == null) mimeType = "application/octet-stream";
                // Parameters are dropped, so "text/plain; charset=utf-8" becomes "text/plain", and
                // the encoding given is fixed at UTF-8.
                mimeType = mimeType.split(";")[0];
                String[] headerNames;
                // These range headers are copied so that a 206 reply to a forwarded Range keeps
                // its byte range.
                int headerCount = (headerNames = new String[]{"Content-Range", "Accept-Ranges", "Content-Length"}).length;
                headers.put("Access-Control-Allow-Origin", "https://appassets.androidplatform.net");
                for (int index = 0; index < headerCount; ++index) {
                    String header = headerNames[index];
                    String headerValue = connection.getHeaderField(header);
                    if (headerValue != null) headers.put(header, headerValue);
                }
                // The reason phrase is "OK" whatever the success code. The wrapper disconnects
                // when WebView closes the body.
                return new WebResourceResponse(mimeType, "UTF-8", responseCode, "OK", headers, new ConnectionInputStream(connection.getInputStream(), connection));
            } catch (Exception ignored) {
                // Any failure, such as a bad URL, network error, missing Location or non-http
                // redirect, becomes an empty 502.
                return new WebResourceResponse("text/plain", "UTF-8", 502, "Provider unavailable", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
            }
        }
        return null;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
        // Returning true cancels the navigation, so links to any other host do nothing.
        return !"appassets.androidplatform.net".equals(request.getUrl().getHost());
    }
}
