package com.unity3d.player;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationStartInfo;

import com.unity3d.player.a.r;

import java.util.List;

/**
 * Returns Android's historical process start records for this app, each wrapped as an
 * ApplicationStartInfoBase.
 */
class ApplicationStartInfoProvider {
    /**
     * Get the application start reasons reported for the calling app.
     *
     * The method is available from API level 35 (Android 15) or later.
     *
     * @param nDesiredMaxEntries The desired maximum number of items the caller would like to receive.
     * @return the list of historical application start records, or null below API 35
     */
    public static ApplicationStartInfoBase[] getHistoricalProcessStartReasons(Activity activity, int nDesiredMaxEntries) {
        // Callers must tell this null apart from an empty array, which means the system reported
        // no records.
        if (!PlatformSupport.VANILLA_ICE_CREAM_SUPPORT) {
            r.d(() -> "ApplicationStartInfoProvider: getHistoricalProcessStartReasons is only available from API 35 (Android 15)");
            return null;
        }

        // nDesiredMaxEntries is only a request; the array length follows the size of the list the
        // system returns.
        List<ApplicationStartInfo> elements = activity.getSystemService(ActivityManager.class).
                getHistoricalProcessStartReasons(nDesiredMaxEntries);
        final int count = elements.size();
        ApplicationStartInfoBase[] ret = new ApplicationStartInfoBase[count];
        // Records keep the order in which the system returned them.
        for (int i = 0; i < count; ++i) {
            ret[i] = new ApplicationStartInfoWrapper(elements.get(i));
        }
        return ret;
    }
}
