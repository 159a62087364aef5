/*
 * Turns each window layout of one activity into a JSON string of its folding features, keeps the
 * latest string and hands it to a registered callback. onStart subscribes mLayoutListener through
 * a callback adapter on the activity's main executor, so onWindowLayoutInfoChanged runs there;
 * onStop unsubscribes it. currentFoldingFeaturesJson and the callback may be used from other
 * threads, which is why those fields are volatile.
 */
package com.unity3d.androidjni;

import android.app.Activity;
import android.graphics.Rect;

import androidx.core.util.Consumer;
import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter;
import androidx.window.layout.DisplayFeature;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowLayoutInfo;

import com.unity3d.player.IFoldingFeaturesUpdatedCallback;
import com.unity3d.player.IFoldingFeaturesWrapper;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.a.r;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Follows the window layout of the started activity through Jetpack WindowManager and reports its
 * folding features as JSON. UnityFoldingFeaturesWrapper loads this class by name.
 */
public class FoldingFeaturesWrapper implements IFoldingFeaturesWrapper {
    /**
     * One Consumer is kept for the object's whole life because removal matches this exact
     * instance. A fresh method reference created in onStop would not be found.
     */
    private final Consumer<WindowLayoutInfo> mLayoutListener = this::onWindowLayoutInfoChanged;
    private WindowInfoTrackerCallbackAdapter mTracker;
    /**
     * Served until the first layout arrives: an object whose fold list is empty.
     */
    private volatile String mCurrentJson = "{\"m_FoldingFeatures\":[]}";
    private volatile IFoldingFeaturesUpdatedCallback mCallback;

    /**
     * The player argument is not used.
     */
    public FoldingFeaturesWrapper(UnityPlayer unityPlayer) {
    }

    @Override
    public void onStart(Activity activity) {
        mTracker = new WindowInfoTrackerCallbackAdapter(WindowInfoTracker.getOrCreate(activity));
        mTracker.addWindowLayoutInfoListener(activity, activity.getMainExecutor(), mLayoutListener);
    }

    @Override
    public void onStop() {
        // Makes onStop do nothing when onStart never ran or when onStop has already run.
        if (mTracker != null) {
            mTracker.removeWindowLayoutInfoListener(mLayoutListener);
            mTracker = null;
        }
    }

    @Override
    public String currentFoldingFeaturesJson() {
        return mCurrentJson;
    }

    @Override
    public void registerFoldingFeaturesUpdatedListener(IFoldingFeaturesUpdatedCallback callback) {
        mCallback = callback;
    }

    private void onWindowLayoutInfoChanged(WindowLayoutInfo layoutInfo) {
        JSONArray features = new JSONArray();
        try {
            for (DisplayFeature feature : layoutInfo.getDisplayFeatures()) {
                // Other kinds of display feature are dropped, so a layout without folds gives an
                // empty array.
                if (!(feature instanceof FoldingFeature)) {
                    continue;
                }
                FoldingFeature fold = (FoldingFeature)feature;
                Rect bounds = fold.getBounds();
                // Example: a horizontal half-opened fold with bounds 0, 1200, 1080, 1200 gives
                // those four bound values, m_State HALF_OPENED, m_Orientation HORIZONTAL and
                // m_IsSeparating true.
                features.put(new JSONObject()
                        .put("m_Bounds", new JSONObject()
                                .put("m_Left", bounds.left)
                                .put("m_Top", bounds.top)
                                .put("m_Right", bounds.right)
                                .put("m_Bottom", bounds.bottom))
                        .put("m_State", fold.getState().toString())
                        .put("m_Orientation", fold.getOrientation().toString())
                        .put("m_OcclusionType", fold.getOcclusionType().toString())
                        .put("m_IsSeparating", fold.isSeparating()));
            }
            // Assigned only after the whole array is built, so readers never see a partial list.
            mCurrentJson = new JSONObject().put("m_FoldingFeatures", features).toString();
        }
        catch (JSONException e) {
            // On failure the error is logged through r.b, the previous JSON stays in place and the
            // callback is not called.
            r.b(e::toString);
            return;
        }

        // Read once into a local, so a concurrent register cannot change the value between the
        // null check and the call.
        IFoldingFeaturesUpdatedCallback callback = mCallback;
        if (callback != null) {
            callback.onFoldingFeaturesUpdate(mCurrentJson);
        }
    }
}
