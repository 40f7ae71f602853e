/*
 * Gives the running app's version code, read from the package manager under the app's own package
 * name.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Helpers shared by the analytics plugin.
 */
public class Common {

    private Common() {
    }

    /**
     * The version code of the running application. From API 28 (P) on this is the long form,
     * which also carries versionCodeMajor in its high 32 bits.
     */
    public static long packageVersionCode(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // From API 28 on, the long form keeps versionCodeMajor, so (1 << 32) | 5 gives 4294967301;
        // below that only the int versionCode exists. A missing package throws
        // NameNotFoundException to the caller.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }
}
