/*
 * Shows a guide dialog while a boolean in the private pref preferences file is unset.
 * showSlidingDownGuide checks the flag each call, and setSlidingDownPref sets it to true, after
 * which the guide is no longer shown.
 */
package com.br.syderix;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentManager;

public class PreferenceUtils {

	private static final String PREF_NAME="pref";
	private static final String PREF_SLIDING_DOWN="sliding_down_capture";
	private static final String TAG_SLIDING_DOWN="tag_sliding_down";
	
	public static void showSlidingDownGuide(Context context, FragmentManager fm) {
		if (!context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(PREF_SLIDING_DOWN, false)) {
			GuideDialogFragment f=new GuideDialogFragment();
			f.show(fm, TAG_SLIDING_DOWN);
		}
	}
	
	public static void setSlidingDownPref(Context context) {
		SharedPreferences prefs=context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// commit writes synchronously, so the flag is stored when this returns.
		prefs.edit().putBoolean(PREF_SLIDING_DOWN, true).commit();
	}
}
