package com.motorola.ui3dv2;

import android.content.Context;
import android.util.Log;

import com.motorola.ui3dv2.android.utils.TimingLogger;
import com.motorola.ui3dv2.renderer.RenderNodeFactory;
import com.motorola.ui3dv2.utils.Debugger;
import com.motorola.ui3dv2.utils.PerformanceCounters;
import com.motorola.ui3dv2.vecmath.Vector3f;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;

/**
 * The entry point to the <code>com.motorola.ui3d</code> framework. This factory
 * should be used to instantiate a <code>Node3D></code> object representing 3D
 * construct to be rendered in a <code>RenderTarget</code>. It can also be used
 * to look up the Renderer implementation for the specific platform.
 */
public class World3D implements IOManager {
    public enum RendererType {
        GLES2,
        GLES1
    };

    /**
     * The final flags are compile-time constants and need a rebuild to change; the non-final ones
     * below can be changed while running.
     */
    public static final boolean ENABLE_STARTUP_COUNTERS = false;
    public static final boolean ENABLE_DEBUG_SERVER = false;
    public static final boolean SHOW_BOUNDING_SPHERES = false;
    public static final boolean COMMIT_THREAD_CHECK = true;
    public static final boolean ENABLE_PERFORMANCE_COUNTERS = false;
    public static final boolean ENABLE_TEXTURE_ALLOC_RECORDING = true;
    public static final boolean ENABLE_RENDERBIN_SHAPE_DEBUG = false;
    public static final boolean ENABLE_IMAGE_LOCK_TIMER = false;
    public static boolean ENABLE_PERFORMANCE_COUNTERS_LOG = false;
    public static boolean ENABLE_STARTUP_COUNTERS_LOG = false;
    public static boolean ENABLE_LATENCY_LOGGING = false;
    /**
     * Read by the ActivityRenderTarget constructor that takes an existing GLSurfaceView.
     */
    public static boolean PRESERVE_CONTEXT_ON_PAUSE = true;
    public static boolean ENABLE_ZERO_COPY_IMAGE = true;

    private static final String TAG = "World3D";
    public static final boolean ENGINE_LOGGING = false;

    private RenderTarget mRenderTarget = null;
    private BehaviorManager mBehaviorManager = null;
    private RenderManager mRenderManager = null;
    private PickManager mPickManager = null;

    /**
     * Static, so one factory is shared by every World3D. The first createWorld3D call creates it
     * and it is kept after that.
     */
    private static RenderNodeFactory mNodeFactory = null;
    private static RendererType mRendererType = RendererType.GLES2;
    private Debugger debugger = null;
    private Context mContext;
    private PerformanceCounters mPerformanceCounters;

    private static TimingLogger mTimingLogger;

    private HashMap<Integer, State> mLoadStates = null;
    private HashMap<State, Integer> mSaveStates = null;

    /**
     * The render manager is built first and receives this world while mContext and the behavior
     * and pick managers are still null, so its constructor must not rely on them.
     */
    private World3D(String renderManagerClass, Context context) {
        mRenderManager = instantiateRenderManager(renderManagerClass);
        mContext = context;
        mBehaviorManager = new BehaviorManager(this);
        mPickManager = new PickManager(this);
    }

    /**
     * Creates a world based on the renderer implemented for the platform.
     *
     * @return World3D object for the platform.
     */
    public static World3D createWorld3D(Context context) {
	 // Reset to GLES2 on every call. Being static, it applies to all worlds, including
	 // npotTexturesSupported.
	 mRendererType = RendererType.GLES2;
        switch (mRendererType) {
        case GLES2:
            // Only the first call creates the factory; later calls reuse it.
            if (mNodeFactory == null) {
                mNodeFactory = World3D
                        .instantiateClass("com.motorola.ui3dv2.renderer.nativees2.Es2RenderNodeFactory");
            }
            return new World3D("com.motorola.ui3dv2.renderer.nativees2.Es2RenderManager", context);
        case GLES1:
            if (mNodeFactory == null) {
                mNodeFactory = World3D
                        .instantiateClass("com.motorola.ui3dv2.android.renderer.A_RenderNodeFactory");
            }
            return new World3D("com.motorola.ui3dv2.android.renderer.A_RenderManager", context);
        default:
            throw new RuntimeException("Unrecognized RendererType " + mRendererType);
        }
    }

    public RendererType getRendererType() {
        return mRendererType;
    }

    public void destroy() {
        mRenderManager.onStop();
        mBehaviorManager.onStop();
        if (debugger != null)
            debugger.destroy();
    }

