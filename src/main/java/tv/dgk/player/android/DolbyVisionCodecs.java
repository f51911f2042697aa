/*
 * Holds a case-insensitive matcher for Dolby Vision codec tokens such as dvhe.05.06 in comma- or
 * space-separated lists, capturing the first two digits.
 */
package tv.dgk.player.android;

import java.util.regex.Pattern;

public abstract class DolbyVisionCodecs {
    public static final Pattern dolbyVisionPattern = Pattern.compile("(?:^|[, ])(?:dvhe|dvh1|dvav|dva1|dav1)\\.(\\d{2})\\.\\d{2}(?:$|[, ])", Pattern.CASE_INSENSITIVE);

    /**
     * Each delay is double the previous one.
     */
    public static final long[] retryDelaysMs = {1_000L, 2_000L, 4_000L};
}
