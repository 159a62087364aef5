package com.unity3d.player;

import android.graphics.Rect;

import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowLayoutInfo;

import java.util.Collections;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

/**
 * Stand-in for a foldable screen, which the Android host here lacks. Installed as Jetpack
 * WindowManager's tracker, it gives every activity the window layouts that a run sets.
 */
public final class FoldableScreen {
    private final MutableStateFlow<WindowLayoutInfo> mLayouts =
            StateFlowKt.MutableStateFlow(new WindowLayoutInfo(Collections.emptyList()));

    public FoldableScreen() {
        // Ignores the real tracker and the activity, so every activity sees the same layout flow,
        // unlike WindowManager, which reports each window's own layout.
        WindowInfoTracker.overrideDecorator(tracker -> activity -> mLayouts);
    }

    /** Publishes a layout with one hinge fold of the given bounds, state and orientation. */
    public void fold(Rect bounds, FoldingFeature.State state, FoldingFeature.Orientation orientation) {
        FoldingFeature fold = new FoldingFeature() {
            @Override
            public Rect getBounds() {
                return bounds;
            }

            @Override
            public boolean isSeparating() {
                return state == FoldingFeature.State.HALF_OPENED;
            }

            @Override
            public FoldingFeature.OcclusionType getOcclusionType() {
                return FoldingFeature.OcclusionType.NONE;
            }

            @Override
            public FoldingFeature.Orientation getOrientation() {
                return orientation;
            }

            @Override
            public FoldingFeature.State getState() {
                return state;
            }
        };
        mLayouts.setValue(new WindowLayoutInfo(Collections.singletonList(fold)));
    }
}
