/*
 * Contract for the folding features class: onStart begins tracking an activity, onStop ends it,
 * and the JSON getter returns the latest layout.
 */
package com.unity3d.player;

import android.app.Activity;

// Implemented by the folding features class that UnityFoldingFeaturesWrapper loads by name.
public interface IFoldingFeaturesWrapper {
    void onStart(Activity activity);

    void onStop();

    String currentFoldingFeaturesJson();

    void registerFoldingFeaturesUpdatedListener(IFoldingFeaturesUpdatedCallback callback);
}
