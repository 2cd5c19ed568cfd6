package net.brinotor.app_apartment2_android.utils;

import android.app.Activity;

/**
 * Holds the Activity it was created for. init may run in the Activity's constructor, before its
 * base context is attached, so it only keeps the reference.
 */
public class SystemManager {
    private final Activity activity;

    private SystemManager(Activity activity) {
        this.activity = activity;
    }

    public static SystemManager init(Activity activity) {
        return new SystemManager(activity);
    }
}
