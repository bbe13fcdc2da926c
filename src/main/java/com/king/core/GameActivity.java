/*
 * Runs the engine's frame loop on its own handler thread. onCreate publishes the activity through
 * GameLib, creates the game view and starts the thread, and onResume posts the frame runnable.
 * Each frame calls into native code and reposts itself after 1000 / target fps milliseconds while
 * the running flag stays set. onPause clears the flag and removes the pending frame, so frames run
 * only between resume and pause.
 */
package com.king.core;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceView;

/**
 * Hosts the engine: its game view, and the game thread whose frame loop ticks the engine.
 */
public class GameActivity extends Activity {
	private boolean mHasSplashScreen = false;
	private int mNativeInstance;
	private SurfaceView mGameView;
	private HandlerThread mGameThread;
	private Handler mGameHandler;
	private volatile int mTargetFps = 60;
	private volatile boolean mIsRunning = false;

	private final Runnable mFrame = new Runnable() {
		@Override
		public void run() {
			if (mIsRunning) {
				onFrame(mNativeInstance);
				// Integer division gives the delay: at 60 fps it is 16 ms, and at 10 fps it is 100
				// ms.
				mGameHandler.postDelayed(this, 1000 / mTargetFps);
			}
		}
	};

	public void setHasSplashScreen(boolean hasSplashScreen) {
		mHasSplashScreen = hasSplashScreen;
	}

	/**
	 * A subclass must call setHasSplashScreen before this, because the flag is read only here to
	 * decide whether the game view becomes the content view.
	 */
	protected void onCreate(Bundle savedInstanceState, int nativeInstance) {
		super.onCreate(savedInstanceState);
		GameLib.mActivity = this;
		GameLib.mGameActivity = this;
		mNativeInstance = nativeInstance;

		// With a splash screen the subclass lays out the splash and the game view itself.
		mGameView = new SurfaceView(this);
		if (!mHasSplashScreen) {
			setContentView(mGameView);
		}

		mGameThread = new HandlerThread("GameThread");
		mGameThread.start();
		// The handler is bound to the thread's looper, so runOnGameThread tasks and frames run one
		// after another on that thread.
		mGameHandler = new Handler(mGameThread.getLooper());
	}

	public SurfaceView getGameView() {
		return mGameView;
	}

	public void runOnGameThread(Runnable runnable) {
		mGameHandler.post(runnable);
	}

	public void setTargetFps(int targetFps) {
		mTargetFps = targetFps;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsRunning = true;
		mGameHandler.post(mFrame);
	}

	@Override
	protected void onPause() {
		// The flag is cleared before the callback is removed, so a frame already running on the
		// game thread does not repost itself.
		mIsRunning = false;
		mGameHandler.removeCallbacks(mFrame);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mGameThread.quit();
		super.onDestroy();
	}

	// Ticks the engine instance once.
	private native void onFrame(int nativeInstance);
}
