package com.motorola.ui3dv2.vecmath;

import com.motorola.ui3dv2.IOManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Quaternion stores four float values that
 * represent a rotation in 3D space.
 */

public class Quaternion {
	/**
	 * Components are stored as x, y, z, w, and write and read use that order.
	 */
	float mX, mY, mZ, mW; //mW is scalar

	/**
	 * Default constructor. Defaults to the identity
	 * quaternion. (mX = 0, mY = 0, mZ = 0, mW = 1).
	 */
	public Quaternion() {
		setIdentity();
	}

	/**
	 * Creates a Quaternion from Euler angles.
	 * 
	 * @param r roll (in degrees)
	 * @param p pitch (in degrees)
	 * @param y yaw (in degrees)
	 */
	public Quaternion(float r, float p, float y) {
		setFromEuler(r, p, y);
	}

	/**
	 * Copy constructor
	 */
	public Quaternion(Quaternion q) {
		mW = q.mW;
		mX = q.mX;
		mY = q.mY;
		mZ = q.mZ;
	}

	/**
	 * Sets this to the identity rotation Quaternion. This is the
	 * equivalent of (0,0,0,1).
	 */
	public final void setIdentity() {
		mX = 0.0f;
		mY = 0.0f;
		mZ = 0.0f;
		mW = 1.0f;
	}

	/**
	 * Converts a set of Euler angles to a Quaternion.
	 * 
	 * @param r roll (in degrees)
	 * @param p pitch (in degrees)
	 * @param y yaw (in degrees)
	 */
	public void setFromEuler(float r, float p, float y) {
		double roll = Math.toRadians(r);
		double pitch = Math.toRadians(p);
		double yaw = Math.toRadians(y);

		// Half angle cosines
		float hy = (float)Math.cos(yaw / 2.0);
		float hr = (float)Math.cos(roll / 2.0);
		float hp = (float)Math.cos(pitch / 2.0);

		// Half angle sines
		float sy = (float)Math.sin(yaw / 2.0);
		float sr = (float)Math.sin(roll / 2.0);
		float sp = (float)Math.sin(pitch / 2.0);

		// In exact arithmetic these four products already have unit length; the normalize below
		// only trims float rounding.
		mW = hy*hr*hp - sy*sr*sp;
		mX = sy*sr*hp + hy*hr*sp;
		mY = sy*hr*hp + hy*sr*sp;
		mZ = hy*sr*hp - sy*hr*sp;
		
		//roughly normalize it
		normalizeLocal();
	}
	
	/**
	 * Converts a set of Euler angles given per axis to a Quaternion.
	 * 
	 * @param x rotation around the X axis (in degrees)
	 * @param y rotation around the Y axis (in degrees)
	 * @param z rotation around the Z axis (in degrees)
	 */
	public void setFromMayaEuler(float x, float y, float z) {
		// Axis x feeds roll, z feeds pitch and y feeds yaw. The X and Y terms below differ from
		// setFromEuler, so the two methods are not interchangeable by reordering arguments.
		double roll = Math.toRadians(x);
		double pitch = Math.toRadians(z);
		double yaw = Math.toRadians(y);

		// Half angle cosines
		float hy = (float)Math.cos(yaw / 2.0);
		float hp = (float)Math.cos(pitch / 2.0);
		float hr = (float)Math.cos(roll / 2.0);

		// Half angle sines
		float sy = (float)Math.sin(yaw / 2.0);
		float sp = (float)Math.sin(pitch / 2.0);
		float sr = (float)Math.sin(roll / 2.0);

		mW = hy*hp*hr - sy*sp*sr;
		mX = sy*sp*hr + hy*hp*sr;
		mY = sy*hp*hr + hy*sp*sr;
		mZ = hy*sp*hr - sy*hp*sr;
		
		//roughly normalize it
		normalizeLocal();
	}
	
