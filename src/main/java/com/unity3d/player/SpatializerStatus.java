/*
 * Checks whether the device's audio spatializer can render 7.1.4 float PCM at a given sample rate,
 * and lets one callback hear of spatializer state changes. canSpatialize7Point1Point4 keeps no
 * state and returns true only when four conditions hold: the immersive level is multichannel, the
 * spatializer is available, it is enabled, and it accepts the 7.1.4 format.
 * registerStateChangedListener and unregisterStateChangedListener share two static fields. These
 * hold the single active listener and the spatializer it was added to.
 */
package com.unity3d.player;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.Spatializer;
import android.os.Build;

import com.unity3d.player.a.r;

// Helper that evaluates 7.1.4 spatialization capability (Android 12L+)
final class SpatializerStatus {
    /**
     * Kept so that unregister removes the listener from the same instance it was added to.
     */
    private static Spatializer spatializer;
    /**
     * Non-null while a listener is registered; a second register call returns early while it is
     * set.
     */
    private static SpatializerStateListener listener;

    // Forwards every spatializer state change to the given callback.
    private static final class SpatializerStateListener implements Spatializer.OnSpatializerStateChangedListener {
        private final Runnable mCallback;

        SpatializerStateListener(Runnable callback) {
            mCallback = callback;
        }

        @Override
        public void onSpatializerEnabledChanged(Spatializer spatializer, boolean enabled) {
            // Both events ignore their arguments, so the callback must query the state again
            // itself, for example through canSpatialize7Point1Point4.
            mCallback.run();
        }

        @Override
        public void onSpatializerAvailableChanged(Spatializer spatializer, boolean available) {
            mCallback.run();
        }
    }

    /**
     * Used only to build the diagnostic text.
     */
    private static String immersiveLevelToString(int level) {
        switch (level) {
            case Spatializer.SPATIALIZER_IMMERSIVE_LEVEL_OTHER: return "OTHER";
            case Spatializer.SPATIALIZER_IMMERSIVE_LEVEL_NONE: return "NONE";
            case Spatializer.SPATIALIZER_IMMERSIVE_LEVEL_MULTICHANNEL: return "MULTICHANNEL";
            // Unexpected levels still appear in the diagnostic text, with their raw value.
            default: return "UNKNOWN(" + level + ")";
        }
    }

    static boolean canSpatialize7Point1Point4(Context context, int sampleRate) {
        // Below API 32 it returns false before touching AudioManager, since the Spatializer API is
        // not available there.
        if (!PlatformSupport.SNOW_CONE_V2_SUPPORT) {
            r.a(() -> "[Spatializer] Not supported: Android API " + Build.VERSION.SDK_INT + " < 32.");
            return false;
        }

        AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            r.a(() -> "[Spatializer] Could not obtain AudioManager.");
            return false;
        }
        Spatializer sp = am.getSpatializer();
        if (sp == null) {
            r.a(() -> "[Spatializer] getSpatializer() returned null.");
            return false;
        }

        // All four conditions are read up front, so the diagnostic text reports each one even when
        // an earlier one already fails.
        final int immersiveLevel = sp.getImmersiveAudioLevel();
        final boolean isImmersive = (immersiveLevel == Spatializer.SPATIALIZER_IMMERSIVE_LEVEL_MULTICHANNEL);
        final boolean isAvailable = sp.isAvailable();
        final boolean isEnabled = sp.isEnabled();

        // Check support for a 7.1.4 format (7.1 surround plus four top channels)
        final int mask714 =
                (AudioFormat.CHANNEL_OUT_7POINT1_SURROUND | AudioFormat.CHANNEL_OUT_TOP_FRONT_LEFT | AudioFormat.CHANNEL_OUT_TOP_FRONT_RIGHT | AudioFormat.CHANNEL_OUT_TOP_BACK_LEFT | AudioFormat.CHANNEL_OUT_TOP_BACK_RIGHT);
        // The query covers only media usage with movie content; other attributes could give a
        // different answer.
        AudioAttributes attr = new AudioAttributes.Builder()
                                       .setUsage(AudioAttributes.USAGE_MEDIA)
                                       .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                                       .build();
        // Float samples at the caller's rate, so sampleRate 48000 asks about 7.1.4 float audio at
        // 48 kHz.
        AudioFormat fmt = new AudioFormat.Builder()
                                  .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                                  .setSampleRate(sampleRate)
                                  .setChannelMask(mask714)
                                  .build();

        final boolean can714 = sp.canBeSpatialized(attr, fmt);
        // All four must hold; for example, a spatializer that is available and enabled but reports
        // level NONE gives false.
        final boolean eligible = isImmersive && isAvailable && isEnabled && can714;

        r.a(()
                            -> "[Spatializer] device='" + Build.MANUFACTURER + " " +
                        Build.MODEL + "', API=" + Build.VERSION.SDK_INT +
                        ", sampleRate=" + sampleRate +
                        ", immersiveLevel=" +
                        immersiveLevelToString(immersiveLevel) +
                        ", isAvailable=" + isAvailable +
                        ", isEnabled=" + isEnabled +
                        ", canBeSpatialized(7.1.4)=" + can714 +
                        " -> canSpatialize=" + eligible);

        return eligible;
    }

    static void registerStateChangedListener(AudioManager am, Runnable callback) {
        // Returns without effect when unsupported, when an argument is null, or when a listener is
        // already registered, so the first callback stays until unregister.
        if (!PlatformSupport.SNOW_CONE_V2_SUPPORT || am == null || callback == null ||
                listener != null) {
            return;
        }
        Spatializer sp = am.getSpatializer();
        if (sp == null) {
            return;
        }
        listener = new SpatializerStateListener(callback);
        spatializer = sp;
        // Runnable::run as the executor runs callbacks directly on the notifying thread, with no
        // hand-off to another thread.
        sp.addOnSpatializerStateChangedListener(Runnable::run, listener);
    }

    static void unregisterStateChangedListener() {
        if (spatializer != null && listener != null) {
            spatializer.removeOnSpatializerStateChangedListener(listener);
        }
        // Both fields are cleared even when nothing was registered, so repeated calls are harmless
        // and a new registration becomes possible.
        spatializer = null;
        listener = null;
    }
}
