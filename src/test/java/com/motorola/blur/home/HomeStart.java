/*
 * Starts the home screen under Robolectric and prints its scene once. Building HomeRig brings
 * HomeActivity up, dumpSceneGraph only asks for the print, and the single pumped frame lets the
 * print run before close takes the rig down.
 */
package com.motorola.blur.home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The home screen's start. Robolectric stands in for the Android host: it builds HomeActivity
 * through the manifest's HomeApplication, and HomeRig plays the display's part through FramePump
 * until the workspace has loaded; then the home screen prints what it holds through its own
 * dumpSceneGraph(), which prints at the next frame.
 * Run: mvn -B test -Dtest=HomeStart
 */
@RunWith(RobolectricTestRunner.class)
public class HomeStart {
    @Test
    public void start() {
        final HomeRig home = new HomeRig();
        home.activity.dumpSceneGraph();
        home.frames(1);
        home.close();
    }
}
