package com.dravodor.traxillac.Playback;

public class MarkerAnimation {
    /** Time the playback gives each point, in ms. */
    public static final int CAMERA_CHANGE_DURATION = 1000;
}
