/*
 * ApplicationStartInfoWrapper fills each getter from an android.app.ApplicationStartInfo, so the
 * values are the platform's own constants.
 */
package com.unity3d.player;

// One historical process start record, as the engine reads it.
public abstract class ApplicationStartInfoBase {
    public abstract int getReason();

    public abstract int getStartType();

    public abstract int getStartupState();

    public abstract int getLaunchMode();

    public abstract boolean wasForceStopped();
}
