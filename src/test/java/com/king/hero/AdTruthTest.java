/*
 * Checks that AdTruth adds a hidden WebView with JavaScript enabled to the activity's view group,
 * and that firstStart loads the given URL into it.
 */
package com.king.hero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdTruthTest {
	@Test
	public void firstStartLoadsTheUrlInAHiddenWebView() throws Exception {
		HeroActivity activity = HeroActivityTest.start();
		AdTruth adTruth = new AdTruth(activity);
		ViewGroup group = activity.getViewGroup();
		// The WebView is taken as the newest child of the group, which the AdTruth constructor has
		// just added.
		WebView webView = (WebView) group.getChildAt(group.getChildCount() - 1);
		assertEquals(View.GONE, webView.getVisibility());
		assertTrue(webView.getSettings().getJavaScriptEnabled());

		adTruth.firstStart("https://tracking.example/start");
		assertEquals("https://tracking.example/start", shadowOf(webView).getLastLoadedUrl());
	}
}
