/*
 * Stores and reads values in the app's SharedPreferences file named after the package, picking the
 * typed getter or putter for String, Boolean, Integer, Long or Float. One editor, made in the
 * constructor, serves every PutValue, and each put is committed synchronously.
 */
package com.DorriRen.ReadWriteLib.dal.pref;

import android.content.Context;
import android.content.SharedPreferences;

import com.DorriRen.ReadWriteLib.dal.IDal;

public class SharedPref <T> implements IDal<T> {

	private SharedPreferences appSharedPrefs;
	private SharedPreferences.Editor prefsEditor;
	private Class<T> retType;
	
	public SharedPref(Context c,Class<T> type ) {
		appSharedPrefs = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
		prefsEditor = appSharedPrefs.edit();
		retType =  type;
	}
	
	@Override
	public T GetValue(String nombre)
	{
		Object o = null;
		// Missing keys give "", false, 0, 0L or 0.0F; any other retType leaves o null, so null is
		// returned.
		if(retType.equals(String.class))
		{
			o = appSharedPrefs.getString(nombre, "");
		}
		else if(retType.equals(Boolean.class))
		{
			o = appSharedPrefs.getBoolean(nombre, false);
		}
		else if(retType.equals(Integer.class))
		{
			o = appSharedPrefs.getInt(nombre, 0);
		}
		else if(retType.equals(Long.class))
		{
			o = appSharedPrefs.getLong(nombre, 0L);
		}
		else if(retType.equals(Float.class))
		{
			o = appSharedPrefs.getFloat(nombre, 0.0F);
		}

		return retType.cast(o);		
	}
	
	@Override
	public void PutValue(String key, T valor) {

		// Dispatch uses the value's runtime class; a null value throws NullPointerException, and
		// an unsupported type puts nothing though commit still runs.
		if(valor.getClass().equals(String.class))
		{
			prefsEditor.putString(key, (String)valor);
		}
		else if(valor.getClass().equals(Boolean.class))
		{
			prefsEditor.putBoolean(key, (Boolean)valor);
		}
		else if(valor.getClass().equals(Integer.class))
		{
			prefsEditor.putInt(key, (Integer)valor);
		}
		else if(valor.getClass().equals(Long.class))
		{
			prefsEditor.putLong(key, (Long)valor);
		}
		else if(valor.getClass().equals(Float.class))
		{
			prefsEditor.putFloat(key, (Float)valor);
		}

		prefsEditor.commit();	
	}

}
