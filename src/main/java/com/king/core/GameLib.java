package com.king.core;

import android.app.Activity;
import android.util.Log;

public class GameLib {
	// Set by GameActivity.onCreate; the engine and the platform classes reach the activity through these.
	public static Activity mActivity;
	public static GameActivity mGameActivity;

	public static void logInfo(String tag, String msg) {
		Log.i(tag, msg);
	}
}
