/*
 * Constructing a player registers it with UnityFoldingFeaturesWrapper. invokeOnMainThread queues
 * work on the main looper rather than running it at once.
 */
package com.unity3d.player;

import android.os.Handler;
import android.os.Looper;

// The part of the player that the helpers use.
public class UnityPlayer {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public UnityPlayer() {
        UnityFoldingFeaturesWrapper.init(this);
    }

    public void invokeOnMainThread(Runnable runnable) {
        mMainHandler.post(runnable);
    }
}
