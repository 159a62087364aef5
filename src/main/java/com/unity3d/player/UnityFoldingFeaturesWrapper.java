/*
 * Forwards activity start and stop events and folding-feature queries to an implementation loaded
 * by reflection. When that class cannot be loaded, it does nothing and reports an empty feature
 * list. A single instance is created by init, which wakes any threads blocked in getInstance; both
 * static methods lock the class object. onStart and onStop track one started activity, so the
 * implementation never sees two starts without a stop.
 */
package com.unity3d.player;

import android.app.Activity;

import com.unity3d.player.a.r;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

// Wraps an optional folding features implementation that is loaded by reflection.
// When it cannot be loaded, the WindowManager API is treated as missing.
class UnityFoldingFeaturesWrapper {

    /**
     * Set only by init and never cleared.
     */
    private static UnityFoldingFeaturesWrapper s_UnityFoldingFeaturesWrapper;
    /**
     * Volatile because init can swap the player while update callbacks read it from other threads.
     */
    private volatile UnityPlayer m_UnityPlayer;
    /**
     * The activity most recently passed to onStart, cleared by its matching onStop.
     */
    private Activity m_StartedActivity;

    /**
     * Null whenever reflective loading failed, which is exactly what windowManagerApiMissing
     * tests.
     */
    private IFoldingFeaturesWrapper m_FoldingFeaturesWrapper;

    private UnityFoldingFeaturesWrapper(UnityPlayer unityPlayer) {
        if (s_UnityFoldingFeaturesWrapper != null) {
            throw new RuntimeException("UnityFoldingFeaturesWrapper should be created only once." +
                " Use getInstance() instead.");
        }

        m_StartedActivity = null;
        m_FoldingFeaturesWrapper = null;

        m_UnityPlayer = unityPlayer;
        try {
            ClassLoader classLoader = getClass().getClassLoader();
            // The class must exist at runtime with a public constructor taking UnityPlayer; any
            // caught failure leaves the wrapper in the missing state instead of throwing.
            Class<?> foldingFeaturesWrapperClass = classLoader.loadClass("com.unity3d.androidjni.FoldingFeaturesWrapper");
            Constructor<?> foldingFeaturesWrapperConstructor = foldingFeaturesWrapperClass.getConstructor(UnityPlayer.class);
            m_FoldingFeaturesWrapper = (IFoldingFeaturesWrapper)foldingFeaturesWrapperConstructor.newInstance(unityPlayer);
        }
        catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | ExceptionInInitializerError | SecurityException e) {
            // The implementation is unavailable; m_FoldingFeaturesWrapper stays null.
        }
    }

    public static synchronized UnityFoldingFeaturesWrapper getInstance() {
        // Waiting releases the class lock, so init can enter and notify; the three-second timeout
        // also re-checks on its own.
        while (s_UnityFoldingFeaturesWrapper == null) {
            try {
                UnityFoldingFeaturesWrapper.class.wait(3000L);
            }
            catch (InterruptedException e) {
                r.b(e::getMessage);
            }
        }
        if (s_UnityFoldingFeaturesWrapper == null) {
            throw new RuntimeException("UnityFoldingFeaturesWrapper is not yet initialized.");
        }
        return s_UnityFoldingFeaturesWrapper;
    }

    public static synchronized UnityFoldingFeaturesWrapper init(UnityPlayer unityPlayer) {
        if (s_UnityFoldingFeaturesWrapper != null)
        {
            // The same player twice is an error, while a different player reuses the instance and
            // keeps the loaded implementation and started activity.
            if (s_UnityFoldingFeaturesWrapper.m_UnityPlayer == unityPlayer) {
                throw new RuntimeException("UnityFoldingFeaturesWrapper.init() should be called" +
                    " only once per UnityPlayer. Use getInstance() instead.");
            } else {
                s_UnityFoldingFeaturesWrapper.m_UnityPlayer = unityPlayer;
                return s_UnityFoldingFeaturesWrapper;
            }
        }

        s_UnityFoldingFeaturesWrapper = new UnityFoldingFeaturesWrapper(unityPlayer);
        // Wakes threads waiting in getInstance; the class lock is already held, as notifyAll
        // requires.
        UnityFoldingFeaturesWrapper.class.notifyAll();
        return s_UnityFoldingFeaturesWrapper;
    }

    public synchronized void onStart(Activity activity) {
        if (windowManagerApiMissing()) {
            return;
        }

        // The previous activity is stopped first, so the implementation never has two started at
        // once.
        if (m_StartedActivity != null) {
            m_FoldingFeaturesWrapper.onStop();
        }

        m_FoldingFeaturesWrapper.onStart(activity);
        m_StartedActivity = activity;
    }

    public synchronized void onStop(Activity activity) {
        if (windowManagerApiMissing()) {
            return;
        }

        // Ignores a stop for any activity other than the started one, such as an old activity's
        // onStop arriving after a new activity's onStart.
        if (m_StartedActivity != activity) {
            return;
        }

        m_FoldingFeaturesWrapper.onStop();
        m_StartedActivity = null;
    }

    public String currentFoldingFeaturesJson() {
        if (windowManagerApiMissing()) {
            // An empty feature list in JSON form lets callers parse the result the same way when
            // the implementation is missing.
            return "{\"m_FoldingFeatures\":[]}";
        }
        return m_FoldingFeaturesWrapper.currentFoldingFeaturesJson();
    }

    public boolean windowManagerApiMissing() {
        return m_FoldingFeaturesWrapper == null;
    }

    public void registerFoldingFeaturesUpdatedListener(IFoldingFeaturesUpdatedCallback callback) {
        if (windowManagerApiMissing()) {
            return;
        }

        m_FoldingFeaturesWrapper.registerFoldingFeaturesUpdatedListener(
            (String foldingFeaturesJson) -> {
                // m_UnityPlayer is read when each update arrives, so updates go to whichever
                // player init set most recently.
                m_UnityPlayer.invokeOnMainThread(() -> {
                    callback.onFoldingFeaturesUpdate(foldingFeaturesJson);
                });
            });
    }
}
