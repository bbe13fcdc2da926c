/*
 * Main game activity that loads the native library, creates the native instance in onCreate, and
 * stacks the game view beneath a splash view in one frame layout. getViewGroup also hands out that
 * layout as a container for other views. The splash view draws a full-screen background with a
 * centred logo. removeSplashScreen and showSplashScreen detach or reattach it on the UI thread,
 * and each checks the parent first, so repeated calls do nothing.
 */
package com.king.hero;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.king.core.GameActivity;

public class HeroActivity extends GameActivity {
	private SplashView mSplashView;
	private FrameLayout mFrameLayout;
		
	static {
		// Runs once when the class initialises, before onCreate can reach the native
		// createNativeInstance.
		System.loadLibrary("hero");
	}
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.setHasSplashScreen(true);

		mSplashView = new SplashView(this); 
		
		// Creates the native instance and hands its handle to the game activity
		super.onCreate(savedInstanceState, PlatformProxy.createNativeInstance(this));
		
		mFrameLayout = new FrameLayout(this);
		mFrameLayout.addView(mSplashView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// Index 0 puts the game view first in drawing order, so the splash view added above covers
		// it.
		mFrameLayout.addView(getGameView(), 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		setContentView(mFrameLayout);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void removeSplashScreen() {
		// Removal is routed through runOnGameThread and then runOnUiThread; only the UI-thread
		// step touches the layout.
		runOnGameThread(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (mSplashView.getParent() == mFrameLayout) {
							mFrameLayout.removeView(mSplashView);						
							Log.i("FictionFactory", "Splash screen removed");						
						}
					}
				});
			}
		});		
	}	
	
	public void showSplashScreen() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (mSplashView.getParent() != mFrameLayout) {
					mFrameLayout.addView(mSplashView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				}
			}
		});
	}

	public ViewGroup getViewGroup() {
		return mFrameLayout;
	}
	
	private class SplashView extends View {
		final private float PORTRAIT_SCALE = 0.186f;
		final private float LANDSCAPE_SCALE = 0.33f;
		
		private Bitmap mLogo;
		private Bitmap mGradient;
		
		public SplashView(Context context) {
			super(context);
			mLogo = BitmapFactory.decodeResource(context.getResources(), R.drawable.loading_logo);
			mGradient = BitmapFactory.decodeResource(context.getResources(), R.drawable.hero_background_android);					 
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			// Either decode may return null, and then nothing is drawn.
			if (mLogo == null || mGradient == null)
				return;

			RectF destRect = new RectF(0, 0, getWidth(), getHeight());
			canvas.drawBitmap(mGradient, null, destRect, null);
            float desiredScale = 1.0f;
            // Landscape sizes the logo to 33% of the view height and portrait to 18.6%; e.g. a
            // 1000 px high portrait view and a 200 px high logo give scale 0.93, a 186 px tall
            // logo.
            if (getWidth() > getHeight())
            	desiredScale = getHeight() * LANDSCAPE_SCALE / mLogo.getHeight();
            else
            	desiredScale = getHeight() * PORTRAIT_SCALE / mLogo.getHeight();

    		float imageWidth = mLogo.getWidth() * desiredScale;
    		float imageHeight = mLogo.getHeight() * desiredScale;
    		// Lifts the logo by 5% of the view height above dead centre, 50 px in the example.
    		float heightOffset = - getHeight() * 0.05f;
    		
            // Continuing the example with width 600 and a 300 px wide logo, the logo is 279 px
            // wide and spans x 160.5 to 439.5 and y 357 to 543.
            RectF destRectLogo = new RectF(getWidth()  / 2 - imageWidth / 2,
                                    getHeight() / 2 - imageHeight / 2 + heightOffset,
                                    getWidth()  / 2 + imageWidth / 2,
                                    getHeight() / 2 + imageHeight / 2 + heightOffset);
            
			canvas.drawBitmap(mLogo, null, destRectLogo, null);
		}
	}
}
