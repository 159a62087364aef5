package com.unity3d.player.a;

import android.util.Log;

import java.util.function.Supplier;

// Logger for the player helpers: a is info, b is error, d is debug.
public final class r {
    private static final String TAG = "PlayerHelpers";

    public static void a(Supplier<String> message) {
        Log.i(TAG, message.get());
    }

    public static void b(Supplier<String> message) {
        Log.e(TAG, message.get());
    }

    public static void d(Supplier<String> message) {
        Log.d(TAG, message.get());
    }
}
