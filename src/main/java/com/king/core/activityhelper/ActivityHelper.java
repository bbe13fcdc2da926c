/*
 * Singleton that returns the activity GameLib currently holds, which is null until
 * GameActivity.onCreate has run.
 */
package com.king.core.activityhelper;

import android.app.Activity;

import com.king.core.GameLib;

public class ActivityHelper {
	private static final ActivityHelper mInstance = new ActivityHelper();

	public static ActivityHelper getInstance() {
		return mInstance;
	}

	public Activity getActivity() {
		return GameLib.mActivity;
	}
}
