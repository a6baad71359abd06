package com.motorola.ui3dv2;

import android.util.Log;

import com.motorola.ui3dv2.renderer.R_Camera;
import com.motorola.ui3dv2.renderer.R_Node;
import com.motorola.ui3dv2.renderer.R_Shape3D;
import com.motorola.ui3dv2.renderer.R_State;
import com.motorola.ui3dv2.utils.Look11ShaderState;
import com.motorola.ui3dv2.utils.PerformanceCounters;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * RenderManager manages rendering and is the central point for coordination of
 * all things 3D.
 */
public abstract class RenderManager {
	/**
	 * The renderBins will be bit sorted to match the MASK_BIT order below.
	 * (0001,0010,0100,1000)
	 */
	public static final int RENDER_MASK_BITS = 8;

	/**
	 * Value that indicates the OPAQUE render pass.
	 */
	public static final int OPAQUE_MASK = 1 << 2;

	/**
	 * Value that indicates the SHADOW render pass.
	 */
	private static final int SHADOW_MASK = 1 << 4;

	/**
	 * Value that indicates the TRANSPARENT render pass.
	 */
	public static final int TRANSPARENT_MASK = 1 << 5;

	/**
	 * Value that indicates the AUTO render pass.
	 */
	public static final int AUTO_MASK = OPAQUE_MASK | TRANSPARENT_MASK;

	/**
	 * PICK_ONLY render pass. This field can't be used in a {@link Shape3D} to
	 * indicate its pass, but it can be used in a {@link Camera} to determine
	 * which shapes are visible by final texture picking.
	 */
	public static final int PICK_ONLY_MASK = 1 << 7;

	// the world in which all rendering is based off of.
	protected World3D mWorld;
	// the current camera.
	protected R_Camera mCurrentCamera;

	/**
	 * Root graphs. renderFrame changes this list only while holding the mAddList lock, the same
	 * lock that guards the add and remove queues.
	 */
	private ArrayList<Node> mRootNodes = new ArrayList<Node>();

	private ArrayList<Node> mAddList = new ArrayList<Node>();
	private ArrayList<Node> mRemoveList = new ArrayList<Node>();
	private ArrayList<Node> mTmpList = new ArrayList<Node>();

	private ArrayList<R_Camera> mCameras = new ArrayList<R_Camera>();

	private int mCameraCount = 0;

	protected int mTextureUnits = 0;
	protected boolean mNpotTextures = true;

	private Thread commitThread = null;
	// render pass buckets
	private RenderBin mRenderBins[] = new RenderBin[RENDER_MASK_BITS];
	private boolean mPaused = false;
	
	private ArrayList<RenderListener> mRenderListener = new ArrayList<RenderListener>();

	private boolean mPauseNotified = false;

	private PerformanceCounters performanceCounters;

	// Swap Control
	public interface SwapControl {
		// Return true if draw buffer was swapped; false if draw buffer
		// was not swapped.
		public boolean swap();
	}

	public RenderManager(World3D world) {
		mWorld = world;
		// Bit i of a pass mask selects bin i; for example, OPAQUE_MASK (1<<2) maps to bin 2 and
		// TRANSPARENT_MASK (1<<5) to bin 5. Transparent and shadow passes sort by distance,
		// pick-only never draws, and every other pass sorts by shader.
		for (int i = 0, pass = 1; i < RENDER_MASK_BITS; i++, pass <<= 1) {
			if ((pass & TRANSPARENT_MASK) != 0 || (pass & SHADOW_MASK) != 0) {
				mRenderBins[i] = new RenderBinParallaxTransparencySort(pass);
			} else if ((pass & PICK_ONLY_MASK) != 0) {
				mRenderBins[i] = new RenderBinPickOnly(pass);
			} else {
				mRenderBins[i] = new RenderBinShaderSort(pass);
			}
		}
		performanceCounters = mWorld.getPerformanceCounters();
	}

	public void addGraph(Node sn) {
		if (null != sn) {
			// The node is only queued here and becomes live at the start of the next renderFrame.
			synchronized (mAddList) {
				mAddList.add(sn);
			}
			mWorld.requestRender();
		}
	}
	
	// Get a copy of the current root nodes.
	public List<Node> getGraphs() {
		List<Node> nodes = new ArrayList<Node>();
		// Uses the same lock renderFrame holds while it changes mRootNodes.
		synchronized (mAddList) {
			nodes.addAll(mRootNodes);
		}
		return nodes;
	}

