/*
 * Receives the whole folding features JSON each time FoldingFeaturesWrapper rebuilds it.
 */
package com.unity3d.player;

public interface IFoldingFeaturesUpdatedCallback {
    void onFoldingFeaturesUpdate(String foldingFeaturesJson);
}
