/*
 * Checks the resources the code relies on. The launcher and apps-tray layouts are inflated with an
 * AppsActivity as context; each must have the expected root view type and hold every view id the
 * code looks up. One layout id must also keep a fixed value.
 */
package com.motorola.blur.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;

import com.motorola.blur.apps.AppsActivity;
import com.motorola.blur.apps.AppsView;
import com.motorola.blur.home.dnd.DragLayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The layouts the two activities inflate hold the views their code looks up, and R keeps R.2's ids. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void layoutsHoldTheViewsTheCodeLooksUpAndIdsKeepTheirValues() {
        // Any built activity can serve as the inflation context; both layouts are inflated with a
        // null parent.
        AppsActivity apps = Robolectric.buildActivity(AppsActivity.class).setup().get();
        View launcher = LayoutInflater.from(apps).inflate(R.layout.launcher, null);
        assertTrue(launcher instanceof GestureLayer);
        assertTrue(launcher.findViewById(R.id.drag_layer) instanceof DragLayer);
        // An id only has to resolve to some view; a missing one gives null and fails the
        // assertion.
        for (int id : new int[] { R.id.stubWorkspace, R.id.hotseat, R.id.infotext }) {
            assertNotNull(launcher.findViewById(id));
        }
        View tray = LayoutInflater.from(apps).inflate(R.layout.apps_view, null);
        assertTrue(tray instanceof AppsView);
        for (int id : new int[] { R.id.apps_main_grid, R.id.apps_no_grid, R.id.apps_grid_overlay,
                R.id.apps_normal_parent, R.id.apps_normal_group, R.id.apps_normal_select,
                R.id.apps_normal_market, R.id.apps_normal_taskmanager, R.id.apps_edit_parent,
                R.id.apps_edit_group, R.id.apps_edit_icon, R.id.apps_edit_save, R.id.apps_edit_cancel,
                R.id.apps_edit_home, R.id.apps_edit_remove, R.id.apps_picker_root, R.id.apps_picker_grid,
                R.id.apps_picker_add_group }) {
            assertNotNull(tray.findViewById(id));
        }
        // Compared against a fixed number, so any resource change that moves this layout id fails
        // here.
        assertEquals(0x7f030013, R.layout.appwidget_error);
    }
}