	public void removeGraph(Node sn) {
		if (null != sn) {
			synchronized (mAddList) {
				mRemoveList.add(sn);
			}
			mWorld.requestRender();
		}
	}

	public void doPause() {
		// create the memento for the scene graph
		// (call setLive(false) on all scene graph nodes)
		synchronized (mRootNodes) {
			for (Node node : mRootNodes) {
				node.setLive(false, null, mWorld);
			}
		}

		// notify the waiting thread that graph data is saved
		synchronized (this) {
			// The flag is set under this object's lock, so onStop skips waiting if the pause
			// already happened.
			mWorld.getRenderManager().notify();
			mPauseNotified = true;
		}
	}

	public void onStop() {
		try {
			// wait for the Pause notification before destroying
			// the scene graph
			synchronized (this) {
				// Blocks until doPause has run. An interrupt ends the wait, and the graph is
				// destroyed anyway.
				if (!mPauseNotified) {
					wait();
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		synchronized (mRootNodes) {
			for (Node node : mRootNodes) {
				// destroy the entire graph
				node.destroy();
			}
			mRootNodes.clear();

			for (int i = 0; i < RENDER_MASK_BITS; ++i) {
				mRenderBins[i].clear();
			}

			performanceCounters = null;
			// clear the pointer to the commit thread
			commitThread = null;
			Look11ShaderState.onStop(mWorld);
		}
	}

	public void commitThreadCheck() {
		// Only the thread that ran init may change live nodes.
		if (Thread.currentThread() != commitThread) {
			Log.e("RenderManager",
					"ERROR in Application : Attempt to update a Node outside a Ui3dProcess.commit() method");
			throw new RuntimeException("Live Nodes MUST be updated from a Ui3dProcess.commit() method");
		}
	}

	public boolean isCommitThread() {
		return Thread.currentThread() == commitThread;
	}

	/**
	 * Renders the environment.
	 */
	public boolean renderFrame(GL10 gl, SwapControl eglSwap) {
		boolean swapSucess = true;

		// While paused, nothing is updated or drawn and true is returned.
		if (!mPaused) {
			// Held while the graph and world transforms change, and released before drawing.
			mWorld.getPickManager().aquirePickLock();
			synchronized (mAddList) {
				if (!mAddList.isEmpty()) {
					// The batch is copied so the queue can be cleared before the nodes go live.
					// Adds are applied before removals, so a node queued for both in one frame
					// ends up removed.
					mTmpList.addAll(mAddList);
					mAddList.clear();
					mRootNodes.addAll(mTmpList);
					setLive(mTmpList, true, gl);
					mTmpList.clear();
				}
				if (!mRemoveList.isEmpty()) {
					mRootNodes.removeAll(mRemoveList);
					setLive(mRemoveList, false, gl);
					mRemoveList.clear();
				}
			}

			/*
			 * set time limit on executing registered elements
			 */
			long timeThresholdMs = 0;
			// invoke Behavior Manager
			mWorld.getBehaviorManager().doInitialize();
			mWorld.getBehaviorManager().doCompute(timeThresholdMs);
			mWorld.getBehaviorManager().doCommit();

			// update computations.
			for (int index = mRootNodes.size() - 1; index >= 0; --index) {
				// Runs after the behavior commit, so drawing uses the transforms the behaviors
				// just set.
				mRootNodes.get(index).computeWorldTransform();
			}
			mWorld.getPickManager().releasePickLock();
			notifyRenderStart();

			for (int i = 0; i < mCameraCount; ++i) {
				mCurrentCamera = mCameras.get(i);
				mCurrentCamera.preDraw(gl);
				final int mask = mCurrentCamera.getPassMask();
				// Bins are drawn in ascending bit order, so opaque (bit 2) comes before
				// transparent (bit 5). The bin index is passed as the pass number.
				for (int pass = 1, bin = 0; bin < RENDER_MASK_BITS; pass <<= 1, ++bin) {
					if ((mask & pass) != 0) {
						if (performanceCounters != null){
							performanceCounters.startBin(bin);
						}
						mRenderBins[bin].draw(gl, bin, mCurrentCamera);
						if (performanceCounters != null){
							performanceCounters.endBin(bin, mRenderBins[bin].getTotalShapeCount(),mRenderBins[bin].getRenderedShapeCount());
						}
					}
				}
				mCurrentCamera.postDraw(gl);
			}
			notifyRenderEnd();

			// Without a SwapControl the frame reports false.
			swapSucess = false;
			if (eglSwap != null) {
				swapSucess = eglSwap.swap();
			}
			
			notifySwapEnd();
		}
		return swapSucess;
	}
	
	public void addRenderListener(RenderListener listener) {
		mRenderListener.add(listener);
	}

	public void removeRenderListener(RenderListener listener) {
		mRenderListener.remove(listener);
	}
  
	public void notifyRenderStart(){
		int len = mRenderListener.size();
		for ( int i = 0; i < len; ++i ) {
			RenderListener l = mRenderListener.get(i);
			l.renderStart();
		}
	}

	public void notifyRenderEnd(){
		int len = mRenderListener.size();
		for ( int i = 0; i < len; ++i ) {
			RenderListener l = mRenderListener.get(i);
			l.renderEnd();
		}
	}

	public void notifySwapEnd(){
		int len = mRenderListener.size();
		for ( int i = 0; i < len; ++i ) {
			RenderListener l = mRenderListener.get(i);
			l.swapEnd();
		}
	}
	private void setLive(List<Node> nodes, boolean live, GL10 gl) {
		for (int i = 0; i < nodes.size(); i++) {
			Node n = nodes.get(i);
			n.setLive(live, gl, mWorld);
			// A graph's world transform is computed as soon as it goes live or leaves.
			n.computeWorldTransform();
		}
	}

	public boolean npotTexturesSupported() {
		return mNpotTextures;
	}

	public int getTextureUnits() {
		return mTextureUnits;
	}

	public void setPaused(boolean set) {
		mPaused = set;
	}

	public void setLive(R_State r_state, boolean isLive, GL10 gl) {
		r_state.setLive(isLive, gl, mWorld);
	}

	public void setLive(R_Node r_node, boolean isLive, GL10 gl) {
		r_node.setLive(isLive, gl);
		if (r_node instanceof R_Shape3D) {
			setLiveImpl((R_Shape3D) r_node, isLive);
		} else if (r_node instanceof R_Camera) {
			setLiveImpl((R_Camera) r_node, isLive);
		}
	}

	private void setLiveImpl(R_Shape3D view, boolean isLive) {
		// A shape joins every bin whose bit is set in its pass mask. The mask must not change
		// between add and remove, or the shape stays in bins it joined.
		final int mask = view.getPassMask();
		if (isLive) {
			for (int i = 0, pass = 1; i < RENDER_MASK_BITS; ++i, pass <<= 1) {
				if ((mask & pass) != 0) {
					mRenderBins[i].addShape3D(view);
				}
			}
		} else {
			for (int i = 0, pass = 1; i < RENDER_MASK_BITS; ++i, pass <<= 1) {
				if ((mask & pass) != 0) {
					mRenderBins[i].removeShape3D(view);
				}
			}
		}
	}

	private void setLiveImpl(R_Camera view, boolean isLive) {
		if (isLive) {
			// ArrayList.add always returns true, so the count rises on every add, duplicates
			// included. Each remove takes out one occurrence.
			if (mCameras.add(view)) {
				++mCameraCount;
			}
		} else {
			if (mCameras.remove(view)) {
				--mCameraCount;
			}
		}
	}

	public void init(GL10 gl) {
		// The thread calling init becomes the only one commitThreadCheck accepts.
		commitThread = Thread.currentThread();
		if (World3D.ENABLE_STARTUP_COUNTERS_LOG) {
			World3D.getStartupTimingLogger().addSplit("RenderManager.init Enter");
		}
		mWorld.getPickManager().aquirePickLock();
		for (Node mNode : mRootNodes) {
			mNode.setLive(true, gl, mWorld);
		}
		mWorld.getPickManager().releasePickLock();
		if (World3D.ENABLE_STARTUP_COUNTERS_LOG) {
			World3D.getStartupTimingLogger().addSplit("RenderManager.init Exit");
		}
	}

	/**
	 * Returns the position of the lowest set bit; for example, 1<<5 gives 5. The mask must be
	 * non-zero, because with 0 the loop never ends.
	 */
	protected static int maskToIndex(int mask) {
		int index = 0;
		while ((mask & 1) == 0) {
			++index;
			mask >>= 1;
		}
		return index;
	}

}
