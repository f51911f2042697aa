/*
 * Holds a pattern that matches an entire pairing link whose pair value is 64 lowercase hex
 * characters.
 */
package tv.dgk.player.android;

import java.util.regex.Pattern;

public abstract class PairingLinks {
    public static final Pattern pairUrlPattern =
            Pattern.compile("\\Ahttps://player-service\\.example/whitelist/portal\\.php#pair=[a-f0-9]{64}\\z");
}
