/*
 * Turns an index into the activity_000_classes array into a name to show. The class name is joined
 * to the package to find the activity's manifest entry, and that entry's label is loaded. An
 * activity that cannot be found falls back to the bare class name.
 */
package net.mivorio.dev459376.app636508;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** The labels of the app's activities, by their place in activity_000_classes. */
public final class ActivityLabels {
    private ActivityLabels() {
    }

    /** The manifest label of the activity at index, "" for an index with none. */
    public static String getLabel(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return "";
        }
        try {
            PackageManager pm = context.getPackageManager();
            // Entries are class names relative to the package, so an entry "Main" becomes the
            // package name plus ".Main".
            return pm.getActivityInfo(new ComponentName(context, context.getPackageName() + "." + classes[index]), 0)
                    .loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return classes[index];
        }
    }
}
