/*
 * Adapts the platform record to the engine's base type by passing every getter straight through.
 */
package com.unity3d.player;

import android.app.ApplicationStartInfo;

// Forwards each value to the wrapped Android record (API 35+).
class ApplicationStartInfoWrapper extends ApplicationStartInfoBase {
    /**
     * Every getter dereferences this field, so callers must pass a non-null record. The
     * constructor is package-private, so only classes in com.unity3d.player create wrappers.
     */
    private final ApplicationStartInfo mInfo;

    ApplicationStartInfoWrapper(ApplicationStartInfo info) {
        mInfo = info;
    }

    @Override
    public int getReason() {
        return mInfo.getReason();
    }

    @Override
    public int getStartType() {
        return mInfo.getStartType();
    }

    @Override
    public int getStartupState() {
        return mInfo.getStartupState();
    }

    @Override
    public int getLaunchMode() {
        return mInfo.getLaunchMode();
    }

    @Override
    public boolean wasForceStopped() {
        return mInfo.wasForceStopped();
    }
}
