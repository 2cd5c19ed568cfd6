package net.brinotor.app_apartment2_android.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;

/**
 * Version name and code of the installed app, read from the PackageManager.
 */
public class AppVersion {
    private PackageInfo packageInfo;

    public AppVersion(Context context) {
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" when the package info is unavailable.
     */
    public String getVersionName() {
        if (packageInfo == null || packageInfo.versionName == null) {
            return "";
        }
        return packageInfo.versionName;
    }

    /**
     * Returns 0 when the package info is unavailable.
     */
    public long getVersionCode() {
        if (packageInfo == null) {
            return 0;
        }
        return PackageInfoCompat.getLongVersionCode(packageInfo);
    }
}
