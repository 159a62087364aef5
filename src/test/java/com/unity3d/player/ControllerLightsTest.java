/*
 * Checks ControllerLights against the lit input device shadow: which light a colour goes to, that
 * quick calls merge into one request, and how unknown devices, release and destroy behave. Each
 * test registers device 7 with the InputManager shadow. It then reads what the sessions recorded
 * after idling the looper of the lights handler.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.hardware.input.InputManager;
import android.hardware.lights.LightsRequest;
import android.os.Handler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLitInputDevice.class)
public class ControllerLightsTest {
    private static final int DEVICE_ID = 7;
    /**
     * JUnit makes a new test object for each test, so each test gets its own ControllerLights.
     */
    private final ControllerLights lights = new ControllerLights();
    private ShadowLooper lightsLooper;

    @Before
    public void addController() {
        // The shadow keeps its sessions in static state, so without this reset they would carry
        // over from earlier tests.
        ShadowLitInputDevice.reset();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class))
                .addInputDevice(InputDeviceBuilder.newBuilder().setId(DEVICE_ID).setName("pad").build());
        // mHandler is private, so it is read by reflection to reach the looper that runs the light
        // requests.
        lightsLooper = shadowOf(((Handler)ReflectionHelpers.getField(lights, "mHandler")).getLooper());
    }

    @Test
    public void setColorLightsTheRgbLightOnly() {
        assertTrue(lights.setColor(DEVICE_ID, Color.RED));
        lightsLooper.idle();

        List<LightsRequest> requests = ShadowLitInputDevice.sessions(DEVICE_ID).get(0).requests;
        assertEquals(1, requests.size());
        // Only the RGB light is asked for; the player-id light, which has no colour, is left out.
        assertEquals(List.of(ShadowLitInputDevice.RGB_LIGHT.getId()), requests.get(0).getLights());
        assertEquals(Color.RED, requests.get(0).getLightStates().get(0).getColor());
    }

    @Test
    public void quickCallsCoalesceToTheLastColor() {
        // Pausing holds the posted work, so all three calls queue before any of them runs.
        // Afterwards there is one request, and it carries only the last colour, BLUE.
        lightsLooper.pause();
        lights.setColor(DEVICE_ID, Color.RED);
        lights.setColor(DEVICE_ID, Color.GREEN);
        lights.setColor(DEVICE_ID, Color.BLUE);
        lightsLooper.idle();

        List<LightsRequest> requests = ShadowLitInputDevice.sessions(DEVICE_ID).get(0).requests;
        assertEquals(1, requests.size());
        assertEquals(Color.BLUE, requests.get(0).getLightStates().get(0).getColor());
    }

    @Test
    public void unknownDevicesReleaseAndDestroy() {
        // An unknown id still returns true, but it opens no session, as the check below shows.
        assertTrue(lights.setColor(99, Color.RED));
        lights.setColor(DEVICE_ID, Color.RED);
        // release closes the device's open session once the looper has run.
        lights.release(DEVICE_ID);
        lightsLooper.idle();
        assertTrue(ShadowLitInputDevice.sessions(99).isEmpty());
        assertTrue(ShadowLitInputDevice.sessions(DEVICE_ID).get(0).closed);

        lights.destroy();
        // After destroy, setColor refuses with false.
        assertFalse(lights.setColor(DEVICE_ID, Color.RED));
    }
}
