/*
 * Loads a vendor build class by reflection, which may be absent on the device, and reads its
 * customer ID from it. The loaded class is cached in a static field that both lookups share. Any
 * failure is logged and reported as false or null.
 */
package com.motorola.blur.home;

import android.util.Log;

import java.lang.reflect.Field;

public class Reflection {

	private static final String TAG = "MoviePlayerReflection";
	
	private static final String MotOsCustIdClass = "com.motorola.os.Build";
	private static final String MotOsCustIDField = "CUSTOMERID"; 
	
	private static Class<?> mMotOsClass = null;
	
	private static Reflection mReflectionInstance = null;
	
	private Reflection(){
	}
	
	public synchronized static Reflection getReflectionInst(){
		if(mReflectionInstance == null){
			mReflectionInstance = new Reflection();
		}
		return mReflectionInstance;
	}
	
	public static boolean isMotOSEnabled(){
		boolean retVal = false;
		try {
			// Caching the class here lets a later getMotOsCustomerID skip the load.
			mMotOsClass = Class.forName(MotOsCustIdClass);
			retVal = true;
		} catch(Throwable ex){
			Log.e(TAG, "Mot OS class disabled", ex);
			retVal = false;
		}
		return retVal;		
	}
	
	public static String getMotOsCustomerID(){		
		String strCustId = null;
		try{
			if(mMotOsClass == null) {
				mMotOsClass = Class.forName(MotOsCustIdClass);
			}
			Field customerIdField = mMotOsClass.getField(MotOsCustIDField);
			// A null receiver works only for a static field; a missing or non-static field, or a
			// non-String value, throws into the catch and returns null.
			strCustId = (String)customerIdField.get(null);
		}catch (Throwable ex){
			Log.e(TAG, "getMotOsCustomerId failed, due to ", ex);
		}		
		return strCustId;		
	}
}
