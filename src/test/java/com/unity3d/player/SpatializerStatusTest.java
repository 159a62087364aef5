/*
 * Checks SpatializerStatus against the spatializer shadow. canSpatialize7Point1Point4 must need
 * every prerequisite, and the state listener must follow register and unregister. The shadow's
 * state is static, so it is reset before each test and the listener is unregistered after each
 * one, which keeps the tests apart.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.Spatializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioSpatializer.class)
public class SpatializerStatusTest {
    /**
     * The 7.1 layout plus four top speakers (front left, front right, back left and back right),
     * which is the 7.1.4 mask the capability check asks about.
     */
    private static final int MASK_7_1_4 = AudioFormat.CHANNEL_OUT_7POINT1_SURROUND
            | AudioFormat.CHANNEL_OUT_TOP_FRONT_LEFT | AudioFormat.CHANNEL_OUT_TOP_FRONT_RIGHT
            | AudioFormat.CHANNEL_OUT_TOP_BACK_LEFT | AudioFormat.CHANNEL_OUT_TOP_BACK_RIGHT;
    private final Context context = RuntimeEnvironment.getApplication();
    private final AudioManager audioManager = context.getSystemService(AudioManager.class);
    private final Spatializer spatializer = audioManager.getSpatializer();
    /**
     * The shadow is needed to reach setAvailable, which Spatializer itself lacks.
     */
    private final ShadowAudioSpatializer shadow = Shadow.extract(spatializer);

    @Before
    public void resetSpatializer() {
        ShadowAudioSpatializer.reset();
    }

    @After
    public void unregister() {
        SpatializerStatus.unregisterStateChangedListener();
    }

    @Test
    public void capableSpatializerCanSpatialize714AndEachMissingPrerequisiteRefuses() {
        // All four conditions hold at first. Each later block breaks one of them, after
        // makeCapable has restored the others.
        makeCapable();
        assertTrue(SpatializerStatus.canSpatialize7Point1Point4(context, 48000));

        ShadowAudioSpatializer.immersiveLevel = Spatializer.SPATIALIZER_IMMERSIVE_LEVEL_OTHER;
        assertFalse(SpatializerStatus.canSpatialize7Point1Point4(context, 48000));
        makeCapable();
        shadow.setAvailable(false);
        assertFalse(SpatializerStatus.canSpatialize7Point1Point4(context, 48000));
        makeCapable();
        spatializer.setEnabled(false);
        assertFalse(SpatializerStatus.canSpatialize7Point1Point4(context, 48000));
        makeCapable();
        // Plain 7.1 without the top channels must not count. The set is cleared first because
        // makeCapable only adds masks.
        ShadowAudioSpatializer.channelMasks.clear();
        ShadowAudioSpatializer.channelMasks.add(AudioFormat.CHANNEL_OUT_7POINT1_SURROUND);
        assertFalse(SpatializerStatus.canSpatialize7Point1Point4(context, 48000));
    }

    @Test
    public void listenerRunsOnEachChangeOnceRegisteredUntilUnregistered() {
        AtomicInteger first = new AtomicInteger();
        AtomicInteger second = new AtomicInteger();
        SpatializerStatus.registerStateChangedListener(audioManager, first::incrementAndGet);
        // A second registration while one is held is ignored, so second stays at 0.
        SpatializerStatus.registerStateChangedListener(audioManager, second::incrementAndGet);
        spatializer.setEnabled(true);
        shadow.setAvailable(true);
        // The count is two because the enable change and the availability change each reach the
        // first listener, with no looper idling needed.
        assertEquals(2, first.get());
        assertEquals(0, second.get());

        SpatializerStatus.unregisterStateChangedListener();
        spatializer.setEnabled(false);
        // After unregistering, changes no longer reach the first listener.
        assertEquals(2, first.get());

        // Registering again after an unregister works, and it counts one change.
        SpatializerStatus.registerStateChangedListener(audioManager, second::incrementAndGet);
        spatializer.setEnabled(true);
        assertEquals(1, second.get());
    }

    /**
     * Adds to the mask set rather than replacing it, so masks from earlier steps stay in it.
     */
    private void makeCapable() {
        ShadowAudioSpatializer.immersiveLevel = Spatializer.SPATIALIZER_IMMERSIVE_LEVEL_MULTICHANNEL;
        ShadowAudioSpatializer.channelMasks.add(MASK_7_1_4);
        shadow.setAvailable(true);
        spatializer.setEnabled(true);
    }
}
