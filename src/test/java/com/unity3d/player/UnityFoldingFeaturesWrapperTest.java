/*
 * Checks UnityFoldingFeaturesWrapper end to end with FoldableScreen. Each published fold must
 * reach both currentFoldingFeaturesJson and the registered callback as JSON once the main looper
 * runs. Only stopping the activity that was started may end the reports.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;

import androidx.window.layout.FoldingFeature.Orientation;
import androidx.window.layout.FoldingFeature.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityFoldingFeaturesWrapperTest {
    /**
     * The JSON expected for a horizontal half-opened fold across y 1200 of a 1080-wide window.
     * FoldableScreen reports such a fold as separating and not occluding.
     */
    private static final String HALF_OPENED_HORIZONTAL = "{\"m_FoldingFeatures\":[{\"m_Bounds\":"
            + "{\"m_Left\":0,\"m_Top\":1200,\"m_Right\":1080,\"m_Bottom\":1200},\"m_State\":\"HALF_OPENED\","
            + "\"m_Orientation\":\"HORIZONTAL\",\"m_OcclusionType\":\"NONE\",\"m_IsSeparating\":true}]}";
    private static final String FLAT_VERTICAL = "{\"m_FoldingFeatures\":[{\"m_Bounds\":"
            + "{\"m_Left\":540,\"m_Top\":0,\"m_Right\":540,\"m_Bottom\":2400},\"m_State\":\"FLAT\","
            + "\"m_Orientation\":\"VERTICAL\",\"m_OcclusionType\":\"NONE\",\"m_IsSeparating\":false}]}";

    /**
     * Declared before activity because field initializers run in order, so the WindowInfoTracker
     * override is installed before the activity exists.
     */
    private final FoldableScreen screen = new FoldableScreen();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final UnityFoldingFeaturesWrapper wrapper;

    public UnityFoldingFeaturesWrapperTest() {
        // Creating a player calls UnityFoldingFeaturesWrapper.init before getInstance is read.
        new UnityPlayer();
        wrapper = UnityFoldingFeaturesWrapper.getInstance();
    }

    @Test
    public void reportsEachFoldToTheCallbackOnTheMainThread() {
        List<String> received = new ArrayList<>();
        // The test needs the WindowManager path, so it first asserts that the API is found.
        assertFalse(wrapper.windowManagerApiMissing());
        wrapper.registerFoldingFeaturesUpdatedListener(received::add);
        wrapper.onStart(activity);

        foldAndIdle(new Rect(0, 1200, 1080, 1200), State.HALF_OPENED, Orientation.HORIZONTAL);
        assertEquals(HALF_OPENED_HORIZONTAL, wrapper.currentFoldingFeaturesJson());
        // The last entry is checked because earlier layouts may also have been delivered.
        assertEquals(HALF_OPENED_HORIZONTAL, received.get(received.size() - 1));

        // A second fold replaces the first, so the JSON never holds both.
        foldAndIdle(new Rect(540, 0, 540, 2400), State.FLAT, Orientation.VERTICAL);
        assertEquals(FLAT_VERTICAL, wrapper.currentFoldingFeaturesJson());
        assertEquals(FLAT_VERTICAL, received.get(received.size() - 1));
    }

    @Test
    public void onlyTheStartedActivitysStopEndsTheReports() {
        wrapper.onStart(activity);
        shadowOf(Looper.getMainLooper()).idle();

        // Stopping an activity that was never started leaves tracking running, so the next fold
        // still updates the JSON.
        wrapper.onStop(Robolectric.buildActivity(Activity.class).get());
        foldAndIdle(new Rect(0, 1200, 1080, 1200), State.HALF_OPENED, Orientation.HORIZONTAL);
        assertEquals(HALF_OPENED_HORIZONTAL, wrapper.currentFoldingFeaturesJson());

        wrapper.onStop(activity);
        foldAndIdle(new Rect(540, 0, 540, 2400), State.FLAT, Orientation.VERTICAL);
        // After the started activity stops, the flat fold is not reported and the JSON keeps the
        // last value.
        assertEquals(HALF_OPENED_HORIZONTAL, wrapper.currentFoldingFeaturesJson());
    }

    private void foldAndIdle(Rect bounds, State state, Orientation orientation) {
        screen.fold(bounds, state, orientation);
        // Idling the main looper runs the layout listener, which the wrapper subscribes on the
        // main executor.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
