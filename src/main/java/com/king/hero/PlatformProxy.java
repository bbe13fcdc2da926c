/*
 * Forwards splash and frame-rate requests to HeroActivity. Its constructor and forwarding methods
 * are private and never called from Java. createNativeInstance hands the activity to native code
 * and returns an int handle.
 */
package com.king.hero;

public class PlatformProxy {

	private HeroActivity mActivity;
	
	private PlatformProxy(HeroActivity activity) {
		mActivity = activity;
	}	
	
	@SuppressWarnings("unused")
	private void removeSplashScreen() {
		mActivity.removeSplashScreen();
	}

	@SuppressWarnings("unused")
	private HeroActivity getMainActivity() {
		return mActivity;
	}	
	
	@SuppressWarnings("unused")
	private void setTargetFps(int targetFps) {
		mActivity.setTargetFps(targetFps);
	}

	@SuppressWarnings("unused")
	private void showSplashScreen() {
		mActivity.showSplashScreen();
	}
	
	// Creates the native instance and returns its handle.
	public native static int createNativeInstance(HeroActivity activity);
}
