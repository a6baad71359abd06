/*
 * Callback that receives the sorted widget and shortcut list when loading ends.
 */
package com.motorola.blur.home;

import java.util.ArrayList;

interface UpgradePackageRunnable {
	void run(ArrayList<Object> widgets);
}