	/**
	 * Converts the quaternion into Euler angles.
	 * 
	 * @param result receives [roll, pitch, yaw] in degrees
	 * @return result (a 3 value float array)
	 */
	public float[] getEulerAngles(float[] result) {
		assert(result != null && result.length > 2);
		float sqw = mW*mW;
	    float sqx = mX*mX;
	    float sqy = mY*mY;
	    float sqz = mZ*mZ;
	    float unit = sqx + sqy + sqz + sqw; // if normalised is one, otherwise
	                                         // is correction factor
	    float test = mX*mY + mZ*mW;
	    float heading, attitude, bank;
	    // The threshold 0.499 * unit corresponds to an attitude of about 86.4 degrees. Beyond it,
	    // heading and bank cannot be separated, so bank is fixed at 0 and heading takes the whole
	    // turn.
	    if (test > 0.499*unit) { // singularity at north pole
	        heading = (float) (2 * Math.atan2(mX,mW));
	        attitude = (float) Math.PI/2;
	        bank = 0;
	        
	    } else if (test < -0.499*unit) { // singularity at south pole
	    	heading = (float) (-2 * Math.atan2(mX,mW));
	        attitude = (float) -Math.PI/2;
	        bank = 0;
	    } else {
	    	heading = (float) Math.atan2(2*mY*mW-2*mX*mZ , sqx - sqy - sqz + sqw);
	    	attitude = (float) Math.asin(2*test/unit);
	    	bank = (float) Math.atan2(2*mX*mW-2*mY*mZ , -sqx + sqy - sqz + sqw);
	    }
	    
	    // attitude is the Z angle (roll in setFromEuler) and bank the X angle (pitch); the
	    // identity gives [0, 0, 0].
	    result[0] = (float)Math.toDegrees(attitude);
	    result[1] = (float)Math.toDegrees(bank);
	    result[2] = (float)Math.toDegrees(heading);
	    
	    return result;
	}

	/**
	 * Sets this Quaternion from an angle and a rotation axis.
	 * 
	 * @param degrees angle of rotation (degrees)
	 * @param axisX x component of the rotation axis
	 * @param axisY y component of the rotation axis
	 * @param axisZ z component of the rotation axis
	 */
	public void set(float degrees, float axisX, float axisY, float axisZ) {
		float rad = (float) Math.toRadians(degrees);
		// sine of the half angle
		float s = (float)Math.sin(rad / 2.0f);
		// The axis is normalized, so only its direction matters, and the result has unit length
		// since sin² + cos² = 1. Example: 90 degrees about (0, 0, 2) gives (0, 0, 0.7071, 0.7071).
		Vector3f axis = new Vector3f(axisX, axisY, axisZ);
		axis.normalizeLocal();
		mX = axis.getX() * s;
		mY = axis.getY() * s;
		mZ = axis.getZ() * s;
		mW = (float)Math.cos(rad / 2.0f);
	}

	/**
	 * Returns the squared magnitude of this Quaternion.
	 * 
	 * @return the squared magnitude
	 */
	public float magnitudeSquared() {
		return (mX * mX + mY * mY + mZ * mZ + mW * mW);
	}

	/**
	 * Returns the magnitude of this Quaternion.
	 * 
	 * @return the magnitude of the Quaternion
	 */
	public float magnitude() {
		return (float) Math.sqrt(magnitudeSquared());
	}

	/**
	 * Normalizes this Quaternion. This will make the Quaternion's
	 * magnitude 1.0f. This is important because it ensures the
	 * Quaternion will lie on the surface of the unit sphere, and
	 * can be converted into a rotation matrix.
	 */
	public void normalizeLocal() {
		// A zero quaternion makes d infinite and every component NaN.
		float d = 1.0f / magnitude();
		mX *= d;
		mY *= d;
		mZ *= d;
		mW *= d;
	}

	/**
	 * This will take the inverse of the Quaternion. If the Quaternion is
	 * a unit Quaternion, this returns a Quaternion that represents the
	 * opposite rotation.
	 * 
	 * @return a reference to this Quaternion
	 */
	public Quaternion invertLocal() {
		// This is the conjugate divided by the squared magnitude; for a unit quaternion it is just
		// the conjugate. Example: (0, 0, 0, 2) becomes (0, 0, 0, 0.5).
		float normRecip = 1.0f / magnitudeSquared();
		mW *= normRecip;
		mX *= -normRecip;
		mY *= -normRecip;
		mZ *= -normRecip;
		return this;
	}

	/**
	 * Multiplies this Quaternion by the other in place and normalizes
	 * the result. The order does matter.
	 * 
	 * @return a reference to this Quaternion 
	 */
	public Quaternion multiplyLocal(Quaternion q) {
		// q's components are cached and the results held in temporaries, so q may be this. The
		// product is q * this, meaning q's rotation is applied after this one.
		float qw = q.mW, qx = q.mX, qy = q.mY, qz = q.mZ;
		float tmW = qw*mW - qx*mX - qy*mY - qz*mZ;
		float tmX = qy*mZ - qz*mY + qw*mX + qx*mW;
		float tmY = qz*mX - qx*mZ + qw*mY + qy*mW;
		float tmZ = qx*mY - qy*mX + qw*mZ + qz*mW;
		
		mW = tmW;
		mX = tmX;
		mY = tmY;
		mZ = tmZ;
		
		normalizeLocal();
		return this;
	}

