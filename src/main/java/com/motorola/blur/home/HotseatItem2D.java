/*
 * A focusable plain view that stands in for a 3D hotseat item in the 2D focus and key system. When
 * a proxy is attached, focus changes and DPAD-center or Enter presses are forwarded to the proxy
 * HotseatItem. With no proxy, these events are only logged or left unhandled.
 */
package com.motorola.blur.home;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import com.motorola.blur.home.util.Logger;

public class HotseatItem2D extends View {

	private static final String TAG = "Launcher:HsItem2D";

	protected Hotseat3D.HotseatItem mProxy = null;

	public HotseatItem2D(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFocusable(true);
	}

	public HotseatItem2D(Context context, AttributeSet attrs) {
		// Delegates with defStyle 0. That constructor already makes the view focusable, so the
		// second setFocusable call changes nothing.
		this(context, attrs, 0);
		setFocusable(true);
	}

	public void setProxy(Hotseat3D.HotseatItem proxy) {
		mProxy = proxy;
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		Logger.d(TAG, "onFocusChanged gainFocus=", (gainFocus? "TRUE" : "FALSE"),
																"direction=", direction);
		if (mProxy != null) {
			mProxy.onFocusChange(this, gainFocus);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.d(TAG, "onKeyDown keyCode=", keyCode);
		boolean handled = false;

		// Keys are only acted on while this view has focus, so the proxy never receives a
		// selection from an unfocused slot.
		if (mProxy != null && hasFocus()) {
			// check for keys
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				mProxy.onSelected(this);
				handled = true;
				break;
			}
		}

		// Returning false for any other key, or with no proxy, leaves the event to be handled
		// further up.
		return handled;
	}
}
