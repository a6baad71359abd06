/*
 * Builds a set of small scene graphs that exercise the 3D library; each public static method
 * returns a Group or Node for the caller to attach to its world. Shapes get geometry, a
 * Look11ShaderState shader and, where needed, textures, lights, blending or material. Nested
 * transform groups then position them, usually on a plane at the camera's pixel-perfect depth.
 * Animations are wired either through world.addBehavior or through the animated node's own
 * addBehavior, and most repeat REPEAT_COUNT times. The texture-cleanup scene relies on a static
 * counter, mTextureCount, which addTextureQuad and the remove button's listener update together.
 */
package com.motorola.ui3dv2.test;

import android.content.res.Resources;
import android.util.Log;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

import com.motorola.ui3dv2.BlendState;
import com.motorola.ui3dv2.Camera;
import com.motorola.ui3dv2.DirectionalLight;
import com.motorola.ui3dv2.FboRenderTarget;
import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.Light;
import com.motorola.ui3dv2.LightState;
import com.motorola.ui3dv2.MaterialState;
import com.motorola.ui3dv2.MotionEvent3D;
import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.RenderManager;
import com.motorola.ui3dv2.ShaderState;
import com.motorola.ui3dv2.Shape3D;
import com.motorola.ui3dv2.Texture2DState;
import com.motorola.ui3dv2.TextureImage;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.android.utils.ShadowedQuad;
import com.motorola.ui3dv2.animation.KeyFrame;
import com.motorola.ui3dv2.animation.LinearPath;
import com.motorola.ui3dv2.animation.Path;
import com.motorola.ui3dv2.animation.PathAnimation;
import com.motorola.ui3dv2.animation.RotationAnimation;
import com.motorola.ui3dv2.animation.TranslationAnimation;
import com.motorola.ui3dv2.utils.BoxGeometry;
import com.motorola.ui3dv2.utils.GraphUtils;
import com.motorola.ui3dv2.utils.Look11ShaderState;
import com.motorola.ui3dv2.utils.PixelPerfectGroup;
import com.motorola.ui3dv2.utils.QuadShape;
import com.motorola.ui3dv2.vecmath.Quaternion;
import com.motorola.ui3dv2.vecmath.Transform3D;
import com.motorola.ui3dv2.vecmath.Vector3f;

public class BasicGraphTests {
    /**
     * Log tag used by the debug line in lightTest.
     */
    public static String TAG = "LightingDemo";
    /**
     * Incremented by addTextureQuad and decremented by the remove button, so it counts textured
     * quads added minus removed and also sets each new quad's offset. It is static and nothing in
     * this class resets it, so a second textureCleanupTest call starts from the previous count.
     */
    private static int mTextureCount;
    /**
     * Repeat count for most looping animations; with a 4000 ms duration, 7000 repeats come to
     * 28,000,000 ms, about 7.8 hours of motion.
     */
    private static int REPEAT_COUNT = 7000;

    static {
        mTextureCount = 0;
    }

    /**
     * Lays out cubes in rows along y under a PixelPerfectGroup, at y = 200, 100, 0, -50, -100,
     * -200, -250 and -300. Each row nests the same translate, rotate and scale transforms in a
     * different parent-to-child order, so the differences between rows show how group transforms
     * compose.
     */
    public static Group transformTest(World3D world, Camera camera) {
        // Transforms two sample points in place through t1 as a direct check of
        // Transform3D.transform; neither point feeds into the graph built below.
        Transform3D t1 = new Transform3D(2f, 3f, 4f);
        Vector3f p1 = new Vector3f(0f, 0f, 1f);
        t1.transform(p1);
        Vector3f p1b = new Vector3f(2f, 2f, 2f);
        t1.transform(p1b);

        Group ret = new PixelPerfectGroup(camera);

        // rot45, trans and scale are each passed to several setTransform calls across the rows, so
        // they should stay unmodified once the rows are built.
        Transform3D rot45 = new Transform3D(45f, 0, 1, 0);
        Transform3D trans = new Transform3D(70, 0, 0);
        Transform3D scale = new Transform3D();
        scale.setScale(0.5f);

        // First row: the cube under a single offset group with no rotation, as a reference for the
        // rows below.
        Shape3D c1 = new Shape3D();
        c1.setGeometryBuffers(new BoxGeometry(50, 50, 50));
        c1.setShader(Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.NO_TEXTURE,
                world));
        Group c1R = new Group();
        c1R.setTransform(new Transform3D(0, 200, 0));
        c1R.addChild(c1);
        ret.addChild(c1R);

