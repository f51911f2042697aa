/*
 * Holds fixed integers: flooredValue is 2390, and ceiledValue rounds 418.41… up to 419.
 */
package tv.dgk.player.android;

public abstract class RoundedConstants {
    public static final int flooredValue = (int) Math.floor(2_390d);
    public static final int ceiledValue = (int) Math.ceil(418.41004184100416d);
}
