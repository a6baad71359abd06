/*
 * Checks three engine rules on a fresh EngineRig per test. First, a node that has been rendered
 * once may only change from a behavior's commit. Second, a behaviour's arming fires once and must
 * be renewed. Third, Transform3D inversion and combination compose as the scene graph needs.
 * rig.frame is what lets armed behaviours commit, so every assertion about commits follows at
 * least one frame.
 */
package com.motorola.ui3dv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.motorola.ui3dv2.utils.GraphUtils;
import com.motorola.ui3dv2.vecmath.Quaternion;
import com.motorola.ui3dv2.vecmath.Transform3D;
import com.motorola.ui3dv2.vecmath.Vector3f;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EngineRulesTest {
    private EngineRig rig;

    @Before
    public void setUp() {
        rig = new EngineRig();
    }

    @After
    public void tearDown() {
        rig.destroy();
    }

    @Test
    public void liveNodeChangesOnlyOnCommitThread() throws Exception {
        final Group node = new Group();
        rig.plane.addChild(node);
        // This frame makes the node live, which is what makes the change from another thread throw
        // below.
        rig.frame(16);

        final AtomicReference<RuntimeException> thrown = new AtomicReference<RuntimeException>();
        // The setter runs on a separate thread, and its RuntimeException is caught there and
        // handed back through the AtomicReference, since an exception on that thread would not
        // fail the test by itself.
        Thread other = new Thread(() -> {
            try {
                node.setTransform(new Transform3D(1, 2, 3));
            } catch (RuntimeException e) {
                thrown.set(e);
            }
        });
        other.start();
        other.join();
        assertNotNull(thrown.get());
        assertEquals("Live Nodes MUST be updated from a Ui3dProcess.commit() method", thrown.get().getMessage());

        // The same change from a behavior commits on the next frame.
        rig.world.addBehavior(new GraphUtils.OneShotBehavior() {
            @Override
            public void commit(ArmingCondition reason) {
                node.setTransform(new Transform3D(1, 2, 3));
            }
        });
        // The one-shot behavior commits during this frame, so the translation (1, 2, 3) is applied
        // and its y reads 2.
        rig.frame(16);
        assertEquals(2, node.getLocalTranslation(new Vector3f()).getY(), 0);
    }

    /**
     * Records every condition passed to commit, in order, so a test can count the commits and
     * check which condition caused each one.
     */
    static class Recorder extends BehaviorImpl {
        final List<ArmingCondition> commits = new ArrayList<ArmingCondition>();

        @Override
        public void commit(ArmingCondition reason) {
            commits.add(reason);
        }
    }

    @Test
    public void armingFiresOnceAndMustBeRenewed() {
        Recorder b = new Recorder();
        // Armed before the manager knows it: kept until initialize.
        b.setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
        rig.world.addBehavior(b);
        // Two frames give one commit: the arming set before addBehavior is used up by the first
        // frame and is not renewed by itself.
        rig.frame(16);
        rig.frame(16);
        assertEquals(1, b.commits.size());

        // Twice in one frame still runs once.
        b.setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
        b.setArmingCondition(BehaviorManager.NEW_FRAME_CONDITION);
        rig.frame(16);
        rig.frame(16);
        // Over the next two frames the count goes from 1 to 2, not 3, because arming the same
        // condition again before it fires does not queue a second run.
        assertEquals(2, b.commits.size());

        // A frustum arming waits for a resize, fires once, and is not there for the next resize.
        FrustumChangeCondition resize = rig.camera.getFrustumChangeCondition();
        b.setArmingCondition(resize);
        rig.frame(16);
        assertEquals(2, b.commits.size());
        // Swapping width and height to 800x480 changes the camera's frustum, which fires the
        // frustum arming on the next frame.
        rig.target.setSize(null, EngineRig.HEIGHT, EngineRig.WIDTH);
        rig.frame(16);
        assertEquals(3, b.commits.size());
        // The condition handed to commit is the very FrustumChangeCondition object that was armed.
        assertSame(resize, b.commits.get(2));
        rig.target.setSize(null, EngineRig.WIDTH, EngineRig.HEIGHT);
        rig.frame(16);
        // Resizing back to 480x800 changes the frustum again, yet the count stays at 3 because
        // that arming was used up by the first resize.
        assertEquals(3, b.commits.size());
    }

    /**
     * Compares component-wise with a 1e-3 tolerance, since rotations given in degrees leave float
     * rounding error.
     */
    private static void assertSamePoint(Vector3f expected, Vector3f actual) {
        assertEquals(expected.getX(), actual.getX(), 1e-3f);
        assertEquals(expected.getY(), actual.getY(), 1e-3f);
        assertEquals(expected.getZ(), actual.getZ(), 1e-3f);
    }

    @Test
    public void invertUndoesTransform() {
        Transform3D parent = new Transform3D(new Vector3f(10, -20, 30), new Quaternion(30, 45, 60), 2.0f);
        Transform3D inverse = new Transform3D(parent).invertLocal();
        // invertLocal runs on a copy built from parent, and parent itself is used again below; the
        // point (1, 2, 3) taken through parent and then the inverse must come back within
        // tolerance.
        assertSamePoint(new Vector3f(1, 2, 3), inverse.transform(parent.transform(new Vector3f(1, 2, 3))));

        // As GraphUtils.addChild keeps a child's world transform under a parent: local =
        // inverse(parent) * world, and parent * local gives the world transform back.
        Transform3D world = new Transform3D(new Vector3f(-5, 7, 1), new Quaternion(0, 90, 20), 1.0f);
        Transform3D local = new Transform3D(parent).invertLocal().multLocal(world);
        assertSamePoint(world.transform(new Vector3f(4, -5, 6)),
                parent.transform(local.transform(new Vector3f(4, -5, 6))));
    }

    @Test
    public void newTransformsMadeByCombiningCopyingOrInvertingKeepEveryPart() {
        final Transform3D parent = new Transform3D(new Vector3f(10, -20, 30), new Quaternion(30, 45, 60), 2.0f);
        final Transform3D child = new Transform3D(new Vector3f(0, 0, 0), new Quaternion(0, 90, 0), 1.0f);
        final Transform3D grandchild = new Transform3D(1, 2, 3);
        // the world transform of a grandchild, as the scene graph makes it
        assertSamePoint(parent.transform(child.transform(grandchild.transform(new Vector3f(4, -5, 6)))),
                parent.mult(child, null).mult(grandchild, null).transform(new Vector3f(4, -5, 6)));

        // Inverting and then combining with the original gives the identity, so (4, -5, 6) comes
        // out unchanged.
        assertSamePoint(new Vector3f(4, -5, 6),
                parent.invert(null).mult(parent, null).transform(new Vector3f(4, -5, 6)));
        // The copy keeps parent's uniform scale of 2, so its largest scale factor is exactly 2.
        assertEquals(2.0f, new Transform3D(parent).calculateMaxScale(), 0);
    }
}
