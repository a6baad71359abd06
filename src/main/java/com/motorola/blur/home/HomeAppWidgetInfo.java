/*
 * Holds a placed app widget: its id, its data string and its host view. It writes these to a
 * database row or JSON, and on unbind tells the host view it is being removed.
 */
package com.motorola.blur.home;

import android.appwidget.AppWidgetHostView;
import android.content.ContentValues;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeAppWidgetInfo extends ItemInfo {

	public int appWidgetId;
	String itemData;
	AppWidgetHostView hostView = null;

	private boolean m3dWidget;

	HomeAppWidgetInfo(int appWidgetId, String itemData) {
		this.itemType = 4;
		this.appWidgetId = appWidgetId;
		this.itemData = itemData;
	}

	public void set3dWidget() {
		m3dWidget = true;
	}

	public boolean is3dWidget() {
		return m3dWidget;
	}

	@Override
	void onAddToDatabase(ContentValues values) {
		super.onAddToDatabase(values);
		values.put("appWidgetId", appWidgetId);
		// A null or empty itemData is left out of the row, unlike onSaveValues, which always
		// writes the key.
		if (!TextUtils.isEmpty(itemData)) {
			values.put("itemData", itemData);
		}
	}

	public void onSaveValues(JSONObject params) throws JSONException {
		super.onSaveValues(params);
		params.put("itemData", itemData);
	}

	public String toString() {
		return "AppWidget(id=" + Integer.toString(appWidgetId) + ")";
	}

	void unbind(boolean permanent) {
		super.unbind(permanent);
		// Only HomeAppWidgetHostView hosts get the removal callback, but the reference is dropped
		// for any host type.
		if (hostView instanceof HomeAppWidgetHostView) {
			HomeAppWidgetHostView v = (HomeAppWidgetHostView) hostView;
			v.onRemoveView(permanent);
		}
		hostView = null;
	}

}
