/*
 * Each flag is computed once, when the class loads, from the running SDK level: S_V2 is API 32,
 * TIRAMISU is 33 and VANILLA_ICE_CREAM is 35.
 */
package com.unity3d.player;

import android.os.Build;

// API levels the helpers check before using newer platform classes.
final class PlatformSupport {
    static final boolean SNOW_CONE_V2_SUPPORT = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2;
    static final boolean TIRAMISU_SUPPORT = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    static final boolean VANILLA_ICE_CREAM_SUPPORT = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM;
}
