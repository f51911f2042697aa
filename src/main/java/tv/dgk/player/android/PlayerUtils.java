/*
 * Static player helpers: an aspect-preserving fit of video into a frame, a scrubber that removes
 * locations and secrets from error text, and a table of common frame rates.
 */
package tv.dgk.player.android;

import java.io.IOException;

public abstract class PlayerUtils {
    public static final float FRAME_RATES[] = {23.976f, 24.0f, 25.0f, 29.97f, 30.0f, 50.0f, 59.94f, 60.0f};

    public static int[] computeFitRect(int x, int y, int width, int height, int videoWidth, int videoHeight, float videoSar, boolean stretch) {
        // Clamping to 1 keeps the divisions below from hitting zero.
        width = Math.max(1, width);
        height = Math.max(1, height);
        // Unknown video size or stretch mode fills the whole frame. Otherwise the video is centred
        // at full height or full width. Example: a 1920x1080 frame with 720x576 video at SAR 16/15
        // gives ratio 1.333, so the result is {240, 0, 1440, 1080}.
        if (stretch || videoWidth <= 0 || videoHeight <= 0) {
            return new int[]{x, y, width, height};
        }
        // A SAR that is NaN, infinite, zero or negative is treated as square pixels.
        float sar = Float.isNaN(videoSar) || Float.isInfinite(videoSar) || videoSar <= 0 ? 1 : videoSar;
        double videoRatio = (double) videoWidth * sar / videoHeight;
        double frameRatio = (double) width / height;
        int fitWidth, fitHeight;
        if (frameRatio > videoRatio) {
            fitHeight = height;
            fitWidth = (int) Math.round(fitHeight * videoRatio);
            fitWidth = Math.max(1, Math.min(width, fitWidth));
        } else {
            fitWidth = width;
            fitHeight = (int) Math.round(fitWidth / videoRatio);
            fitHeight = Math.max(1, Math.min(height, fitHeight));
        }
        return new int[]{x + ((width - fitWidth) / 2), y + ((height - fitHeight) / 2), fitWidth, fitHeight};
    }

    // Strips URLs, paths, hosts and credentials from an error message before it is shown
    public static String redactMessage(Throwable throwable) {
        // Any IOException, and any null message, gives an empty string whatever its text.
        if (throwable instanceof IOException) {
            return "";
        }
        String message = throwable.getMessage();
        if (message == null) {
            return "";
        }
        // Runs in this order: scheme URLs, host paths with optional user@ and port, a/b/c-style
        // relative paths, remaining slash paths, queries, fragments or encoded slashes, then
        // key:value credentials. Example: "token: abc, next" becomes "[redactado], next".
        message = message.replaceAll("(?i)[a-z][a-z0-9+.-]*://\\S+", "[redactado]");
        message = message.replaceAll("(?i)(?:[^\\s,;]+@)?(?:[a-z0-9-]+(?:\\.[a-z0-9-]+)+|localhost|\\[[0-9a-f:]+\\])(?::\\d+)?/\\S+", "[redactado]");
        message = message.replaceAll("(?i)\\b[a-z0-9._%-]+/[^\\s/,;]+/\\S+", "[redactado]");
        message = message.replaceAll("(?i)(?:(?<![A-Za-z0-9])/|[?#]|%2[fF])\\S+", "[redactado]");
        message = message.replaceAll("(?i)(?:authorization|cookie|username|user|password|token|key)\\s*[:=]\\s*[^,;]+", "[redactado]");
        // Each run of control characters, such as a newline, becomes one space before the
        // 350-character cap.
        message = message.replaceAll("[\\p{Cntrl}]+", " ");
        if (message.length() > 350) {
            message = message.substring(0, 350);
        }
        return message;
    }
}
