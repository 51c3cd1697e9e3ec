/*
 * Static logging helpers that join or format their arguments into one info or warning message
 * under a tag taken from a class's simple name.
 */
package com.br.syderix;

import android.util.Log;

public final class L {
	
	public static final String toLogTag(Class<?> clazz) {
		return clazz.getSimpleName();
	}
	
	public static final <T> void i(String TAG, T... log) {
		StringBuilder builder = new StringBuilder();
		for(T t: log) {
			// Calls toString on each item, so a null item throws NullPointerException, whereas
			// info and warn append null as text.
			builder.append(t.toString());
		}
		
		Log.i(TAG, builder.toString());
		
	}
	
	public static final void info(String TAG, Object... logs){
		StringBuilder builder = new StringBuilder();
		
		for (Object obj: logs) {
			builder.append(obj);
		}
		
		Log.i(TAG, builder.toString());
	}
	
	
	public static final void warn(String TAG,Object... logs) {
		StringBuilder builder = new StringBuilder();
		for (Object obj: logs) {
			builder.append(obj);
		}
		
		Log.w(TAG, builder.toString());
	}
	
	public static final void p(String TAG, String format, Object... params) {
		Log.i(TAG, String.format(format, params));
	}

	private L(){}
	
}
