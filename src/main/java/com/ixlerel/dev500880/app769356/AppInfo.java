/*
 * Gets the app's display name, from its label resource when there is one, else from the package
 * manager's loaded label.
 */
package com.ixlerel.dev500880.app769356;

import android.content.Context;

public class AppInfo {
    /**
     * The string resource of the app's label, or 0 when the label is plain text.
     */
    public static int getNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameResId) {
        // loadLabel returns a CharSequence, so String.valueOf turns it into text.
        return nameResId != 0 ? context.getString(nameResId) : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