	/**
	 * Mutiplies rhs and this Quaternion and stores the normalized
	 * product in result.
	 * 
	 * @param rhs the quaternion to multiply with.
	 */
	public Quaternion multiply(Quaternion rhs, Quaternion result) {
		// Computes rhs * this. result must differ from both this and rhs, because its fields are
		// written before later lines read the same fields.
		result.mW = rhs.mW*mW - rhs.mX*mX - rhs.mY*mY - rhs.mZ*mZ;
		result.mX = rhs.mY*mZ - rhs.mZ*mY + rhs.mW*mX + mW*rhs.mX;
		result.mY = rhs.mZ*mX - rhs.mX*mZ + rhs.mW*mY + mW*rhs.mY;
		result.mZ = rhs.mX*mY - rhs.mY*mX + rhs.mW*mZ + mW*rhs.mZ;

		result.normalizeLocal();
		return result;
	}

	/**
	 * Copies the values of another Quaternion into this one
	 *
	 * @param quat the Quaternion to copy
	 */
	public void set(Quaternion quat){
		mX = quat.mX;
		mY = quat.mY;
		mZ = quat.mZ;
		mW = quat.mW;
	}

	/**
	 * Sets this Quaternion from a 3 x 3 rotation matrix
	 *
	 * @param m the Matrix3f to create the quaternion from
	 */
	public void set(Matrix3f m) {
		float tr, s;
		float r00, r10, r20, r01, r11, r21, r02, r12, r22;

		//read a rotation matrix if it were an array
		r00 = m.mMatrix[Matrix3f.R00];
		r10 = m.mMatrix[Matrix3f.R10];
		r20 = m.mMatrix[Matrix3f.R20];
		r01 = m.mMatrix[Matrix3f.R01];
		r11 = m.mMatrix[Matrix3f.R11];
		r21 = m.mMatrix[Matrix3f.R21];
		r02 = m.mMatrix[Matrix3f.R02];
		r12 = m.mMatrix[Matrix3f.R12];
		r22 = m.mMatrix[Matrix3f.R22];

		// Compute matrix trace
		tr = r00 + r11 + r22;

		// Check the trace for positiveness
		if (tr > 0.0F) {
			// For a rotation, s = sqrt(1 + tr) = 2w, then 0.5 / s = 1 / (4w). Example: the
			// identity gives tr = 3, mW = 1 and x, y, z = 0.
			s = (float) Math.sqrt(1.0F + tr);
			mW = (0.5F * s);
			s = 0.5F / s;

			// These signs match Matrix3f.set(Quaternion), so a quaternion with positive w
			// converted to a matrix and back returns unit-length with the same components.
			mX = (r12 - r21) * s;
			mY = (r20 - r02) * s;
			mZ = (r01 - r10) * s;
		} else if (r00 > r11 && r00 > r22) {
			// For a rotation these four values are 4x times (x, y, z, w), so normalizing removes
			// the common factor. This branch is taken where x is the dominant component, so that
			// factor is not near zero.
			mX = r00 - r11 - r22 + 1.0F;
			mY = r10 + r01;
			mZ = r20 + r02;
			mW = r12 - r21;

			//normalize it
			normalizeLocal();
		} else if (r11 > r00 && r11 > r22) {
			// Same scheme with y as the dominant component, and in the last branch z.
			mY = r11 - r00 - r22 + 1.0F;
			mX = r10 + r01;
			mZ = r21 + r12;
			mW = r20 - r02;

			//normalize it
			normalizeLocal();
		} else {
			mZ = r22 - r00 - r11 + 1.0F;
			mX = r20 + r02;
			mY = r12 + r21;
			mW = r01 - r10;

			//normalize it
			normalizeLocal();
		}
	}

