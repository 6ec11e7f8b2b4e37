/*
 * Stand-in for the Android Support Library's preference PreferenceManager: hands on to the
 * framework's PreferenceManager.
 */
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceManager {
    private PreferenceManager() {
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }
}
