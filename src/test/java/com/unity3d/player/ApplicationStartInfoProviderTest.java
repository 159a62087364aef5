/*
 * Checks that ApplicationStartInfoProvider turns the records held by Robolectric's ActivityManager
 * shadow into one ApplicationStartInfoBase each, in the order they were added. It also checks that
 * the result is an empty array when no records exist.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationStartInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager.ApplicationStartInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStartInfoProviderTest {
    /**
     * Built but not set up, because the tests only need it as a context for getSystemService.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    @Test
    public void returnsOneWrapperPerRecordInTheSystemsOrder() {
        addRecord(ApplicationStartInfo.START_REASON_LAUNCHER, ApplicationStartInfo.START_TYPE_COLD);
        addRecord(ApplicationStartInfo.START_REASON_PUSH, ApplicationStartInfo.START_TYPE_WARM);

        // The limit of 10 is above the two records, so none are cut off.
        ApplicationStartInfoBase[] infos = ApplicationStartInfoProvider.getHistoricalProcessStartReasons(activity, 10);

        assertEquals(2, infos.length);
        assertEquals(ApplicationStartInfo.START_REASON_LAUNCHER, infos[0].getReason());
        assertEquals(ApplicationStartInfo.START_TYPE_COLD, infos[0].getStartType());
        assertEquals(ApplicationStartInfo.START_REASON_PUSH, infos[1].getReason());
        assertEquals(ApplicationStartInfo.START_TYPE_WARM, infos[1].getStartType());
    }

    @Test
    public void noRecordsGiveAnEmptyArray() {
        // With no records the result is an empty array rather than null, so callers can loop over
        // it without a check.
        assertEquals(0, ApplicationStartInfoProvider.getHistoricalProcessStartReasons(activity, 10).length);
    }

    /**
     * Each call appends one record through the shadow.
     */
    private void addRecord(int reason, int startType) {
        shadowOf(activity.getSystemService(ActivityManager.class)).addHistoricalProcessStartReason(
                ApplicationStartInfoBuilder.newBuilder().setReason(reason).setStartType(startType).build());
    }
}
