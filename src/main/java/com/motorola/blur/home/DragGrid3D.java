/*
 * Runs the 3D overlay shown while an item is dragged: when a drag starts it shows a workspace
 * grid, a trash can and two panel scroll bars, dims the background and pulls the camera back, and
 * when the drag ends it reverses all of this. The drag controller calls doStartDrag and doEndDrag,
 * which pick a new StateType while holding the lock on mUpdateBehavior and queue a CommitTask on
 * that queue. The task later fixes up the drag node, posts the animations to the activity handler
 * and moves mState from a STARTING or ENDING state to its STARTED or ENDED pair. When the end goto
 * animation finishes, onAnimationEnd returns the state to STATE_NORMAL, and that commit hides the
 * group. initShapes must run before a drag, because the commits use the shapes and
 * mDragAnimationSet.
 */
package com.motorola.blur.home;

import android.graphics.RectF;
import android.view.animation.Animation;
import android.view.animation.Interpolator;

import com.motorola.blur.home.dnd.DragController;
import com.motorola.blur.home.dnd.DragDelegate;
import com.motorola.blur.home.dnd.DragGroup;
import com.motorola.blur.home.dnd.DragSource;
import com.motorola.blur.home.ui3dv2.AnimationSet3DHelper;
import com.motorola.blur.home.ui3dv2.QueueBehavior;
import com.motorola.blur.home.ui3dv2.StateAnimationSet;
import com.motorola.blur.home.util.Logger;
import com.motorola.ui3dv2.Camera;
import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.Node;
import com.motorola.ui3dv2.World3D;
import com.motorola.ui3dv2.animation.BackgroundColorAnimation;
import com.motorola.ui3dv2.animation.GotoAnimation;
import com.motorola.ui3dv2.vecmath.Vector3f;

import java.util.ArrayList;

