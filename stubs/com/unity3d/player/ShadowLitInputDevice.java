package com.unity3d.player;

import android.hardware.lights.Light;
import android.hardware.lights.LightState;
import android.hardware.lights.LightsManager;
import android.hardware.lights.LightsRequest;
import android.view.InputDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowInputDevice;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a game controller with lights, which the Android host here lacks: every input
 * device has one RGB light and one player-id light without colour, and the sessions opened on it
 * keep each request and whether they were closed until reset(). Tests apply it as a shadow.
 */
@Implements(InputDevice.class)
public class ShadowLitInputDevice extends ShadowInputDevice {
    public static final Light RGB_LIGHT =
            new Light(1, "rgb", 0, Light.LIGHT_TYPE_INPUT, Light.LIGHT_CAPABILITY_COLOR_RGB);
    public static final Light PLAYER_ID_LIGHT =
            new Light(2, "player id", 1, Light.LIGHT_TYPE_PLAYER_ID, Light.LIGHT_CAPABILITY_BRIGHTNESS);
    private static final Map<Integer, List<Session>> sessions = new ConcurrentHashMap<>();

    @RealObject
    private InputDevice realDevice;

    public static final class Session extends LightsManager.LightsSession {
        public final List<LightsRequest> requests = new CopyOnWriteArrayList<>();
        public volatile boolean closed;

        @Override
        public void requestLights(LightsRequest request) {
            requests.add(request);
        }

        @Override
        public void close() {
            // Only sets the flag, whereas closing a real session lets the lights return to their
            // earlier states.
            closed = true;
        }
    }

    /** The sessions opened on the device, oldest first. */
    public static List<Session> sessions(int deviceId) {
        return sessions.computeIfAbsent(deviceId, id -> new CopyOnWriteArrayList<>());
    }

    public static void reset() {
        sessions.clear();
    }

    @Implementation
    protected LightsManager getLightsManager() {
        List<Session> deviceSessions = sessions(realDevice.getId());
        return new LightsManager() {
            @Override
            public List<Light> getLights() {
                return List.of(RGB_LIGHT, PLAYER_ID_LIGHT);
            }

            @Override
            public LightState getLightState(Light light) {
                // Always throws, unlike Android's LightsManager, which returns the light's current
                // state.
                throw new UnsupportedOperationException();
            }

            @Override
            public LightsSession openSession() {
                Session session = new Session();
                deviceSessions.add(session);
                return session;
            }

            @Override
            public LightsSession openSession(int priority) {
                // The priority is ignored.
                return openSession();
            }
        };
    }
}