        Shape3D c2 = new Shape3D();
        c2.setGeometryBuffers(new BoxGeometry(50, 50, 50));
        c2.setShader(Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.NO_TEXTURE,
                world));
        // Second row puts only the rot45 group between the row offset and the cube.
        Group c2Rot45 = new Group();
        c2Rot45.setTransform(rot45);
        c2Rot45.addChild(c2);

        Group c2R = new Group();
        c2R.setTransform(new Transform3D(0, 100, 0));
        c2R.addChild(c2Rot45);
        ret.addChild(c2R);

        Shape3D c3 = new Shape3D();
        c3.setGeometryBuffers(new BoxGeometry(50, 50, 50));
        c3.setShader(Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.NO_TEXTURE,
                world));
        // Third row nests offset, then trans, then rot45, then the cube, so the rotation sits
        // inside the translated frame.
        Group c3Trans = new Group();
        c3Trans.setTransform(trans);

        Group c3Rot = new Group();
        c3Rot.setTransform(rot45);

        c3Trans.addChild(c3Rot);
        c3Rot.addChild(c3);

        Group c3R = new Group();
        c3R.setTransform(new Transform3D(0, 0, 0));
        c3R.addChild(c3Trans);
        ret.addChild(c3R);

        //Third row

        Shape3D c3s = new Shape3D();
        c3s.setGeometryBuffers(new BoxGeometry(50, 50, 50));
        c3s.setShader(Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.NO_TEXTURE,
                world));
        // Unlike the third row, the scale is set on the shape itself rather than on a group.
        c3s.setTransform(scale);
        Group c3sTrans = new Group();
        c3sTrans.setTransform(trans);

        Group c3sRot = new Group();
        c3sRot.setTransform(rot45);

        c3sTrans.addChild(c3sRot);
        c3sRot.addChild(c3s);

        Group c3sR = new Group();
        c3sR.setTransform(new Transform3D(0, -50, 0));
        c3sR.addChild(c3sTrans);
        ret.addChild(c3sR);

        //fourth row

        Shape3D c4s = new Shape3D();
        c4s.setGeometryBuffers(new BoxGeometry(50, 50, 50));
        c4s.setShader(Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.NO_TEXTURE,
                world));
        Group c4sTrans = new Group();
        c4sTrans.setTransform(trans);

        // Fourth row nests offset, scale, trans, rot45, cube, so the trans group sits inside the
        // scaled frame.
        Group c4sScale = new Group();
        c4sScale.setTransform(scale);

        Group c4sRot = new Group();
        c4sRot.setTransform(rot45);

        c4sTrans.addChild(c4sRot);
        c4sScale.addChild(c4sTrans);

        c4sRot.addChild(c4s);

        Group c4sR = new Group();
        c4sR.setTransform(new Transform3D(0, -100, 0));
        c4sR.addChild(c4sScale);
        ret.addChild(c4sR);

        //fifth row

        Shape3D c5 = new Shape3D();
        c5.setGeometryBuffers(new BoxGeometry(50, 50, 50));
        c5.setShader(Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.NO_TEXTURE,
                world));

        // Fifth row reverses the third: rot45 is the parent and trans the child, so the
        // translation happens in the rotated frame.
        Group c5Trans = new Group();
        c5Trans.setTransform(trans);
        Group c5Rot = new Group();
        c5Rot.setTransform(rot45);

        c5Rot.addChild(c5Trans);
        c5Trans.addChild(c5);

        Group c5R = new Group();
        c5R.setTransform(new Transform3D(0, -200, 0));
        c5R.addChild(c5Rot);
        ret.addChild(c5R);

        //sixth row
        Shape3D c6 = new Shape3D();
        c6.setGeometryBuffers(new BoxGeometry(50, 50, 50));
        c6.setShader(Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.NO_TEXTURE,
                world));

        Group c6Trans = new Group();
        c6Trans.setTransform(trans);

        Group c6Rot = new Group();
        c6Rot.setTransform(rot45);

        // Sixth row nests offset, rot45, scale, trans, cube.
        Group c6Scale = new Group();
        c6Scale.setTransform(scale);

        c6Rot.addChild(c6Scale);
        c6Scale.addChild(c6Trans);
        c6Trans.addChild(c6);

        Group c6R = new Group();
        c6R.setTransform(new Transform3D(0, -250, 0));
        c6R.addChild(c6Rot);
        ret.addChild(c6R);

        //7 row

        Shape3D c7 = new Shape3D();
        c7.setGeometryBuffers(new BoxGeometry(50, 50, 50));
        c7.setShader(Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.NO_TEXTURE,
                world));
        Group c7Trans = new Group();
        c7Trans.setTransform(trans);

        Group c7Rot = new Group();
        c7Rot.setTransform(rot45);

        // Seventh row nests offset, scale, rot45, trans, cube, making scale the outermost
        // transform.
        Group c7Scale = new Group();
        c7Scale.setTransform(scale);

        c7Scale.addChild(c7Rot);
        c7Rot.addChild(c7Trans);
        c7Trans.addChild(c7);

        Group c7R = new Group();
        c7R.setTransform(new Transform3D(0, -300, 0));
        c7R.addChild(c7Scale);
        ret.addChild(c7R);

        return ret;
    }

    /**
     * Places a w×h quad textured with cb at the origin of a group moved to the camera's
     * pixel-perfect depth, plus a cube whose rotation animation is registered with the world.
     */
    public static Group pixelPerfectTest(float w, float h, TextureImage cb,
            World3D world, Camera camera) {
        ShaderState defaultShader = Look11ShaderState.getShaderState(
                Look11ShaderState.ShaderId.DEFAULT, world);
        QuadShape q1 = new QuadShape(w, h, cb);
        q1.setName("PixelPerfect");
        Transform3D q1T = new Transform3D(0, 0, 0);
        q1.setTransform(q1T);
        q1.setShader(defaultShader, RenderManager.AUTO_MASK);

        Group ppPlane = new Group();
        ppPlane.setName("ppPlane");
        Transform3D ppPlaneT = new Transform3D(0, 0, camera.getPixelPerfectZ());
        ppPlane.setTransform(ppPlaneT);
        ppPlane.addChild(q1);

        Shape3D cube = new Shape3D();
        cube.setGeometryBuffers(new BoxGeometry(100f, 100f, 100f));
        Transform3D t3d = new Transform3D();
        cube.setTransform(t3d);

        cube.setShader(Look11ShaderState.getShaderState(
                Look11ShaderState.ShaderId.NO_TEXTURE, world), RenderManager.AUTO_MASK);

        // The cube swings between these two quaternions; with REVERSE repeat mode it plays forward
        // and then backward on alternate 4000 ms cycles instead of jumping back to the start.
        Quaternion q1r = new Quaternion(
                0, 1, 0);
        Quaternion q2r = new Quaternion(
                0, 180, 0);
        RotationAnimation rot = new RotationAnimation(cube, q1r, q2r);
        rot.setInterpolator(new LinearInterpolator());
        rot.setDuration(4000);
        rot.setRepeatMode(Animation.REVERSE);
        rot.setRepeatCount(REPEAT_COUNT);

        world.addBehavior(rot);

        ppPlane.addChild(cube);
        return ppPlane;
    }

    /**
     * Same layout as animatedQuads, except that the quads use the DEFAULT shader and every
     * animation is registered with world.addBehavior rather than on its target node.
     */
    public static Group animatedQuads2(TextureImage cb,
            World3D world, Camera camera) {
        ShaderState defaultShader = Look11ShaderState.getShaderState(
                Look11ShaderState.ShaderId.DEFAULT, world);
        // q1 and q2 share one ShaderState instance; only q2 also receives a MaterialState.
        QuadShape q1 = new QuadShape(200, 200, cb);
        q1.setName("q1");
        Transform3D q1T = new Transform3D(0, 0, 0);
        q1.setTransform(q1T);
        q1.setShader(defaultShader, RenderManager.AUTO_MASK);

        QuadShape q2 = new QuadShape(50, 50, cb);
        q2.setName("q2");
        Transform3D q2T = new Transform3D(-130, 0, 0);
        q2.setTransform(q2T);
        q2.setShader(defaultShader, RenderManager.AUTO_MASK);

        q2.setMaterial(new MaterialState(1, 1, 1, 0.3f), RenderManager.AUTO_MASK);
        Group ppPlane = new Group();
        ppPlane.setName("ppPlane");
        Transform3D ppPlaneT = new Transform3D(0, 0, camera.getPixelPerfectZ());
        ppPlane.setTransform(ppPlaneT);

        Group parent = new Group();
        parent.addChild(q1);
        parent.addChild(q2);

        ppPlane.addChild(parent);

        // The cube hangs below the quads: pos offsets it, o1 applies a fixed transform using the
        // same four-argument form as rot45 in transformTest, and the cube's own default transform
        // is what the rotation animation drives.
        Group pos = new Group();
        Transform3D posT = new Transform3D(0, -160, -20);
        pos.setTransform(posT);

        Group o1 = new Group();
        Transform3D o1T = new Transform3D(15, 1, 0, 0);
        o1.setTransform(o1T);

        pos.addChild(o1);

        Shape3D cube = new Shape3D();
        cube.setGeometryBuffers(new BoxGeometry(100f, 100f, 100f));
        Transform3D t3d = new Transform3D();
        cube.setTransform(t3d);
        cube.setShader(
                Look11ShaderState.getShaderState(
                        Look11ShaderState.ShaderId.NO_TEXTURE, world),
                RenderManager.AUTO_MASK);
        o1.addChild(cube);

        ppPlane.addChild(pos);

        Quaternion q1r =
                new Quaternion(-10, 0, 0);
        Quaternion q2r =
                new Quaternion(10, 30, 20);
        RotationAnimation rot = new RotationAnimation(cube, q1r, q2r);
        rot.setInterpolator(new LinearInterpolator());
        rot.setDuration(4000);
        rot.setRepeatMode(Animation.REVERSE);
        rot.setRepeatCount(REPEAT_COUNT);

        world.addBehavior(rot);

        // Moves q1 between (0, 0, -40) and (50, 50, -40) over 1000 ms with ease-in/out, reversing
        // each repeat, so the quad drifts diagonally and back.
        TranslationAnimation t = new TranslationAnimation(q1,
                0f, 0f, -40f,
                50f, 50f, -40f);
        t.setInterpolator(new AccelerateDecelerateInterpolator());
        t.setDuration(1000);
        t.setRepeatMode(Animation.REVERSE);
        t.setRepeatCount(REPEAT_COUNT);
        world.addBehavior(t);

        // q2 follows the path from createLinearKeyFrame. RESTART does not cause a jump because
        // that path's first and last key frames share their first three values (-100, -100, 0).
        PathAnimation pathAnim = new PathAnimation(q2,
                createLinearKeyFrame());
        pathAnim.setInterpolator(new LinearInterpolator());
        pathAnim.setDuration(4000);
        pathAnim.setRepeatMode(Animation.RESTART);
        pathAnim.setRepeatCount(REPEAT_COUNT);
        world.addBehavior(pathAnim);

        return ppPlane;
    }

    /**
     * Combines a directional light with an animated position, two rotating textured cubes with
     * different lighting shaders, a shadowed quad and the environment-mapped quad from envmapTest.
     * The returned group's children are the light, the shadowed quad and the env-map quad, in that
     * order.
     */
    public static Node lightTest(Resources resources, TextureImage cb,
            TextureImage lc, TextureImage envImage, World3D world, Camera camera) {
        ShadowedQuad squad = new ShadowedQuad(200, 200, cb, cb, world,
                Look11ShaderState.ShaderId.DEFAULT);
        Group ret = new Group();
        ret.setName("LightTest");
        Light light = new DirectionalLight(0.9f, 0.9f, 1, 0.1f,
                0.1f, 0.1f, 8f);
        // translation1 then sweeps the light from x = -4000 to 4000 at the pixel-perfect depth
        // every 1000 ms, reversing on each repeat.
        light.setLocalTranslation(new Vector3f(0, 0, 100));

        // The local variable shares its class's name; `new LightState(light)` below still resolves
        // to the class, because a class-instance creation expression looks up a type, not a
        // variable. This instance goes to the shadowed quad, while each cube and the env-map quad
        // get their own LightState for the same light.
        LightState LightState = new LightState(light);

        TranslationAnimation translation1 = new TranslationAnimation(light,
                -4000, 0, camera.getPixelPerfectZ() + 0,
                4000, 0, camera.getPixelPerfectZ() + 0);
        translation1.setDuration(1000);
        translation1.setRepeatCount(REPEAT_COUNT);
        translation1.setRepeatMode(Animation.REVERSE);


        Transform3D t = new Transform3D(-100f, 0f, camera.getPixelPerfectZ() + 30);

        world.addBehavior(translation1);

        ret.addChild(light);

        Shape3D litCube = new Shape3D();

        litCube.setName("litCube");
        litCube.setGeometryBuffers(new BoxGeometry(90f, 90f, 90f));
        t = new Transform3D(-100f, 0f, camera.getPixelPerfectZ() + 30);
        litCube.setTransform(t);

        // litCube uses the PHONG_LIGHT shader; attenCube below differs only in its shader, x = 100
        // and a depth offset of 10 instead of 30, and both carry the name "litCube".
        litCube.setShader(
                Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.PHONG_LIGHT, world),
                RenderManager.AUTO_MASK);
        litCube.setLights(new LightState(light), RenderManager.AUTO_MASK);
        litCube.setTexture(new Texture2DState(cb), RenderManager.AUTO_MASK);

        Quaternion q1r = new Quaternion(
                -80, 0, 0);
        Quaternion q2r = new Quaternion(
                80, 60, 40);
        RotationAnimation rot = new RotationAnimation(litCube, q1r, q2r);
        rot.setInterpolator(new LinearInterpolator());
        rot.setDuration(4000);
        rot.setRepeatMode(Animation.REVERSE);
        rot.setRepeatCount(REPEAT_COUNT);

        world.addBehavior(rot);


        //Add per pixel attenuation one as well

        Shape3D attenCube = new Shape3D();

        attenCube.setName("litCube");
        attenCube.setGeometryBuffers(new BoxGeometry(90f, 90f, 90f));
        t = new Transform3D(100f, 0f, camera.getPixelPerfectZ() + 10);
        attenCube.setTransform(t);

        attenCube.setShader(
                Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.PERPIXEL_ATTENUATION, world),
                RenderManager.AUTO_MASK);
        attenCube.setLights(new LightState(light), RenderManager.AUTO_MASK);
        attenCube.setTexture(new Texture2DState(cb), RenderManager.AUTO_MASK);

        q1r = new Quaternion(
                -80, 0, 0);
        q2r = new Quaternion(
                80, 60, 40);
        rot = new RotationAnimation(attenCube, q1r, q2r);
        rot.setInterpolator(new LinearInterpolator());
        rot.setDuration(4000);
        rot.setRepeatMode(Animation.REVERSE);
        rot.setRepeatCount(REPEAT_COUNT);

        world.addBehavior(rot);

        Log.d(TAG, "Cube x100 y 0z " + camera.getPixelPerfectZ() + "30");
        t = new Transform3D(0f, 0f, camera.getPixelPerfectZ() + 10);
        squad.setTransform(t);

        squad.setShadowOffsets(80, 80, -50);
        squad.setLights(LightState);
        ret.addChild(squad);

        TranslationAnimation t2 = new TranslationAnimation(light,
                -100f, -5f, 200,
                100f, 5f, 200);
        t2.setInterpolator(new AccelerateDecelerateInterpolator());
        t2.setDuration(2000);
        t2.setRepeatMode(Animation.REVERSE);
        t2.setRepeatCount(REPEAT_COUNT);

        // The env-map quad reuses texture cb and the same light as the cubes.
        ret.addChild(envmapTest(cb, envImage, light, world, camera));

        return ret;
    }

    /**
     * Same layout as animatedQuads2, but the quads use the NOLIGHTING_NOMATERIAL shader and each
     * animation is added to its own target node with addBehavior instead of to the world.
     */
    public static Group animatedQuads(
            TextureImage cb, World3D world,
            Camera camera) {
        ShaderState defaultShader = Look11ShaderState.getShaderState(
                Look11ShaderState.ShaderId.NOLIGHTING_NOMATERIAL, world);

        QuadShape q1 = new QuadShape(200, 200, cb);
        q1.setName("q1");
        Transform3D q1T = new Transform3D(0, 0, 0);
        q1.setTransform(q1T);
        q1.setShader(defaultShader, RenderManager.AUTO_MASK);

        QuadShape q2 = new QuadShape(50, 50, cb);
        q2.setName("q2");
        Transform3D q2T = new Transform3D(-130, 0, 0);
        q2.setTransform(q2T);
        q2.setShader(defaultShader, RenderManager.AUTO_MASK);
        q2.setMaterial(new MaterialState(1, 1, 1, 0.3f), RenderManager.AUTO_MASK);

        Group ppPlane = new Group();
        ppPlane.setName("ppPlane");
        Transform3D ppPlaneT = new Transform3D(0, 0, camera.getPixelPerfectZ());
        ppPlane.setTransform(ppPlaneT);

        Group parent = new Group();
        parent.addChild(q1);
        parent.addChild(q2);

        ppPlane.addChild(parent);

        Group pos = new Group();
        Transform3D posT = new Transform3D(0, -160, -20);
        pos.setTransform(posT);

        Group o1 = new Group();
        Transform3D o1T = new Transform3D(15, 1, 0, 0);
        o1.setTransform(o1T);

        pos.addChild(o1);

        Shape3D cube = new Shape3D();
        cube.setGeometryBuffers(new BoxGeometry(100f, 100f, 100f));
        Transform3D t3d = new Transform3D();
        cube.setTransform(t3d);

        cube.setShader(
                Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.NO_TEXTURE,
                        world), RenderManager.AUTO_MASK);

        o1.addChild(cube);

        ppPlane.addChild(pos);

        Quaternion q1r = new Quaternion(
                -10, 0, 0);
        Quaternion q2r = new Quaternion(
                10, 30, 20);
        RotationAnimation rot = new RotationAnimation(cube, q1r, q2r);
        rot.setInterpolator(new LinearInterpolator());
        rot.setDuration(4000);
        rot.setRepeatMode(Animation.REVERSE);
        rot.setRepeatCount(REPEAT_COUNT);

        cube.addBehavior(rot);
        TranslationAnimation t = new TranslationAnimation(q1,
                0f, 0f, -40f,
                50f, 50f, -40f);
        t.setInterpolator(new AccelerateDecelerateInterpolator());
        t.setDuration(1000);
        t.setRepeatMode(Animation.REVERSE);
        t.setRepeatCount(REPEAT_COUNT);
        q1.addBehavior(t);

        PathAnimation pathAnim = new PathAnimation(q2,
                createLinearKeyFrame());
        pathAnim.setInterpolator(new LinearInterpolator());
        pathAnim.setDuration(4000);
        pathAnim.setRepeatMode(Animation.RESTART);
        pathAnim.setRepeatCount(REPEAT_COUNT);
        q2.addBehavior(pathAnim);

        return ppPlane;
    }

    /**
     * Animates the camera rather than the scene: a translation behavior on the camera moves it
     * between x = -50 and 50 while a single alpha-blended quad stays still at the pixel-perfect
     * depth.
     */
    public static Node animatedCamera(TextureImage cb,
            Camera camera, World3D world) {
        ShaderState defaultShader = Look11ShaderState.getShaderState(
                Look11ShaderState.ShaderId.DEFAULT, world);

        QuadShape q1 = new QuadShape(200, 200, cb);
        q1.setName("q1");
        Transform3D q1T = new Transform3D(0, 0, 0);
        q1.setTransform(q1T);
        q1.setShader(defaultShader, RenderManager.AUTO_MASK);
        // Standard alpha blending: the source colour is weighted by its alpha and the destination
        // by one minus that alpha.
        q1.setBlend(new BlendState(BlendState.BlendFactor.GL_SRC_ALPHA,
                BlendState.BlendFactor.GL_ONE_MINUS_SRC_ALPHA),
                RenderManager.AUTO_MASK);

        Group ppPlane = new Group();
        Transform3D ppPlaneT = new Transform3D(0, 0, camera.getPixelPerfectZ());
        ppPlane.setTransform(ppPlaneT);
        ppPlane.addChild(q1);
        // No interpolator or repeat mode is set here, so the animation keeps its defaults; only
        // the repeat count comes from REPEAT_COUNT.
        TranslationAnimation t3 = new TranslationAnimation(camera,
                -50f, 0f, 0f,
                50f, 0f, 0f);

        t3.setDuration(1000);
        t3.setRepeatCount(REPEAT_COUNT);
        camera.addBehavior(t3);

        return ppPlane;
    }

    /**
     * Returns an empty PixelPerfectGroup tied to the camera; the world argument is not read.
     */
    public static Node threadTest(World3D world, Camera camera) {
        return new PixelPerfectGroup(camera);
    }

    /**
     * Builds a 200×100 quad with two texture units, cb as the first and envmap as the second,
     * drawn by the ENV_MAP shader and lit by the given light. lightTest, its only caller here,
     * gets it placed at (100, -100) on the pixel-perfect plane.
     */
    private static Node envmapTest(TextureImage cb, TextureImage envmap, Light light,
            World3D world, Camera camera) {
        QuadShape quad = new QuadShape(200, 100);
        quad.setTransform(new Transform3D(100f, -100f, camera.getPixelPerfectZ()));
        quad.setTexture(new Texture2DState(cb), RenderManager.AUTO_MASK);
        quad.setTexture1(new Texture2DState(envmap), RenderManager.AUTO_MASK);
        quad.setShader(Look11ShaderState.getShaderState(
                Look11ShaderState.ShaderId.ENV_MAP, world), RenderManager.AUTO_MASK);
        quad.setLights(new LightState(light), RenderManager.AUTO_MASK);
        return quad;
    }

    /**
     * Builds a path of five key frames. Their first two values go around (-100,-100), (100,-100),
     * (100,100), (-100,100) and back to the start, the fourth value steps 0, 90, 180, 270, 360,
     * and the last value rises from 0 to 1 in quarter steps.
     */
    private static Path createLinearKeyFrame() {
        LinearPath lk = new LinearPath(new KeyFrame[]{
                new KeyFrame(-100f, -100f, 0f, 0f, 0f, 0f, 0f),
                new KeyFrame(100f, -100f, 0f, 90f, 0f, 0f, 0.25f),
                new KeyFrame(100f, 100f, 0f, 180f, 0f, 0f, 0.5f),
                new KeyFrame(-100f, 100f, 0f, 270f, 0f, 0f, 0.75f),
                new KeyFrame(-100f, -100f, 0f, 360f, 0f, 0f, 1f),
        });

        Transform3D t3d = new Transform3D();
        // Samples the path into the scratch transform at p = 0, 0.1 and so on up to about 1.0. The
        // 1.1f bound leaves room for float rounding: ten additions of 0.1f land slightly above
        // 1.0, so a bound of 1.0f would skip that last sample.
        for (float p = 0; p < 1.1f; p += 0.1f) {
            lk.apply(t3d, p);
        }
        return lk;
    }

    /**
     * Renders a second graph into an offscreen 200×427 framebuffer and shows the result on a quad
     * of the same size at (100, 250) on the main camera's pixel-perfect plane.
     */
    public static Node fboTest(World3D world, Camera mCamera) {
        FboRenderTarget fboTarget = new FboRenderTarget(200, 427);
        Texture2DState fboTextureState =
                new Texture2DState(fboTarget);
        // This camera renders into the FBO target and is registered with the render manager as a
        // separate graph.
        Camera camera = new Camera(fboTarget, RenderManager.AUTO_MASK);

        world.getRenderManager().addGraph(camera);

        QuadShape quad = new QuadShape(200, 427f, fboTextureState, 0, 1, 1, 0);
        quad.setName("fboTest");
        quad.setTransform(new Transform3D(100f, 250f, mCamera.getPixelPerfectZ()));
        quad.setShader(Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.DEFAULT, world),
                RenderManager.AUTO_MASK);
        return quad;
    }

    /**
     * Stacks five alpha-blended textured quads, each step moving 10 left, 10 down and 5 back: i =
     * 0 sits at (-100, -250, 10) and i = 4 at (-140, -290, -10).
     */
    public static Node transparencyTest(TextureImage cb, World3D world, Camera mCamera) {
        Group ppPlane = new Group();
        ppPlane.setTransform(new Transform3D(0f, 0f, mCamera.getPixelPerfectZ()));
        float x = -100;
        float y = -250;
        float z = 10;
        for (int i = 0; i < 5; i++) {
            // Each quad gets its own Texture2DState wrapping the same image cb.
            QuadShape quad = new QuadShape(100, 100, new Texture2DState(cb));
            quad.setTransform(new Transform3D(x, y, z));
            quad.setShader(
                    Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.DEFAULT, world),
                    RenderManager.AUTO_MASK);
            quad.setBlend(new BlendState(BlendState.BlendFactor.GL_SRC_ALPHA,
                    BlendState.BlendFactor.GL_ONE_MINUS_SRC_ALPHA),
                    RenderManager.AUTO_MASK);
            quad.setMaterial(new MaterialState(1.0f, 1.f, 1.f, 1.0f), RenderManager.AUTO_MASK);

            // Only i = 0, 2 and 4 move, each sliding from x - 100 to x + 100 at its own y and z
            // over 1500 ms; for example, the first quad goes from -200 to 0. No repeat count is
            // set here.
            if (i % 2 == 0) {
                TranslationAnimation t = new TranslationAnimation(quad,
                        x - 100f, y, z,
                        100f + x, y, z);
                t.setDuration(1500);
                quad.addBehavior(t);
            }

            ppPlane.addChild(quad);
            x -= 10;
            y -= 10;
            z -= 5;
        }

        return ppPlane;
    }

    /**
     * Thread that starts itself from its constructor, sleeps one second and then changes the
     * node's transform from this background thread, which its own log line calls an illegal
     * update. mNode is assigned before start(), so run() sees it.
     */
    static class CommitCheckTest extends Thread {

        private Node mNode;

        public CommitCheckTest(Node node) {
            mNode = node;
            start();
        }

        @Override
        public void run() {

            // An interrupt only cuts the wait short: the stack trace is printed and the update
            // still happens.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            System.err.println("++++++++++ ATTEMPTING ILLEGAL UPDATE ");
            mNode.setTransform(new Transform3D());
        }
    }

    /**
     * Animates a 50×50 quad with QuadResizeAnimation from 50×50 to 200×200 over 2000 ms with
     * ease-in/out, reversing on each repeat; the behavior is registered on the world.
     */
    public static Node quadResizeTest(World3D world, Camera camera) {
        QuadShape quad = new QuadShape(50, 50);
        quad.setTransform(new Transform3D(100f, 200f, camera.getPixelPerfectZ()));
        quad.setShader(Look11ShaderState.getShaderState(Look11ShaderState.ShaderId.DEFAULT, world));
        QuadResizeAnimation resizeAnim = new QuadResizeAnimation(quad,
                50f, 50f,
                200f, 200f);
        resizeAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        resizeAnim.setDuration(2000);
        resizeAnim.setRepeatMode(Animation.REVERSE);
        resizeAnim.setRepeatCount(REPEAT_COUNT);
        world.addBehavior(resizeAnim);
        return quad;
    }

    /**
     * Scene for adding and removing textured quads on demand: tapping the add button appends a
     * quad, and tapping the remove button destroys the newest one. Under root, addButton is child
     * 0, removeButton is child 1, and the textured quads follow in the order added, which lets the
     * remove listener take the last child.
     */
    public static Node textureCleanupTest(final World3D mWorld, final Camera mCamera,
            final Texture2DState img) {
        final Group root = new PixelPerfectGroup(mCamera);

        int RED = 0xff0000ff;
        int GREEN = 0x00ff00ff;

        // The button has no texture (null), uses GREEN for each of its four colour arguments and
        // is drawn with the NO_TEXTURE shader.
        QuadShape addButton = new QuadShape(100, 100, null, 0, 0, 1, 1, GREEN, GREEN, GREEN, GREEN);
        addButton.setShader(Look11ShaderState.getShaderState(
                Look11ShaderState.ShaderId.NO_TEXTURE,
                mWorld));
        addButton.setTransform(new Transform3D(-100f, -250f, 0f));
        addButton.setOnTouchListener(new Shape3D.OnTouchListener() {
            @Override
            public void onTouch(Shape3D shape, MotionEvent3D event) {
                // Acts only on ACTION_UP, so one tap adds one quad rather than one quad per touch
                // event.
                if (event.getAction() == MotionEvent3D.ActionType.ACTION_UP) {
                    addTextureQuad(root, mWorld, img);
                    System.err.println("ui3d ADD !!! " + mTextureCount);
                }
            }
        });
        root.addChild(addButton);

        QuadShape removeButton = new QuadShape(100, 100, null, 0, 0, 1, 1, RED, RED, RED, RED);
        removeButton.setShader(Look11ShaderState.getShaderState(
                Look11ShaderState.ShaderId.NO_TEXTURE, mWorld));
        removeButton.setTransform(new Transform3D(100f, -250f, 0f));
        removeButton.setOnTouchListener(new Shape3D.OnTouchListener() {
            @Override
            public void onTouch(Shape3D shape, MotionEvent3D event) {
                // The count check keeps a tap from removing a button once every quad is gone; this
                // holds only while mTextureCount equals the number of quads under this root.
                if ((event.getAction() == MotionEvent3D.ActionType.ACTION_UP) && (mTextureCount > 0)) {
                    mTextureCount--;
                    // The last child is the newest textured quad, because addTextureQuad always
                    // appends after both buttons.
                    final QuadShape quad = (QuadShape) root.getChild(root.getNumChildren() - 1);
                    // The counter is already decremented; the world-aware GraphUtils helper both
                    // detaches and destroys the quad.
                    GraphUtils.removeAndDestroyChild(mWorld, root, quad);
                    System.err.println("ui3d REMOVE !!! " + mTextureCount);
                }
            }
        });
        root.addChild(removeButton);

        // One quad is added up front, so a fresh scene starts with mTextureCount at 1 when the
        // counter began at 0.
        addTextureQuad(root, mWorld, img);

        return root;
    }

    /**
     * Appends a 300×300 quad textured with img through GraphUtils.addChild, then increments the
     * counter. Each quad is offset by the count at the moment it is made, so the first sits at (0,
     * 0) and the third at (2, 2), which stacks the quads slightly apart.
     */
    static void addTextureQuad(final Group root, World3D mWorld, Texture2DState img) {
        QuadShape quad = new QuadShape(300, 300, img);
        quad.setTransform(new Transform3D(mTextureCount * 1f, mTextureCount * 1f, 0f));
        quad.setShader(Look11ShaderState.getShaderState(
                Look11ShaderState.ShaderId.DEFAULT, mWorld));
        GraphUtils.addChild(mWorld, root, quad);
        mTextureCount++;
    }

}
