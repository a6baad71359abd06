/*
 * Builds one tray through AppsRig and prints its group title, the number and titles of its apps,
 * and how many grid children were placed. It asserts nothing beyond the checks the rig makes while
 * starting.
 */
package com.motorola.blur.apps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app tray's start. Robolectric stands in for the Android host: with a few launcher apps
 * installed, it builds AppsActivity through the manifest's HomeApplication as the home screen's
 * all-apps slot starts it; the display's part is played through FramePump; then it prints what the
 * tray shows.
 * Run: mvn -B test -Dtest=AppsStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppsStart {
    @Test
    public void start() {
        final AppsRig tray = new AppsRig();
        System.out.println("App tray, group \"" + tray.groupTitle() + "\": " + tray.grid.getCount()
                + " apps " + tray.shown() + ", " + tray.grid.getChildCount()
                + " of them placed in the 3D grid");
    }
}
