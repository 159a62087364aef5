/*
 * Sets the color of RGB lights on input devices through Android's LightsManager, and does all
 * session work on a dedicated handler thread. setColor records the latest color for each device in
 * mPendingColors. It posts an apply task only when no task is already pending for that device. The
 * task removes the color, then reuses or opens a session and requests the color on every RGB light
 * of that device. mPendingColors doubles as the lock for mDestroyed, while mControllers is touched
 * only on the handler thread.
 */
package com.unity3d.player;

import android.hardware.lights.Light;
import android.hardware.lights.LightState;
import android.hardware.lights.LightsManager;
import android.hardware.lights.LightsRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.InputDevice;

import com.unity3d.player.a.r;

import java.util.ArrayList;

final class ControllerLights {
    /**
     * Null when the platform check fails, and each public method returns early on null, so the
     * class then does nothing.
     */
    private final Handler mHandler;
    /**
     * Holds the latest requested color per device id, and has an entry only while an apply task is
     * queued for that device. For example, setColor(3, red) then setColor(3, blue) before the
     * handler runs posts one task, which applies blue.
     */
    private final SparseIntArray mPendingColors = new SparseIntArray();
    /**
     * Read and written only from tasks on mHandler, so no lock guards it.
     */
    private final SparseArray<ControllerSession> mControllers = new SparseArray<>();
    /**
     * Read and written only under the mPendingColors lock; once true, no further tasks are posted.
     */
    private boolean mDestroyed;

    /**
     * Pairs an open session with the RGB-capable lights of one device, so each request can address
     * all of them.
     */
    private static class ControllerSession {
        public LightsManager.LightsSession session;
        public ArrayList<Light> lights;

        public ControllerSession(LightsManager.LightsSession session, ArrayList<Light> lights) {
            this.session = session;
            this.lights = lights;
        }
    }

    ControllerLights() {
        // Do nothing below Android T.
        if (!PlatformSupport.TIRAMISU_SUPPORT) {
            mHandler = null;
            return;
        }

        HandlerThread thread = new HandlerThread("UnityControllerLights");
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }

    boolean setColor(int inputDeviceId, int color) {
        if (mHandler == null) {
            return false;
        }

        synchronized (mPendingColors) {
            if (mDestroyed) {
                return false;
            }

            // An existing key means a queued task will pick up the overwritten color, so only the
            // first call in a burst posts.
            boolean hasMessage = mPendingColors.indexOfKey(inputDeviceId) >= 0;
            mPendingColors.put(inputDeviceId, color);
            if (!hasMessage) {
                mHandler.post(() -> applyPendingColor(inputDeviceId));
            }
        }
        // True means the color was queued, not applied; open or request failures happen later on
        // the handler thread.
        return true;
    }

    void release(int inputDeviceId) {
        if (mHandler == null) {
            return;
        }

        synchronized (mPendingColors) {
            if (mDestroyed) {
                return;
            }

            // Posted rather than run inline, because mControllers may only change on the handler
            // thread; it runs after any apply task already queued for this device.
            mHandler.post(() -> {
                int index = mControllers.indexOfKey(inputDeviceId);
                if (index < 0) {
                    return;
                }

                closeSession(mControllers.valueAt(index));
                mControllers.removeAt(index);
            });
        }
    }

    void destroy() {
        if (mHandler == null) {
            return;
        }

        synchronized (mPendingColors) {
            if (mDestroyed) {
                return;
            }

            // Set under the lock so a concurrent setColor or release cannot post work after the
            // cleanup task.
            mDestroyed = true;
            mHandler.post(() -> {
                for (int i = 0; i < mControllers.size(); ++i) {
                    closeSession(mControllers.valueAt(i));
                }
                mControllers.clear();
            });
        }

        // quitSafely still delivers messages already queued, so the cleanup task runs before the
        // thread ends.
        mHandler.getLooper().quitSafely();
    }

    private void applyPendingColor(int inputDeviceId) {
        int color;
        synchronized (mPendingColors) {
            int index = mPendingColors.indexOfKey(inputDeviceId);
            if (index < 0) {
                return;
            }

            color = mPendingColors.valueAt(index);
            // Removing the entry before the slow request lets a setColor arriving meanwhile post a
            // fresh task instead of being folded into one that already read its color.
            mPendingColors.removeAt(index);
        }

        try {
            ControllerSession controller = getOrOpenController(inputDeviceId);
            if (controller == null) {
                return;
            }

            // One state shared by every light, so all RGB lights on the controller show the same
            // color.
            LightState state = new LightState.Builder().setColor(color).build();
            LightsRequest.Builder request = new LightsRequest.Builder();
            for (Light light : controller.lights) {
                request.addLight(light, state);
            }
            controller.session.requestLights(request.build());
        }
        catch (Exception e) {
            r.d(() -> "Failed to set the light color of input device " + inputDeviceId + ": " + e);
        }
    }

    /**
     * When the device no longer exists or has no RGB-capable light, returns null and caches
     * nothing, so a later color request repeats the lookup.
     */
    private ControllerSession getOrOpenController(int inputDeviceId) {
        int index = mControllers.indexOfKey(inputDeviceId);
        if (index >= 0) {
            return mControllers.valueAt(index);
        }

        InputDevice inputDevice = InputDevice.getDevice(inputDeviceId);
        if (inputDevice == null) {
            return null;
        }

        LightsManager manager = inputDevice.getLightsManager();
        ArrayList<Light> lights = new ArrayList<>();
        for (Light light : manager.getLights()) {
            if (light.hasRgbControl()) {
                lights.add(light);
            }
        }
        if (lights.isEmpty()) {
            return null;
        }

        ControllerSession controller = new ControllerSession(manager.openSession(), lights);
        mControllers.put(inputDeviceId, controller);
        return controller;
    }

    /**
     * Close failures are caught so that destroy's loop still closes the remaining sessions.
     */
    private static void closeSession(ControllerSession controller) {
        try {
            controller.session.close();
        }
        catch (Exception e) {
            r.d(() -> "Failed to close a lights session: " + e);
        }
    }
}