public class DragGrid3D extends Group implements DragDelegate,
		Animation.AnimationListener {
	private static final boolean DEBUG = true;

	private static final String TAG = "Launcher:DragGrid3D";

	/**
	 * Supplies the render target, the camera group, the camera goto animation and the handler that
	 * every posted animation block runs on.
	 */
	HomeActivity mContext = null;

	World3D mWorld = null;

	Camera mCamera = null;

	WorkspaceGrid3D mWorkspaceGrid = null;

	TrashCan3D mTrashCan = null;
	
	PanelScrollBar3D mPanelScrollBarLeft = null;
	PanelScrollBar3D mPanelScrollBarRight = null;

	/**
	 * Serial queue for commit tasks and shape attachment; the same object is the lock guarding
	 * mState.
	 */
	QueueBehavior mUpdateBehavior = null;

	/**
	 * Animates this group's own translation toward mTranslation.
	 */
	GotoAnimation mGotoAnimation = null;

	/**
	 * Fades the render target from transparent black to DRAG_BACKGROUND_DIM_ALPHA when a drag
	 * starts; mBGEndAnimation fades it back.
	 */
	BackgroundColorAnimation mBGStartAnimation = null;

	BackgroundColorAnimation mBGEndAnimation = null;

	float mScreenWidth = 0.0f;

	float mScreenHeight = 0.0f;
	
	/**
	 * Goal for mGotoAnimation. Only Z is changed: pixel-perfect Z minus the pullback during a
	 * drag, and plain pixel-perfect Z at the end.
	 */
	Vector3f mTranslation = new Vector3f();

	/**
	 * Cached result of calculateCameraPullback, valid once mCalculated is true; mCameraScale is
	 * cached in the same way.
	 */
	float mCameraZOffset = 0.0f;

	float mCameraScale = 1.0f;

	WorkspacePanelView.PanelDimensions mPanelDimens = null;

	DragController mDragController = null;

	DragDelegate.DragDelegateListener mListener = null;

	static final Interpolator DEFAULT_INTERPOLATOR = new WorkspaceView.WorkspaceInterpolator(HomeConsts.INTERPOLATOR_FACTOR);

	/**
	 * Cancel flag from the latest doEndDrag, handed to onDragEnded by the ending commits.
	 */
	boolean mDragCancel = false;
	
	/**
	 * Scratch vector that the commit tasks fill through the getPanelTranslation and getTranslation
	 * calls.
	 */
	Vector3f mTempTranslation = new Vector3f();

	DragAnimationSet mDragAnimationSet = null;
	
	/**
	 * Set on the first calculateCameraPullback call; nothing in this class clears it, so later
	 * screen or panel changes reuse the first result.
	 */
	boolean mCalculated = false;
	
	boolean mShapesAdded = false;
	
	/**
	 * Each *_STARTING or *_ENDING state is requested through setState and queued; its commit then
	 * moves to the matching *_STARTED or *_ENDED state.
	 */
	public enum StateType {
		STATE_NORMAL,
		STATE_DRAG_STARTING,
		STATE_DRAG_STARTED,
		STATE_MOVE_STARTING,
		STATE_MOVE_STARTED,
		STATE_MOVE_ENDING,
		STATE_MOVE_ENDED,
		STATE_RESIZE_STARTING,
		STATE_RESIZE_STARTED,
		STATE_RESIZE_ENDING,
		STATE_RESIZE_ENDED,
		STATE_DRAG_ENDING,
		STATE_DRAG_ENDED
	}
	
	/**
	 * Ordinal range of StateType, 0 through 12.
	 */
	static final int STATE_FIRST = StateType.STATE_NORMAL.ordinal();
	static final int STATE_LAST = StateType.STATE_DRAG_ENDED.ordinal();
	
	/**
	 * Changed by setState and the start/end handlers under the mUpdateBehavior lock, and by commit
	 * tasks as they run.
	 */
	StateType mState = StateType.STATE_NORMAL;
	
	public DragGrid3D(HomeActivity context, World3D world, Camera camera,
			float screenWidth, float screenHeight) {
		mContext = context;
		mCamera = camera;
		// The camera is set before init, and shapes are built later by initShapes, once panel
		// dimensions are known.
		init(world, screenWidth, screenHeight);
		setName("DragGrid3D");
	}

	/**
	 * The queue and goto behaviors are created only when null, so calling init again does not add
	 * them to the world twice. The two background animations are rebuilt and added on every call.
	 */
	void init(World3D world, float screenWidth, float screenHeight) {
		mWorld = world;
		initDimensions(screenWidth, screenHeight);
		if (mUpdateBehavior == null) {
			mUpdateBehavior = new QueueBehavior();
			mWorld.addBehavior(mUpdateBehavior);
		}
		if (mGotoAnimation == null) {
			mGotoAnimation = new GotoAnimation(this);
			mGotoAnimation.setInterpolator(DEFAULT_INTERPOLATOR);
			mWorld.addBehavior(mGotoAnimation);
		}
		mBGStartAnimation = new BackgroundColorAnimation(mContext
				.getRenderTarget(), 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
				HomeConsts.DRAG_BACKGROUND_DIM_ALPHA);
		mBGEndAnimation = new BackgroundColorAnimation(mContext
				.getRenderTarget(), 0.0f, 0.0f, 0.0f, HomeConsts.DRAG_BACKGROUND_DIM_ALPHA, 0.0f, 0.0f, 0.0f,
				0.0f);
		mWorld.addBehavior(mBGStartAnimation);
		mWorld.addBehavior(mBGEndAnimation);
	}
	
	void initDimensions(float screenWidth, float screenHeight) {
		mScreenHeight = screenHeight;
		mScreenWidth = screenWidth;
	}

	/**
	 * nodes and positions are filled in the same index order, because DragAnimationSet pairs node
	 * i with position i.
	 */
	void initShapes(float screenWidth, float screenHeight, float zPos1,
			float zPos2, boolean async) {
		ArrayList<Node> nodes = new ArrayList<Node>();
		ArrayList<Vector3f> positions = new ArrayList<Vector3f>();

		mWorkspaceGrid = new WorkspaceGrid3D(mContext, mWorld,
				mPanelDimens, screenWidth, screenHeight);
		
		nodes.add(mWorkspaceGrid);
		// The grid is the first node added, so this index is 0.
		int workspaceGridIndex = nodes.indexOf(mWorkspaceGrid);
		positions.add(new Vector3f(mWorkspaceGrid.mPositionX,
				mWorkspaceGrid.mPositionY, HomeConsts.GRID_Z_OFFSET_PX));

		float gridWidth = mWorkspaceGrid.getWidth();
		float gridHeight = mWorkspaceGrid.getHeight();
		// Grid centre, found by taking the panel's grid offsets off the grid position; both scroll
		// bars use it to place themselves beside the grid.
		float gridCenterX = mWorkspaceGrid.mPositionX - mPanelDimens.calcGridXOffset();
		float gridCenterY = mWorkspaceGrid.mPositionY - mPanelDimens.calcGridYOffset();

		Logger.d(TAG, "Screen=(", screenWidth, ",", screenHeight, ") Grid=(",
				gridWidth, ",", gridHeight, ") offset=", gridCenterY,
				" panelDimens=", mPanelDimens);

		mTrashCan = new TrashCan3D(mContext, mWorld, screenWidth,
				screenHeight, gridWidth, gridHeight);
		nodes.add(mTrashCan);
		positions.add(new Vector3f(mTrashCan.mPositionX, mTrashCan.mPositionY,
				HomeConsts.TRASH_Z_OFFSET_PX));

		mPanelScrollBarLeft = new PanelScrollBar3D(mContext, mWorld,
				screenWidth, screenHeight, gridWidth, gridHeight, gridCenterX, gridCenterY, PanelScrollBar3D.PANELSCROLLBAR_TYPE_LEFT);
		nodes.add(mPanelScrollBarLeft);
		positions.add(new Vector3f(mPanelScrollBarLeft.mPositionX, mPanelScrollBarLeft.mPositionY,
				HomeConsts.PANELSCROLLBAR_Z_OFFSET_PX));

		mPanelScrollBarRight = new PanelScrollBar3D(mContext, mWorld,
				screenWidth, screenHeight, gridWidth, gridHeight, gridCenterX, gridCenterY, PanelScrollBar3D.PANELSCROLLBAR_TYPE_RIGHT);
		nodes.add(mPanelScrollBarRight);
		positions.add(new Vector3f(mPanelScrollBarRight.mPositionX, mPanelScrollBarRight.mPositionY,
				HomeConsts.PANELSCROLLBAR_Z_OFFSET_PX));

		mDragAnimationSet = new DragAnimationSet(nodes, positions, zPos1,
				zPos2, workspaceGridIndex);
		mWorld.addBehavior(mDragAnimationSet);

		// A zero duration snaps every shape straight to its START_DRAG pose.
		mDragAnimationSet.animateTo(DragAnimationSet.START_DRAG, 0);

		// setDragController hands the controller to the shapes if they already exist, and this
		// block does the same if the controller came first, so either call order works.
		if (mDragController != null) {
			mTrashCan.setDragController(mDragController);
			mPanelScrollBarLeft.setDragController(mDragController);
			mPanelScrollBarRight.setDragController(mDragController);
		}

		// In async mode the shapes are attached later, when mUpdateBehavior runs its queue, and
		// mShapesAdded turns true only then.
		if (async) {
			mUpdateBehavior.execute(new Runnable() {
				@Override
				public void run() {
					addChild(mWorkspaceGrid);
					addChild(mTrashCan);
					addChild(mPanelScrollBarLeft);
					addChild(mPanelScrollBarRight);
					mShapesAdded = true;
				}
			});
		} else {
			addChild(mWorkspaceGrid);
			addChild(mTrashCan);
			addChild(mPanelScrollBarLeft);
			addChild(mPanelScrollBarRight);
			mShapesAdded = true;
		}
	}

	public void setDragController(final DragController controller) {
		mDragController = controller;

		final Group cameraGroup = mContext.getCameraGroup();
		final DragGroup dragGroup = controller.getDragGroup();

		// The drag group is attached to the camera group through a task on the drag group rather
		// than right away.
		dragGroup.addTask(new Runnable() {
			public void run() {
				cameraGroup.addChild(dragGroup);
			}
		}, true);

		controller.getNodeAnimation().setInterpolator(DEFAULT_INTERPOLATOR);
		// Limits the dragged node to the screen, centred on the origin with Y pointing up. For a
		// 480x800 screen the rect is left -240, top 400, right 240, bottom -400.
		controller.getNodeAnimation().setBoundingRect(
				new RectF(-mScreenWidth / 2, mScreenHeight / 2,
						mScreenWidth / 2, -mScreenHeight / 2));
		controller.setDragDelegate(this);

		if (mTrashCan != null) {
			mTrashCan.setDragController(controller);
			mPanelScrollBarLeft.setDragController(controller);
			mPanelScrollBarRight.setDragController(controller);
		}
	}

	public void initShapes(WorkspaceView workspace, float pixelPerfectZ) {
		// mPanelDimens must be set before calculateCameraPullback runs in the call below.
		mPanelDimens = workspace.getPanelDimensions(new WorkspacePanelView.PanelDimensions());
		// END_DRAG scales use pixel-perfect Z, and START_DRAG scales use pixel-perfect Z minus the
		// pullback. The pullback is zero or negative, so the second depth is the larger one.
		initShapes(mScreenWidth, mScreenHeight, pixelPerfectZ,
				pixelPerfectZ- calculateCameraPullback(), true);
	}

	public void initPosition() {
		mTranslation.setZ(mCamera.getPixelPerfectZ());
		// Queues a STATE_NORMAL commit, which hides the group without changing mState.
		mUpdateBehavior.execute(new CommitTask(StateType.STATE_NORMAL, null));
	}
	
	/**
	 * Shrinks the view so a dead band around the screen stays clear for the scroll bars (portrait)
	 * or the trash can (landscape). Example: scroll bar width plus padding of 30 px gives 30*2*1.2
	 * = 72; on a 480 px wide screen the scale is (480-72)/480 = 0.85; with pixel-perfect Z 1000
	 * the offset is 1000*(0.85-1) = -150. The screen dimension used must be non-zero.
	 */
	protected float calculateCameraPullback() {
		if (mCalculated)
			return mCameraZOffset;
		mCalculated = true;
		final float DEAD_AREA_SIZE_RATIO_PER_SIDE_X = 1.2f;
		final float DEAD_AREA_SIZE_RATIO_PER_SIDE_Y = 0.6f;

		float deadAreaDimsPxlPerSideX = ((Utilities.getPixelsForDP(mContext,
						HomeConsts.PANELSCROLLBAR_WIDTH_DP)) + (Utilities
						.getPixelsForDP(mContext, HomeConsts.PANELSCROLLBAR_X_PADDING_DP)))
				* 2.0f * DEAD_AREA_SIZE_RATIO_PER_SIDE_X;
		float deadAreaDimsPxlPerSideY = (Utilities.getPixelsForDP(mContext, HomeConsts.TRASH_HEIGHT_DP))
				* 2.0f * DEAD_AREA_SIZE_RATIO_PER_SIDE_Y;

		if (mPanelDimens.isPortrait()) {
			mCameraScale = (mScreenWidth - deadAreaDimsPxlPerSideX)
					/ mScreenWidth;
		} else {
			mCameraScale = (mScreenHeight - deadAreaDimsPxlPerSideY)
					/ mScreenHeight;
		}
		mCameraZOffset = mCamera.getPixelPerfectZ() * (mCameraScale - 1.0f);

		return mCameraZOffset;
	}

	/**
	 * Forces the pullback calculation, so the scale is valid even before any drag.
	 */
	public float getCameraScale() {
		calculateCameraPullback();
		return mCameraScale;
	}

	/**
	 * Does nothing when the state is unchanged, so repeated requests do not queue duplicate
	 * commits. The drag node is captured now, so the commit works on the node from the request
	 * time; mDragController must already be set.
	 */
	protected void setState(String what, StateType newState) {
		synchronized (mUpdateBehavior) {
			if (newState != mState) {
				Logger.d(TAG, what, " setState from state ", mState, " to ", newState);
				mState = newState;
				mUpdateBehavior.execute(new CommitTask(newState, mDragController.getDragNode()));
			}
		}
	}
	
	/**
	 * Every listed state leads to RESIZE_STARTING or DRAG_STARTING, so a new drag restarts even
	 * while an earlier one is still ending. The setState call takes the same lock again, which
	 * Java monitors allow.
	 */
	@Override
	public void doStartDrag(DragSource source, Object info, int dragAction,
			DragDelegate.DragDelegateListener listener) {
		mTranslation.setZ(mCamera.getPixelPerfectZ());
		mListener = listener;
		
		synchronized (mUpdateBehavior) {
			StateType newState = mState;
			switch (mState) {
			case STATE_NORMAL:
			case STATE_DRAG_ENDING:
			case STATE_DRAG_ENDED:
			case STATE_DRAG_STARTING:
			case STATE_DRAG_STARTED:
			case STATE_MOVE_STARTING:
			case STATE_MOVE_STARTED:
			case STATE_MOVE_ENDING:
			case STATE_MOVE_ENDED:
			case STATE_RESIZE_STARTING:
			case STATE_RESIZE_STARTED:
			case STATE_RESIZE_ENDING:
			case STATE_RESIZE_ENDED:
				newState = DragController.isResizeAction(dragAction) ? StateType.STATE_RESIZE_STARTING : StateType.STATE_DRAG_STARTING;
				break;
			default:
				Logger.w(TAG, "doStartDrag: found Unprocessed State!! ", mState);
				break;
			}
			setState("doStartDrag", newState);
		}
	}

	/**
	 * Ending from NORMAL or DRAG_ENDED only requests NORMAL, and only RESIZE_STARTED leads to
	 * RESIZE_ENDING. A resize that has not been committed yet (RESIZE_STARTING) takes the full
	 * drag-ending path.
	 */
	@Override
	public void doEndDrag(boolean cancel, DragDelegate.DragDelegateListener listener) {
		mListener = listener;
		mDragCancel = cancel;
		
		synchronized(mUpdateBehavior) {
			StateType newState = mState;
			switch (mState) {
			case STATE_NORMAL:
			case STATE_DRAG_ENDED:
				newState = StateType.STATE_NORMAL;
				break;
			case STATE_DRAG_ENDING:
				// already in progress, ignore request - ENDING will flow to ENDED
				break;
			// An end that comes before the start was committed ends after the queued start
			// commit has run.
			case STATE_DRAG_STARTING:
			case STATE_DRAG_STARTED:
			case STATE_MOVE_STARTING:
			case STATE_MOVE_STARTED:
			case STATE_MOVE_ENDING:
			case STATE_MOVE_ENDED:
			case STATE_RESIZE_STARTING:
			case STATE_RESIZE_ENDING:
			case STATE_RESIZE_ENDED:
				newState = StateType.STATE_DRAG_ENDING;
				break;
			case STATE_RESIZE_STARTED:
				newState = StateType.STATE_RESIZE_ENDING;
				break;
			default:
				Logger.w(TAG, "doEndDrag: found Unprocessed State!! ", mState);
				break;
			}
			setState("doEndDrag", newState);
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// The listener is removed first, so this callback acts once per end animation.
		mGotoAnimation.setAnimationListener(null);
		synchronized (mUpdateBehavior) {
			// Only an ENDED state returns to NORMAL; if a new drag began meanwhile, its state is
			// left alone.
			switch (mState) {
			case STATE_DRAG_ENDED:
			case STATE_MOVE_ENDED:
			case STATE_RESIZE_ENDED:
				setState(mState.toString(), StateType.STATE_NORMAL);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	/**
	 * Holds one GotoAnimation per shape and two goal poses: index 0 is END_DRAG and index 1 is
	 * START_DRAG.
	 */
	public class DragAnimationSet extends StateAnimationSet {
		static final int END_DRAG = 0;
		static final int START_DRAG = 1;

		float[][] mScales = null;

		ArrayList<Vector3f> mPositions = null;

		int mWorkspaceGridIndex = -1;

		public DragAnimationSet(ArrayList<Node> nodes,
				ArrayList<Vector3f> positions, float zPos0, float zPos1,
				int workspaceGridIndex) {
			mScales = new float[2][nodes.size()];
			mPositions = positions;

			Vector3f translation = new Vector3f();
			mWorkspaceGridIndex = workspaceGridIndex;

			for (int i = 0; i < nodes.size(); ++i) {
				Vector3f position = positions.get(i);
				Node node = nodes.get(i);

				// Scale is (z + zPos)/zPos, and the start scale is 0.051 smaller. Example: z 100
				// with zPos0 1000 gives 1.1; with zPos1 1150 it gives 1250/1150 - 0.051, about
				// 1.036.
				mScales[0][i] = (position.getZ() + zPos0) / zPos0;
				mScales[1][i] = (position.getZ() + zPos1) / zPos1 - .051f;

				float scale = mScales[0][i];
				// X and Y are scaled but Z is not. Each node is placed at its END_DRAG pose before
				// its animation is added, so animation i matches node i.
				translation.set(position.getX() * scale, position.getY()
						* scale, position.getZ());
				node.setLocalTranslation(translation);
				node.setLocalScale(scale);
				AnimationSet3DHelper.addGotoAnimation(this, node);
			}
		}

		public float getStartDragScale(int nodeIndex) {
			return mScales[START_DRAG][nodeIndex];
		}

		public float getEndDragScale(int nodeIndex) {
			return mScales[END_DRAG][nodeIndex];
		}

		/**
		 * Cancels any running motion, sets the new goals and gives every child animation the same
		 * duration with no start offset. A duration of 0 jumps straight to the goal.
		 */
		public void animateTo(int state, long duration) {
			cancel();
			setGoal(state);
			for (int i = 0; i < super.size(); ++i) {
				getAnimation(i).setStartOffset(0);
				getAnimation(i).setDuration(duration);
			}
			startNow();
		}

		@Override
		public void animateTo(int state) {
			// Default duration is 1000 ms.
			animateTo(state, 1000);
		}

		@Override
		public void setGoal(int animateState) {
			Vector3f translation = new Vector3f();
			for (int i = 0; i < super.size(); ++i) {
				float scale = mScales[animateState][i];
				Vector3f position = mPositions.get(i);
				GotoAnimation anim = (GotoAnimation) getAnimation(i);
				translation.set(position.getX() * scale, position.getY()
						* scale, position.getZ());
				anim.setGoal(translation, null, scale);
			}
			// The workspace grid's items are also rescaled to the grid's scale for the chosen
			// pose.
			mWorkspaceGrid.setItemsScale(mScales[animateState][mWorkspaceGridIndex]);
		}
	}

	/**
	 * Snapshot of one requested state and its drag node, run on mUpdateBehavior. Scene changes
	 * happen here, and animations are posted to the activity handler. Each commit advances mState
	 * only if it still equals mTaskState, so a newer request made after queuing is not
	 * overwritten.
	 */
	class CommitTask implements Runnable {

		StateType mTaskState = StateType.STATE_NORMAL;
		Node mTaskDragNode = null;
		
		public CommitTask(StateType state, Node dragNode) {
			mTaskState = state;
			mTaskDragNode = dragNode;
		}
		
		public void run() {
			switch (mTaskState) {
			case STATE_NORMAL:
				Logger.d(TAG, mTaskState);
				commitNormal();
				break;
			case STATE_DRAG_ENDING:
				Logger.d(TAG, mTaskState, DragController.isResizeAction(mDragController.getDragAction()) ? ":RESIZE" : ":MOVE");
				commitDragEnding();
				break;
			case STATE_DRAG_STARTING:
				Logger.d(TAG, mTaskState, DragController.isResizeAction(mDragController.getDragAction()) ? ":RESIZE" : ":MOVE");
				commitDragStarting();
				break;
			case STATE_MOVE_STARTING:
				Logger.d(TAG, mTaskState);
				commitMoveStarting();
				break;
			case STATE_MOVE_ENDING:
				Logger.d(TAG, mTaskState);
				commitMoveEnding();
				break;
			case STATE_RESIZE_STARTING:
				Logger.d(TAG, mTaskState);
				commitResizeStarting();
				break;
			case STATE_RESIZE_ENDING:
				Logger.d(TAG, mTaskState);
				commitResizeEnding();
				break;
			default:
				break;
			}
		}
		
		private void commitNormal() {
			setVisible(false);
			// cannot just restore state here... could have been changed by setstate after the update completed and before the callback
		}
		
		/**
		 * The node's current panel position is copied, given Z 25 and the pixel-perfect depth, and
		 * used as the starting pose for the drag.
		 */
		private void commitDragStarting() {
			WorkspacePanelView.PanelPosition panelPos = new WorkspacePanelView.PanelPosition(
					WorkspacePanelView.getPositionOf(mTaskDragNode));
			panelPos.mZ = 25.0f;
			panelPos.mParentWorldZ = mCamera.getPixelPerfectZ();

			mDragController.getNodeAnimation()
					.initDrag(mTaskDragNode,
						panelPos.getPanelTranslation(mTempTranslation),
						panelPos.getPanelScale(), panelPos.mParentWorldZ);
			setVisible(true);
			mContext.mHandler.post(new Runnable() {
				public void run() {
					mBGStartAnimation.setDuration(1000);
					mBGStartAnimation.startNow();
					// Shapes grow to their START_DRAG pose while the group moves back by the
					// pullback and the dragged node shrinks to mCameraScale, all over 1000 ms. The
					// repeated pullback calls reuse the cached value.
					mDragAnimationSet.animateTo(DragAnimationSet.START_DRAG, 1000);
					mTrashCan.animateVisibility(true, 0, 1000);
					mWorkspaceGrid.animateVisibility(true, 0, 1000);
					calculateCameraPullback();
					mTranslation.setZ(mCamera.getPixelPerfectZ()
							- calculateCameraPullback());
					mGotoAnimation.animateTo(mTranslation, null, 1.0f, 1000);
					mContext.getCameraGotoAnimation().setInterpolator(
							DEFAULT_INTERPOLATOR);
					mContext.getCameraGotoAnimation().animateToZ(
							calculateCameraPullback() * HomeConsts.DRAG_CAMERA_PULLBACK_SCALING_FACTOR, 1000);
					mDragController.getNodeAnimation().animateTo(null, null,
							mCameraScale, 0, 1000);
					// The listener is told only after every start animation has been launched.
					mListener.onDragStarted();
				}
			});
			if (mTaskState == mState)
				mState = StateType.STATE_DRAG_STARTED;
		}

		private void commitMoveStarting() {
			if (mTaskState == mState)
				mState = StateType.STATE_MOVE_STARTED;
		}
		
		private void commitMoveEnding() {
			if (mTaskState == mState)
				mState = StateType.STATE_MOVE_ENDED;
		}
		
		/**
		 * A resize shows only the grid: no dimming, no trash can and no camera pullback.
		 */
		private void commitResizeStarting() {
			setVisible(true);
			mContext.mHandler.post(new Runnable() {
				public void run() {
					mWorkspaceGrid.animateVisibility(true, 0, 1000);
					mListener.onDragStarted();
				}
			});
			if (mTaskState == mState)
				mState = StateType.STATE_RESIZE_STARTED;
		}

		private void commitResizeEnding() {
			WorkspacePanelView.PanelPosition panelPos = WorkspacePanelView
					.getPositionOf(mTaskDragNode);
			// A node still under the drag animation is finalized at its panel pose, or with no
			// target when it has no panel position. Otherwise it is moved there directly.
			if (mDragController.getNodeAnimation().isDragging(mTaskDragNode)) {
				if (panelPos == null) {
					mDragController.getNodeAnimation().finalizeDrag(
							mTaskDragNode);
				} else {
					mDragController.getNodeAnimation().finalizeDrag(
							mTaskDragNode,
							panelPos.getTranslation(mTempTranslation),
							panelPos.getScale());
				}
			} else if (panelPos != null) {
				mTaskDragNode.setLocalTranslation(panelPos.getPanelTranslation(mTempTranslation));
				mTaskDragNode.setLocalScale(panelPos.getPanelScale());
			}

			mContext.mHandler.post(new Runnable() {
				public void run() {
					mTrashCan.animateVisibility(false, 0, 1000);
					mWorkspaceGrid.animateVisibility(false, 0, 1000);
					mTranslation.setZ(mCamera.getPixelPerfectZ());
					// The listener makes onAnimationEnd return the state to NORMAL once the group
					// is back at pixel-perfect Z.
					mGotoAnimation.setAnimationListener(DragGrid3D.this);
					mGotoAnimation.animateTo(mTranslation, null, 1.0f, 1000);
					mListener.onDragEnded(mDragCancel);
				}
			});
			if (mTaskState == mState)
				mState = StateType.STATE_RESIZE_ENDED;
		}
		
		private void commitDragEnding() {
			WorkspacePanelView.PanelPosition panelPos = WorkspacePanelView
					.getPositionOf(mTaskDragNode);
			// Without a panel position the node is finalized with no target pose.
			if (panelPos == null) {
				mDragController.getNodeAnimation().finalizeDrag(
						mTaskDragNode);
			} else {
				mDragController.getNodeAnimation().finalizeDrag(
						mTaskDragNode,
						panelPos.getPanelTranslation(mTempTranslation),
						panelPos.getScale());
			}

			// Reverses the start: undims the background, returns the shapes to END_DRAG, hides the
			// trash can and grid, and moves the group and camera back. The goto listener later
			// brings the state back to NORMAL.
			mContext.mHandler.post(new Runnable() {
				public void run() {
					mBGEndAnimation.setDuration(1000);
					mBGEndAnimation.startNow();
					mDragAnimationSet.animateTo(DragAnimationSet.END_DRAG, 1000);
					mTrashCan.animateVisibility(false, 0, 1000);
					mWorkspaceGrid.animateVisibility(false, 0, 1000);
					mTranslation.setZ(mCamera.getPixelPerfectZ());
					mGotoAnimation.setAnimationListener(DragGrid3D.this);
					mGotoAnimation.animateTo(mTranslation, null, 1.0f, 1000);
					mContext.getCameraGotoAnimation().animateToZ(0.0f, 1000);
					mListener.onDragEnded(mDragCancel);
				}
			});
			if (mTaskState == mState)
				mState = StateType.STATE_DRAG_ENDED;
		}
		
	}
}
