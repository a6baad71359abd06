/*
 * Holds an item's offset and its parent's world position, and turns them into a depth-corrected
 * translation. getScale derives a scale from the two Z values, and getTranslation scales X and Y
 * about the parent's world point while passing mZ through unchanged.
 */
package com.motorola.blur.home.ui3dv2;

import com.motorola.ui3dv2.vecmath.Vector3f;

public class ItemPosition {
    public ItemPosition() {
    }

    public ItemPosition(ItemPosition src) {
        mX = src.mX;
        mParentWorldX = src.mParentWorldX;
        mY = src.mY;
        mParentWorldY = src.mParentWorldY;
        mZ = src.mZ;
        mParentWorldZ = src.mParentWorldZ;
    }

   public float mX = 0;
   public float mParentWorldX = 0;
   public float mY = 0;
   public float mParentWorldY = 0;
   public float mZ = 0;
   public float mParentWorldZ = 0;

   public Vector3f getTranslation(Vector3f translation) {
       float scale = getScale();

       // Example with scale 0.9, mX 50 and parent X 200: 0.9 * 250 - 200 = 25.
       translation.set(
               (scale * ((mX) + mParentWorldX)) - mParentWorldX,
               (scale * ((mY) + mParentWorldY)) - mParentWorldY,
               mZ
       );

       return translation;
   }

   /**
    * Allocates a new vector on each call; the other overload fills the caller's vector instead.
    */
   public Vector3f getTranslation( ) {
       Vector3f tranlation = new Vector3f();

       return getTranslation(tranlation);
   }

   /**
    * Example: parent Z 1000 and mZ -100 give 0.9. A parent Z of 0 makes the float division return
    * infinity or NaN.
    */
   public float getScale() {
       return (mParentWorldZ + mZ) / mParentWorldZ;
   }

   public String toString() {
       return mX + ", " + mY + ", " + mZ + "; " + mParentWorldX + "," + mParentWorldY
       + "," + mParentWorldZ;
   }
}
