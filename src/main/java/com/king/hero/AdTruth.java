/*
 * Hosts a hidden, JavaScript-enabled WebView inside the activity's frame layout and loads a URL
 * into it on request. The constructor adds the view on the UI thread, but on API level 8 and below
 * it skips the view when the WebView cache database cannot be opened. firstStart posts the load to
 * the UI thread as well.
 */
package com.king.hero;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

public class AdTruth {
	private HeroActivity mMainActivity;
	private WebView mWebView;

	public AdTruth(final HeroActivity mainActivity) {
		mMainActivity = mainActivity;
		boolean badWebView = false;
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
			badWebView = webViewIsProbablyCorrupt(mainActivity);
		}
		if (!badWebView) {
			mMainActivity.runOnUiThread(new Runnable() {
				@SuppressLint("SetJavaScriptEnabled")
				public void run() {
					mWebView = new WebView(mainActivity);
					mWebView.getSettings().setJavaScriptEnabled(true);
					mWebView.setVisibility(View.GONE);
					mMainActivity.getViewGroup().addView(mWebView);					
				}
			});
		}
	}

	public void firstStart(final String url) {
		mMainActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Null when the constructor skipped creation because the cache looked corrupt, so
				// the load is silently dropped.
				if (mWebView != null) {
					mWebView.loadUrl(url);
				}
			}
		});
	}
	
	
    /**
     * Tries to open the WebView cache database to check whether it may be corrupt.
     *
     * @return true if the WebView cache may be corrupt, false otherwise.
     */
    public static final boolean webViewIsProbablyCorrupt(final Context context) {
        try {
            SQLiteDatabase db = context.openOrCreateDatabase("webviewCache.db", Context.MODE_PRIVATE, null);
            // A null handle, or any thrown error (which is logged), counts as probably corrupt;
            // only a clean open and close returns false.
            if (db == null) return true;
            db.close();
        } catch (Throwable e) {
            Log.w("HeroActivity", e);
            return true;
        }
        return false;
    }	
}
