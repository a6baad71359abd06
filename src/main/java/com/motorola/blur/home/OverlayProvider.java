/*
 * Contract for adding an overlay to a World3D, either from a texture with size, offset and
 * transparency or from a resource id, and for removing it.
 */
package com.motorola.blur.home;

import com.motorola.ui3dv2.Texture2DState;
import com.motorola.ui3dv2.World3D;

public interface OverlayProvider {
    public void addOverlay(World3D world, Texture2DState overlayBitmap, float width, float height, float offset, float transparency);
    public void addOverlay(World3D world, int overlayBitmapResId);
    public void removeOverlay(World3D world);
}
