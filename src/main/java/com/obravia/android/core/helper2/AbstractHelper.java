/*
 * Base class for the singleton helpers: one static name-to-object map shared by every subclass,
 * which must be filled with setParam before a helper's first get() because the constructors read
 * it. Also gives the context stored by HelperManager.init and preferences per helper.
 */
package com.obravia.android.core.helper2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractHelper
{
	private static HashMap<String, Object> parameters = null;
	
	public static void setParam(String name, Object param)
	{
		if (parameters == null)
			parameters = new HashMap<String, Object>();
		parameters.put(name, param);
	}
	
	protected static Object getParam(String name)
	{
		return (parameters != null ? parameters.get(name) : null);
	}
	
	protected static boolean hasParam(String name)
	{
		return (parameters != null && parameters.containsKey(name));
	}
	
	@NotNull
	protected Context getContext()
	{
		return HelperManager.getContext();
	}

	protected SharedPreferences getPreferences(){
		// Named after the concrete subclass, so each helper gets its own private preferences file.
		return getContext().getSharedPreferences(this.getClass().getName(), Context.MODE_PRIVATE);
	}
}
