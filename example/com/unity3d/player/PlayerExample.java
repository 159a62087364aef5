/*
 * Drives four helpers in turn on one Robolectric activity: process start records, a controller
 * light, the spatializer state and the folding features, printing each result. The shadows named
 * in @Config and the FoldableScreen stand in for the hardware, and each section loads them with
 * state before it calls the helper. Where a helper posts its work to a handler or an executor, the
 * example idles that looper before it reads the output.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationStartInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.input.InputManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.Spatializer;
import android.os.Handler;
import android.os.Looper;

import androidx.window.layout.FoldingFeature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowActivityManager.ApplicationStartInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the engine's part: calls each helper as the engine does, on the stand-ins in stubs/, and
 * prints what it gets back. Run with mvn -B -Pexample test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLitInputDevice.class, ShadowAudioSpatializer.class})
public class PlayerExample {
    @Test
    public void run() {
        // Created before the activity and before any tracker, so its WindowInfoTracker override is
        // already in place when folding tracking starts.
        FoldableScreen screen = new FoldableScreen();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The constructor calls UnityFoldingFeaturesWrapper.init, and this runs before getInstance
        // is used below.
        new UnityPlayer();

        ActivityManager activityManager = activity.getSystemService(ActivityManager.class);
        // Two records go in: launcher and cold, then alarm and warm. With a limit of 10 both come
        // back in that order, and they print as the platform's int codes.
        shadowOf(activityManager).addHistoricalProcessStartReason(ApplicationStartInfoBuilder.newBuilder()
                .setReason(ApplicationStartInfo.START_REASON_LAUNCHER).setStartType(ApplicationStartInfo.START_TYPE_COLD).build());
        shadowOf(activityManager).addHistoricalProcessStartReason(ApplicationStartInfoBuilder.newBuilder()
                .setReason(ApplicationStartInfo.START_REASON_ALARM).setStartType(ApplicationStartInfo.START_TYPE_WARM).build());
        for (ApplicationStartInfoBase info : ApplicationStartInfoProvider.getHistoricalProcessStartReasons(activity, 10)) {
            System.out.println("Start record: reason " + info.getReason() + ", start type " + info.getStartType());
        }

        shadowOf(activity.getSystemService(InputManager.class))
                .addInputDevice(InputDeviceBuilder.newBuilder().setId(3).setName("gamepad").build());
        ControllerLights lights = new ControllerLights();
        System.out.println("setColor: " + lights.setColor(3, Color.MAGENTA));
        // setColor only posts the request to the lights handler. Idling that handler's looper runs
        // the request, so the session read below already holds it.
        shadowOf(((Handler)ReflectionHelpers.getField(lights, "mHandler")).getLooper()).idle();
        // This reads device 3's first session and its first request, which is the RGB light set to
        // Color.MAGENTA and prints as ffff00ff.
        ShadowLitInputDevice.sessions(3).get(0).requests.get(0).getLightsAndStates().forEach((light, state) ->
                System.out.println("Controller light " + light.getName() + " got #" + Integer.toHexString(state.getColor())));
        lights.destroy();

        AudioManager audioManager = activity.getSystemService(AudioManager.class);
        Spatializer spatializer = audioManager.getSpatializer();
        // The level, the 7.1.4 channel mask and availability are all set before the listener is
        // registered, so only the setEnabled call below triggers it.
        ShadowAudioSpatializer.immersiveLevel = Spatializer.SPATIALIZER_IMMERSIVE_LEVEL_MULTICHANNEL;
        ShadowAudioSpatializer.channelMasks.add(AudioFormat.CHANNEL_OUT_7POINT1_SURROUND
                | AudioFormat.CHANNEL_OUT_TOP_FRONT_LEFT | AudioFormat.CHANNEL_OUT_TOP_FRONT_RIGHT
                | AudioFormat.CHANNEL_OUT_TOP_BACK_LEFT | AudioFormat.CHANNEL_OUT_TOP_BACK_RIGHT);
        ((ShadowAudioSpatializer)Shadow.extract(spatializer)).setAvailable(true);
        SpatializerStatus.registerStateChangedListener(audioManager,
                () -> System.out.println("Spatializer changed: enabled " + spatializer.isEnabled()));
        spatializer.setEnabled(true);
        // Prints true, because the level, availability, enabled state and channel mask all meet
        // the checks that SpatializerStatusTest covers.
        System.out.println("canSpatialize7Point1Point4 at 48000: "
                + SpatializerStatus.canSpatialize7Point1Point4(activity, 48000));

        UnityFoldingFeaturesWrapper folding = UnityFoldingFeaturesWrapper.getInstance();
        // Registered before onStart, so the first layout, which has no folds, is printed too.
        folding.registerFoldingFeaturesUpdatedListener(json -> System.out.println("Folding features: " + json));
        folding.onStart(activity);
        // This idle delivers the initial layout on the main looper, and the idle after fold
        // delivers the half-opened horizontal fold as JSON.
        shadowOf(Looper.getMainLooper()).idle();
        screen.fold(new Rect(0, 1200, 1080, 1200), FoldingFeature.State.HALF_OPENED, FoldingFeature.Orientation.HORIZONTAL);
        shadowOf(Looper.getMainLooper()).idle();
        // Must be given the same activity that started tracking, or the reports keep coming.
        folding.onStop(activity);
    }
}
