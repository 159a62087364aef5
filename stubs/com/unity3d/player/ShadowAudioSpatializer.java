package com.unity3d.player;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.Spatializer;
import android.media.Spatializer.OnSpatializerStateChangedListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Stand-in for an audio device with a spatializer, which the Android host here lacks. Every
 * Spatializer shares one state: immersive level, available, enabled and the channel masks it can
 * spatialize. setEnabled and setAvailable call the registered listeners on their executors.
 * reset() restores an unavailable, disabled spatializer without listeners. Tests apply it as a
 * shadow.
 */
@Implements(Spatializer.class)
public class ShadowAudioSpatializer {
    public static volatile int immersiveLevel;
    public static final Set<Integer> channelMasks = ConcurrentHashMap.newKeySet();
    private static volatile boolean available;
    private static volatile boolean enabled;
    private static final Map<OnSpatializerStateChangedListener, Executor> listeners = new ConcurrentHashMap<>();

    @RealObject
    private Spatializer realSpatializer;

    public static void reset() {
        immersiveLevel = Spatializer.SPATIALIZER_IMMERSIVE_LEVEL_NONE;
        channelMasks.clear();
        available = false;
        enabled = false;
        listeners.clear();
    }

    @Implementation
    protected int getImmersiveAudioLevel() {
        return immersiveLevel;
    }

    @Implementation
    protected boolean isAvailable() {
        return available;
    }

    @Implementation
    protected boolean isEnabled() {
        return enabled;
    }

    @Implementation
    protected boolean canBeSpatialized(AudioAttributes attributes, AudioFormat format) {
        // Decides only by the exact channel mask, ignoring the attributes and the rest of the
        // format, unlike Android, where the audio system judges this against the output device.
        return channelMasks.contains(format.getChannelMask());
    }

    @Implementation
    protected void addOnSpatializerStateChangedListener(Executor executor, OnSpatializerStateChangedListener listener) {
        listeners.put(listener, executor);
    }

    @Implementation
    protected void removeOnSpatializerStateChangedListener(OnSpatializerStateChangedListener listener) {
        listeners.remove(listener);
    }

    @Implementation
    protected void setEnabled(boolean value) {
        enabled = value;
        listeners.forEach((listener, executor) ->
                executor.execute(() -> listener.onSpatializerEnabledChanged(realSpatializer, value)));
    }

    /**
     * Spatializer has no such method; on Android, availability is not set by apps.
     */
    public void setAvailable(boolean value) {
        available = value;
        listeners.forEach((listener, executor) ->
                executor.execute(() -> listener.onSpatializerAvailableChanged(realSpatializer, value)));
    }
}
