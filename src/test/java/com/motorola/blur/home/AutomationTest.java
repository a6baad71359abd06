/*
 * Checks that with the automation flag on, the home screen builds the automation workspace, and
 * that its composite-view dump reports each icon at the pixel where its shape is drawn. The flag
 * is a static field, set before each test and cleared after the rig is closed. The dump is started
 * on its own thread. Meanwhile the test thread keeps producing frames until the task finishes, and
 * only then matches the Settings icon's node by hash code.
 */
package com.motorola.blur.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.motorola.automation.WidgetDebugNode;
import com.motorola.blur.home.automation.AutomationEnviroment;
import com.motorola.blur.home.automation.WorkspaceViewAutomation;
import com.motorola.ui3dv2.android.FramePump;

import java.util.ArrayList;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The home screen on a device whose boot class path holds the automation library (here its
 * stand-in): the workspace is the automation one, and the test framework's dump places each
 * icon where its 3D shape shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AutomationTest {
    private HomeRig home;

    @Before
    public void setUp() {
        // Set before the test builds its rig, because the workspace type asserted below is fixed
        // when the rig is created.
        ReflectionHelpers.setStaticField(AutomationEnviroment.class, "isAutomationEnable", true);
    }

    @After
    public void tearDown() {
        if (home != null) {
            home.close();
        }
        // Cleared only after the rig is closed, so no later test in the same JVM starts with
        // automation on.
        ReflectionHelpers.setStaticField(AutomationEnviroment.class, "isAutomationEnable", false);
    }

    @Test
    public void theDumpPlacesEachIconWhereItShows() throws Exception {
        home = new HomeRig();
        assertTrue(home.workspace instanceof WorkspaceViewAutomation);
        final View settings = home.item(2, "Settings");
        final float[] shown = home.pixelOf(settings);

        // the framework asks from its own thread; the positions come from the next frame
        final FutureTask<ArrayList<WidgetDebugNode>> dump = new FutureTask<>(
                ((WorkspaceViewAutomation) home.workspace)::dumpCompositeView);
        new Thread(dump).start();
        // get() below is only reached once isDone is true, so it never waits on a frame that this
        // thread alone could produce.
        FramePump.until(dump::isDone, () -> home.frames(1));
        WidgetDebugNode node = null;
        for (WidgetDebugNode n : dump.get()) {
            // Nodes carry the view's hash code as lowercase hex, so the view's hashCode is
            // converted the same way. If no node matches, node stays null and the parse below
            // throws.
            if (n.getHashCode().equals(Integer.toHexString(settings.hashCode()))) {
                node = n;
            }
        }
        // the node's top-left corner, with the view's size, centres it on its shape
        assertEquals(shown[0], Integer.parseInt(node.getXPosition()) + settings.getWidth() / 2f, 1);
        // Both axes allow one pixel of rounding, from the integer positions and the half-size
        // offsets.
        assertEquals(shown[1], Integer.parseInt(node.getYPosition()) + settings.getHeight() / 2f, 1);
    }
}