    public PerformanceCounters getPerformanceCounters() {
        return mPerformanceCounters;
    }

    public static TimingLogger getStartupTimingLogger() {
        return mTimingLogger;
    }

    /**
     * Needs an accessible no-argument constructor. Any reflection failure prints its stack trace
     * and ends in a RuntimeException, never a null.
     */
    private static RenderNodeFactory instantiateClass(String renderMgrClass) {
        try {
            Class<?> clazz = Class.forName(renderMgrClass);
            return (RenderNodeFactory) clazz.newInstance();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        throw new RuntimeException("Failed to create RenderNodeFactory");
    }

    /**
     * getConstructor finds only a public constructor taking exactly a World3D. Every failure ends
     * in a RuntimeException after the stack trace is printed.
     */
    private RenderManager instantiateRenderManager(String renderMgrClass) {
        try {
            Class<?> clazz = Class.forName(renderMgrClass);
            Constructor<?> con = clazz.getConstructor(World3D.class);
            return (RenderManager) con.newInstance(this);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        throw new RuntimeException("Failed to create RenderNodeFactory");
    }

    /**
     * Retrieves the RenderNodeFactory for this platform. RenderNodeFactory is
     * used to instantiate all the BaseRenderNode objects which correspond to
     * the objects which can be created at the SG level. If any new objects are
     * created at the SG level, then the factory should be extended to include
     * the corresponding BaseRenderNode.
     *
     * @return RenderNodeFactory to get hold of the Base Render objects.
     */
    public static RenderNodeFactory getRenderNodeFactory() {
        // Null until createWorld3D has run once.
        return mNodeFactory;
    }

    /**
     * Retrieves the rendering engine instance. Multiple engines could exist in
     * case if multiple world instances are created.
     *
     * @return The rendering engine associated with the World object.
     */
    public RenderManager getRenderManager() {
        return mRenderManager;
    }

    /**
     * Retrieves the behavior management instance
     *
     * @return The behavior engine associated with the World object.
     */
    public BehaviorManager getBehaviorManager() {
        return mBehaviorManager;
    }

    /**
     * Retrieves the pick management instance.
     *
     * @return The pick engine associated with the World object.
     */
    public PickManager getPickManager() {
        return mPickManager;
    }

    /**
     * Retrieves the primary render target where render updates are published.
     *
     * @return The primary render target
     */
    public RenderTarget getPrimaryRenderTarget() {
        return mRenderTarget;
    }

    /**
     * Convenience method that ensures that the primary render target requests
     * for a render update.
     */
    public void requestRender() {
        if (mRenderTarget != null) {
            mRenderTarget.requestRender();
        }
    }

    /**
     * Querying the primary render target if it is ready to be rendered.
     */
    public boolean canRender() {
        // Without a primary render target this reports false rather than failing.
        if (mRenderTarget == null)
            return false;
        else
            return mRenderTarget.canRender();
    }

    /**
     * Sets the primary render target where the rendering updates are to be
     * published.
     *
     */
    public void setPrimaryRenderTarget(RenderTarget renderTarget) {
        mRenderTarget = renderTarget;
    }

    /**
     * Adds a Node graph to the scene.
     *
     * @param newGraph
     *            Node to be added to the Graph
     */
    public void addGraph(Node newGraph) {
        mRenderManager.addGraph(newGraph);

    }

    public List<Node> getGraphs() {
        return mRenderManager.getGraphs();
    }

    /**
     * Removes Node object from the scene graph.
     *
     * @param oldGraph
     *            Node to be removed from the Graph
     */
    public void removeGraph(Node oldGraph) {
        mRenderManager.removeGraph(oldGraph);
    }

    /**
     * Adds a Behavior to the Graph.
     *
     * @param newBehavior
     *            Behavior to be added to the Graph
     */
    public void addBehavior(Behavior newBehavior) {
        mBehaviorManager.initializeBehavior(newBehavior);
    }

    /**
     * Removes a Behavior from the Graph.
     *
     * @param oldBehavior
     *            Behavior to be removed from the Graph
     */
    public void removeBehavior(Behavior oldBehavior) {
        mBehaviorManager.uninitializeBehavior(oldBehavior);
    }

    /**
     * Query whether Non Power of Two textures are supported.
     *
     */
    public static boolean npotTexturesSupported() {
        // Follows the static renderer type, so the answer is the same for every world.
        return mRendererType == RendererType.GLES2;
    }

    /**
     * Query the number of texture units supported
     *
     */
    public int getTextureUnits() {
        return mRenderManager.getTextureUnits();
    }

    /**
     * Retrieves the application context associated with this world
     *
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Record layout: write-class name, actual class name, then the node's own data. read consumes
     * them in the same order.
     */
    @Override
    public void write(DataOutputStream out, Node node) throws IOException {
        // The write class may differ from the node's class; the reader instantiates the write
        // class and keeps the actual name only as a user property.
        Class<?> writeClass = node.getWriteClass();
        System.err.println("Writing " + node.getClass().getName() + " as " + writeClass);
        out.writeUTF(writeClass.getName());
        out.writeUTF(node.getClass().getName()); // pass the orinal class
        node.write(out, this);
    }

    @Override
    public Node read(DataInputStream in) throws IOException {
        System.err.println("NEW READ");
        String classname = in.readUTF();
        try {
            String originalClass = in.readUTF();
            System.err.println(".Reading " + classname + "  originaly " + originalClass);
            // The write class needs an accessible no-argument constructor. Reflection failures
            // become an IOException with no message.
            Node node = (Node) Class.forName(classname).newInstance();

            node.read(in, this);
            // Readers of this property must use the key spelled exactly as here.
            node.setUserProperty("orginal.class", originalClass);

            return node;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new IOException();
        } catch (InstantiationException e) {
            e.printStackTrace();
            throw new IOException();
        } catch (ClassNotFoundException e) {
            Log.e("IOManager", "ClassNotFound " + classname);
            e.printStackTrace();
            throw new IOException();
        }
    }

    /**
     * Three floats in X, Y, Z order; the read below takes them in that order.
     */
    @Override
    public void write(DataOutputStream out, Vector3f vec) throws IOException {
        assert (vec != null);
        out.writeFloat(vec.getX());
        out.writeFloat(vec.getY());
        out.writeFloat(vec.getZ());
    }

    @Override
    public Vector3f read(DataInputStream in, Vector3f vec) throws IOException {
        assert (vec != null);
        // Java evaluates arguments left to right, so the reads land in X, Y, Z order. The passed
        // vector is filled and returned.
        vec.set(in.readFloat(), in.readFloat(), in.readFloat());
        return vec;
    }

    /**
     * Ids count up from Integer.MIN_VALUE and are not reset between writes. For example, the first
     * state written gets -2147483648 and the next -2147483647.
     */
    private int nextStateId = Integer.MIN_VALUE;

    /**
     * readState works only between initRead and finishRead; outside that window the map is null.
     */
    @Override
    public void initRead() {
        mLoadStates = new HashMap<Integer, State>();

    }

    @Override
    public void finishRead() {
        mLoadStates.clear();
        mLoadStates = null;
    }

    /**
     * writeState works only between initWrite and finishWrite. Each write starts a fresh map, so a
     * state shared across two writes is written in full each time.
     */
    @Override
    public void initWrite() {
        mSaveStates = new HashMap<State, Integer>();
    }

    @Override
    public void finishWrite() {
        mSaveStates.clear();
        mSaveStates = null;
    }

    /**
     * A state's first occurrence writes id, class name and data; later ones write just the id.
     * Shared states are therefore stored once and readState can restore the sharing.
     */
    @Override
    public void writeState(DataOutputStream out, State state) throws IOException {
        Integer id = mSaveStates.get(state);
        if (id == null) {
            id = new Integer(nextStateId++);
            out.writeInt(id);
            out.writeUTF(state.getClass().getName());
            state.write(out, this);
            mSaveStates.put(state, id);
        } else {
            out.writeInt(id);
        }
    }

    /**
     * Mirrors writeState: an unseen id is followed by class name and data; a known id returns the
     * instance already loaded.
     */
    @Override
    public State readState(DataInputStream in) throws IOException {
        int id = in.readInt();
        State ret = mLoadStates.get(id);
        if (ret == null) {
            String className = in.readUTF();
            try {
                @SuppressWarnings("unchecked")
                Class<State> clazz = (Class<State>) Class.forName(className);
                // The state class needs an accessible no-argument constructor.
                ret = clazz.newInstance();
                ret.read(in, this);
                mLoadStates.put(id, ret);
                System.err.println("Loaded state " + ret);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }

        } else {
            System.err.println("*** resusing state " + ret);
        }
        return ret;
    }

    /**
     * Static, so the setting applies to every world.
     */
    public static void setZeroCopyImage(boolean enable) {
        ENABLE_ZERO_COPY_IMAGE = enable;
    }

}
