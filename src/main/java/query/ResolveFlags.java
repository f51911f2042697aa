/*
 * The API 33+ flags object for queryIntentActivities.
 */
package query;

import android.content.pm.PackageManager;

public final class ResolveFlags {
    private ResolveFlags() {}

    /**
     * Wraps MATCH_DEFAULT_ONLY, so a query returns only activities that accept CATEGORY_DEFAULT,
     * the ones an implicit startActivity can reach.
     */
    public static PackageManager.ResolveInfoFlags defaultOnly() {
        return PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY);
    }
}
