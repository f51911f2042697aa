/*
 * The picture-in-picture aspect ratio limits in thousandths: maximum is 2390 (2.39:1), and minimum
 * rounds 418.41… (1:2.39) up to 419.
 */
package tv.dgk.player.android;

public abstract class PipAspectLimits {
    public static final int maximum = (int) Math.floor(2_390d);
    public static final int minimum = (int) Math.ceil(418.41004184100416d);
}
