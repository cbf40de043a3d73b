/*
 * Wraps one private SharedPreferences file for reading and writing string, boolean and int
 * settings, with defaults given by the caller. Each write opens an editor and commits
 * synchronously before returning.
 */
package com.lanrenix.framecode;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;

/**
 * @description doSharePreference
 *
 */
public class SettingManager {


	private  SharedPreferences mSP;
	private final String SHAREDPREFERENCES_NAME = "kison settings";
	// singleton
	private static SettingManager _self = null; 

	public SettingManager(Application app)
	{
		mSP =  app.getSharedPreferences(SHAREDPREFERENCES_NAME, Activity.MODE_PRIVATE);
	
	}

	/**
	 * The first call with a non-null app creates the shared instance and later app arguments are
	 * ignored; until that first call it returns null.
	 */
	public static SettingManager getInstance(Application app) {
		if (_self==null && app!=null
				) {
			_self=new SettingManager(app);
		}

		return _self;
	}

	public String read(String field,String defaultValue)
	{
		return mSP.getString(field, defaultValue);
	}

	public boolean read(String field,boolean defaultValue){
		return mSP.getBoolean(field, defaultValue);
	}

	public int read(String field,int defaultValue){
		return mSP.getInt(field, defaultValue);
	}

	/**
	 * @description writes each value under the key at the same index
	 * @param fields
	 * @param values
	 */
	public void write(String[] fields,String[] values) {
		// Writes nothing when either array is null or their lengths differ; otherwise all pairs go
		// into a single commit.
		if (fields!=null&&values!=null&&fields.length==values.length) {
			SharedPreferences.Editor mEditor=mSP.edit();
			for (int i = 0; i < fields.length; i++) {	
				mEditor.putString(fields[i], values[i]);
			}//end of for
			mEditor.commit();
		}// end of if
	}
	
	public void write(String fields,boolean values) {
		if (fields!=null) {
			SharedPreferences.Editor mEditor=mSP.edit();
				mEditor.putBoolean(fields, values);
			mEditor.commit();
		}// end of if
	}


	public void write(String fields,String values) {
		// A null value is skipped rather than stored, so it never clears an existing key; use
		// remove for that.
		if (fields!=null&&values!=null) {
			SharedPreferences.Editor mEditor=mSP.edit();
				mEditor.putString(fields, values);
			mEditor.commit();
		}// end of if
	}
	
	public void write(String fields,int values) {
		if (fields!=null) {
			SharedPreferences.Editor mEditor=mSP.edit();
				mEditor.putInt(fields, values);
			mEditor.commit();
		}// end of if
	}
 
	
	
	public void remove(String fields){
			SharedPreferences.Editor mEditor=mSP.edit();
				mEditor.remove(fields);
			mEditor.commit();
    }
	
}
//end of classs
