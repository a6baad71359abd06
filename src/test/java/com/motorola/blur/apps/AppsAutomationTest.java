/*
 * Sets the automation flag before building the tray rig, so the grid comes up as the automation
 * subclass, then checks its debug dump against the 3D scene. The dump runs on a worker thread
 * while frames are pumped until it finishes. The first entry's hash and rectangle centre must
 * match the first child view and its quad projected through the scene camera.
 */
package com.motorola.blur.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.motorola.automation.WidgetDebugNode;
import com.motorola.blur.home.automation.AdapterView3DAutomation;
import com.motorola.blur.home.automation.AutomationEnviroment;
import com.motorola.ui3dv2.utils.QuadShape;
import com.motorola.ui3dv2.vecmath.Vector3f;
import com.motorola.widget3d.SceneManager;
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
 * The app tray on a device whose boot class path holds the automation library (here its
 * stand-in): the grid is the automation one, and the test framework's dump gives each app the
 * rectangle its 3D cell shows in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppsAutomationTest {
    @Before
    public void setUp() {
        // The flag is static, so it is set before the rig is built and reset after each test so it
        // does not carry into later ones.
        ReflectionHelpers.setStaticField(AutomationEnviroment.class, "isAutomationEnable", true);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(AutomationEnviroment.class, "isAutomationEnable", false);
    }

    @Test
    public void theDumpPlacesEachAppWhereItShows() throws Exception {
        final AppsRig tray = new AppsRig();
        assertTrue(tray.grid instanceof AdapterView3DAutomation);
        // the framework asks from its own thread; the positions come from the next frame
        final FutureTask<ArrayList<WidgetDebugNode>> dump = new FutureTask<>(
                ((AdapterView3DAutomation) tray.grid)::dumpCompositeView);
        new Thread(dump).start();
        // Calls frames(1) over and over until dump::isDone holds.
        FramePump.until(dump::isDone, () -> tray.frames(1));
        final ArrayList<WidgetDebugNode> nodes = dump.get();
        // Expects one debug node per child view.
        assertEquals(tray.grid.getChildCount(), nodes.size());

        final View first = tray.grid.getChildAt(0);
        final int position = tray.grid.getPositionForView(first);
        final Vector3f centre = new Vector3f();
        ((QuadShape) tray.grid.getItemNode(position)).project(
                SceneManager.getInstance().getCamera(), new Vector3f(0, 0, 0), centre);
        final WidgetDebugNode node = nodes.get(0);
        assertEquals(Integer.toHexString(first.hashCode()), node.getHashCode());
        // The rectangle's centre is x plus half the width, so x 100 with width 60 gives 130, and
        // it must lie within one pixel of the projected centre.
        assertEquals(centre.getX(), Integer.parseInt(node.getXPosition())
                + Integer.parseInt(node.getViewWidth()) / 2f, 1);
        assertEquals(centre.getY(), Integer.parseInt(node.getYPosition())
                + Integer.parseInt(node.getViewHeight()) / 2f, 1);
    }
}