	/**
	 * Spherical linear interpolation between two Quaternions.
	 * Note that qb may be negated in place.
	 *
	 * @param qa the starting Quaternion
	 * @param qb the final Quaternion
	 * @param t where between the two Quaternions to solve
	 */
	public void slerp (Quaternion qa, Quaternion qb, float t) {
		// Calculate angle between them (dot product).
	  double cosHalftheta = qa.mW * qb.mW + qa.mX * qb.mX + qa.mY * qb.mY + qa.mZ * qb.mZ;
	  
	  // if qa=qb or qa=-qb then theta = 0 and we can return qa
	  if ( Math.abs(cosHalftheta) >= 1.0 ) {
	  	// Equal or opposite quaternions are the same rotation, so qa is copied. The check also
	  	// catches a dot product pushed past 1 by rounding, where acos would give NaN.
	  	mW = qa.mW;
	  	mX = qa.mX;
	  	mY = qa.mY;
	  	mZ = qa.mZ;
	  	
	    return;
	  }

	  // take the shorter path
	  if(cosHalftheta < 0){
	  	// Negating qb, a change the caller sees, keeps the dot product non-negative so the
	  	// interpolation takes the shorter arc.
	  	qb.mW = -qb.mW;
	  	qb.mX = -qb.mX;
	  	qb.mY = -qb.mY;
	  	qb.mZ = -qb.mZ;
	  	cosHalftheta = -cosHalftheta;
	  }
	  
	  float halftheta = (float) Math.acos(cosHalftheta);
	  float sinHalfTheta = (float) Math.sqrt(1.0 - cosHalftheta*cosHalftheta);
	  // if theta = 180 degrees then result is not fully defined, we could rotate around any axis normal to qa or qb
	  if (Math.abs(sinHalfTheta) < 0.001){
	  	// After the flip cosHalftheta is non-negative, so a sine under 0.001 means a half angle
	  	// below about 0.057 degrees. Averaging here avoids dividing by that tiny sine.
	  	mW = qa.mW * 0.5f + qb.mW * 0.5f;
	  	mX = qa.mX * 0.5f + qb.mX * 0.5f;
	  	mY = qa.mY * 0.5f + qb.mY * 0.5f;
	  	mZ = qa.mZ * 0.5f + qb.mZ * 0.5f;
	  	
	  	return;
	  }
	  
    // t = 0 gives ratios 1 and 0 and yields qa; t = 1 yields qb, possibly negated.
    float ratioA = (float) (Math.sin((1 - t) * halftheta) / sinHalfTheta);
    float ratioB = (float) (Math.sin(t * halftheta) / sinHalfTheta); 
    //calculate Quaternion
    mW = qa.mW * ratioA + qb.mW * ratioB;
    mX = qa.mX * ratioA + qb.mX * ratioB;
    mY = qa.mY * ratioA + qb.mY * ratioB;
    mZ = qa.mZ * ratioA + qb.mZ * ratioB;
  }

	/**
	 * Changes a source matrix's rotation to match this Quaternion.
	 * Note all non rotation entries are left untouched.
	 */
	public void setOnMatrix(float[] m) {
		// Writes only indices 0, 1, 2, 4, 5, 6, 8, 9, 10, the upper-left 3x3 of a 4x4 array with
		// stride 4, so m needs at least 11 entries. There is no division by the magnitude, so this
		// must be a unit quaternion.
		m[0]  = 1 - 2*mY*mY - 2*mZ*mZ;
		m[5]  = 1 - 2*mX*mX - 2*mZ*mZ;
		m[10] = 1 - 2*mX*mX - 2*mY*mY;

		m[4]  = 2*mX*mY + 2*mZ*mW;
		m[2]  = 2*mX*mZ + 2*mY*mW;
		m[1]  = 2*mX*mY - 2*mZ*mW;

		m[8]  = 2*mX*mZ - 2*mY*mW;
		m[9]  = 2*mY*mZ + 2*mX*mW;
		m[6]  = 2*mY*mZ - 2*mX*mW;
	}

    /**
     * Returns the float x value of this Quaternion.
     *
     * @return this float x
     */
     public float getX() {
         return mX;
     }

     /**
      * Returns the float y value of this Quaternion.
      *
      * @return this float y
      */
     public float getY() {
        return mY;
     }

     /**
      * Returns the float z value of this Quaternion.
      *
      * @return this float z
      */
     public float getZ()
     {
        return mZ;
     }

     /**
      * Returns the float w value of this Quaternion.
      *
      * @return this float w
      */
     public float getW()
     {
        return mW;
     }

	/**
	 * Returns an English representation of this Quaternion
	 */
	public String toString() {
		float[] parts = new float[3];
		getEulerAngles(parts);
		return "Quaternion r:" + parts[0] + " p:" + parts[1] + " y:" + parts[2] + 
		"  x,y,z,w:" + mX + ", " + mY + ", " + mZ + ", " + mW;
	}
	
	/**
	 * Writes a Quaternion to a stream
	 */
	public void write(DataOutputStream out, IOManager ioManager) throws IOException {
		// Writes 16 bytes in x, y, z, w order; read takes the same order and does not normalize.
		out.writeFloat(mX);
		out.writeFloat(mY);
		out.writeFloat(mZ);
		out.writeFloat(mW);
	}
	
	/**
	 * Reads a Quaternion from a stream
	 */
	public void read(DataInputStream in, IOManager ioManager) throws IOException {
		mX = in.readFloat();
		mY = in.readFloat();
		mZ = in.readFloat();
		mW = in.readFloat();
	}
}
