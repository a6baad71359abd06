package com.motorola.blur.home.ui3dv2;

import com.motorola.ui3dv2.vecmath.Quaternion;
import com.motorola.ui3dv2.vecmath.Transform3D;
import com.motorola.ui3dv2.vecmath.Vector3f;

/**
 * Holds the translation, rotation and scale of a transform.
 */
public class Transform3DData {
  private Vector3f mTranslation; //null when constructed from a rotation only.
  /**
   * The default of 1 applies only to the rotation-only constructor. The other constructors
   * overwrite it.
   */
  private float mScale = 1f;
  private Quaternion mRotation;
  
  
  /** copies the given translation, rotation and scale */
  public Transform3DData(Vector3f translation, 
                        Quaternion rotation,
                        float scale) {
    mTranslation = new Vector3f();
    mRotation = new Quaternion();
    mTranslation.set(translation);
    mRotation.set(rotation); 
    mScale = scale;
  }
  
  /** copies only the rotation; translation stays null */
  public Transform3DData(Quaternion rotation) {
    mRotation = new Quaternion();
    mRotation.set(rotation);
  }
  
  /** copies translation, rotation and scale out of the transform */
  public Transform3DData(Transform3D t) {
    mTranslation = new Vector3f();
    mRotation = new Quaternion();
    t.getTranslation(mTranslation);
    t.getRotation(mRotation);
    mScale = t.getScale();
  }
  
  /**
   * Returns the held object, not a copy, so changes by the caller alter this data. The result is
   * null for rotation-only instances.
   */
  public Vector3f getTranslation() {
    return mTranslation;
  }
  
  public float getScale() {
    return mScale;
  }
  
  /**
   * Returns the held quaternion itself; the caller must not change it unless this data should
   * change too.
   */
  public Quaternion getRotation() {
    return mRotation;
  }
}
