/*
 * Wraps a 3D contacts widget inside a home-screen widget host view and passes calls through to it.
 * Once create3dView has built the widget, touches, overlay requests and resume refreshes go to
 * that widget. onRemoveView destroys it and clears the reference, so the overlay and resume
 * methods rely on create3dView having run since the last removal.
 */
package com.motorola.blur.home;

import android.content.Context;
import android.view.MotionEvent;

import com.motorola.ui3dv2.Group;
import com.motorola.ui3dv2.Texture2DState;
import com.motorola.ui3dv2.World3D;

public class HomeAppWidgetHostViewContactsHero3D extends HomeAppWidgetHostView3D
		implements OverlayProvider {

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		if (mWidget3D != null) {
			// The 3D widget gets first chance at every touch, and the normal view dispatch runs
			// only when it does not consume the event.
			if (mWidget3D.dispatchTouchEvent(event) == true) {
				return true;
			}
		}
		return super.dispatchTouchEvent(event);
	}

	private ContactsHero3D mWidget3D;

	public HomeAppWidgetHostViewContactsHero3D(Context context,
			AppWidgetResizeProviderInfo info) {
		super(context, info);
	}

	@Override
	public void create3dView(Group parent) {
		mWidget3D = new ContactsHero3D(mWorkspace, mWidgetInfo, this, parent);
		((HSShadowedViewShape) parent).setShadowPosition(20f, -20f, -20f);
	}

	@Override
	public void onRemoveView(boolean permanent) {
		mWidget3D.destroy();
		mWidget3D = null;
		if (permanent)
			ContactProvider.destroyInstance();
	}

	public void addOverlay(World3D world, int rotationPrecision) {
		mWidget3D.addOverlay(world, rotationPrecision);
	}

	public void addOverlay(World3D world, Texture2DState mTileImage,
			float mapWidth, float mapHeight, float hideLeft, float hideBottom) {
		mWidget3D.addOverlay(world, mTileImage, mapWidth, mapHeight, hideLeft,
				hideBottom);
	}

	public void removeOverlay(World3D world) {
		mWidget3D.removeOverlay(world);
	}

	public void resume() {
		// The flag is cleared before refreshing, so a pending update is applied once per resume.
		if (mPendingUpdate) {
			mPendingUpdate = false;
			mWidget3D.refreshContactTile();
			mWidget3D.refreshViews();
		}
	}
}
