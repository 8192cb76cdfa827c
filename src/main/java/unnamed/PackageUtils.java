/*
 * Checks whether an app package is installed by asking PackageManager for its info; for an unknown
 * package the lookup throws, and this becomes false. A second method applies the check to one
 * fixed package id.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtils {

    public static final boolean isPackageInstalled(Context context, String packageId) {
        boolean installed = false;
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageId, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public static final boolean isVkontakteInstalled(Context context) {
        return isPackageInstalled(context, "com.vkontakte.android");
    }

}
