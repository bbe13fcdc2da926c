/*
 * Tests HeroActivity's start-up, splash screen handling and frame pacing, and supplies the helpers
 * other tests use to start the game. start builds the activity through its full lifecycle, then
 * runGameThread drains the game thread's looper and after it the main looper, because game-thread
 * work hands UI changes back to the main thread. callProxy invokes PlatformProxy's private methods
 * by reflection to act as the engine would.
 */
package com.king.hero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.king.core.PushNotificationSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HeroActivityTest {
	/** Starts HeroActivity as Android does and lets the engine run its first frame. */
	public static HeroActivity start() throws InterruptedException {
		HeroActivity activity = Robolectric.buildActivity(HeroActivity.class).setup().get();
		runGameThread(activity);
		return activity;
	}

	/** Runs what is due on the game thread, then what it handed to the UI thread. */
	public static void runGameThread(HeroActivity activity) throws InterruptedException {
		// The game thread goes first because what it runs can post to the main looper, and the
		// reverse order would leave those posts pending.
		shadowOf(gameLooper(activity)).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Looper gameLooper(HeroActivity activity) throws InterruptedException {
		final Looper[] looper = new Looper[1];
		final CountDownLatch ran = new CountDownLatch(1);
		// The game looper is found by running a task on the game thread. The latch waits up to
		// five seconds for that task, and the one-element array carries the looper out of the
		// lambda.
		activity.runOnGameThread(() -> {
			looper[0] = Looper.myLooper();
			ran.countDown();
		});
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		return looper[0];
	}

	/** Calls one of PlatformProxy's private methods, as the engine does through JNI. */
	static void callProxy(HeroActivity activity, String name, Object... args) throws Exception {
		Constructor<PlatformProxy> constructor = PlatformProxy.class.getDeclaredConstructor(HeroActivity.class);
		constructor.setAccessible(true);
		Class<?>[] types = new Class<?>[args.length];
		for (int i = 0; i < args.length; i++) {
			// Integer arguments are matched as primitive int parameters and any other argument by
			// its exact runtime class, so a method that declares a supertype parameter would not
			// be found.
			types[i] = args[i] instanceof Integer ? int.class : args[i].getClass();
		}
		Method method = PlatformProxy.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		// Each call builds a new PlatformProxy bound to the activity.
		method.invoke(constructor.newInstance(activity), args);
	}

	private static boolean hasSplash(HeroActivity activity) {
		ViewGroup group = activity.getViewGroup();
		for (int i = 0; i < group.getChildCount(); i++) {
			// Any child other than the game view counts as the splash.
			if (group.getChildAt(i) != activity.getGameView()) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void startShowsSplashOverGameViewUntilTheEngineRemovesIt() throws Exception {
		ActivityController<HeroActivity> controller = Robolectric.buildActivity(HeroActivity.class).create();
		HeroActivity activity = controller.get();
		ViewGroup group = activity.getViewGroup();
		// Right after onCreate the group holds the game view first and the visible splash second.
		assertEquals(2, group.getChildCount());
		assertSame(activity.getGameView(), group.getChildAt(0));
		assertTrue(hasSplash(activity));
		assertEquals(View.VISIBLE, group.getChildAt(1).getVisibility());

		controller.start().resume().visible();
		runGameThread(activity);
		// The first frame after resume removes the splash, which leaves only the game view.
		assertEquals(1, group.getChildCount());
		assertSame(activity.getGameView(), group.getChildAt(0));
	}

	@Test
	public void engineShowsAndRemovesSplashScreen() throws Exception {
		HeroActivity activity = start();
		callProxy(activity, "showSplashScreen");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(hasSplash(activity));
		// Showing it twice adds it once
		callProxy(activity, "showSplashScreen");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, activity.getViewGroup().getChildCount());

		callProxy(activity, "removeSplashScreen");
		runGameThread(activity);
		assertEquals(1, activity.getViewGroup().getChildCount());
	}

	@Test
	public void frameLoopPacesToTargetFpsWhileResumed() throws Exception {
		ActivityController<HeroActivity> controller = Robolectric.buildActivity(HeroActivity.class).setup();
		runGameThread(controller.get());
		ShadowLooper gameThread = shadowOf(gameLooper(controller.get()));
		// 60 fps until the engine sets a rate: each frame schedules the next one
		Duration frame = gameThread.getNextScheduledTaskTime();
		gameThread.runToNextTask();
		assertEquals(frame.plusMillis(1000 / 60), gameThread.getNextScheduledTaskTime());

		callProxy(controller.get(), "setTargetFps", 10);
		frame = gameThread.getNextScheduledTaskTime();
		gameThread.runToNextTask();
		// The frame that was already scheduled keeps its time, and the one it posts lands 1000 /
		// 10 = 100 ms later.
		assertEquals(frame.plusMillis(100), gameThread.getNextScheduledTaskTime());

		controller.pause();
		// Pausing removes the pending frame, so the game looper has nothing scheduled and reports
		// a zero duration.
		assertEquals(Duration.ZERO, gameThread.getNextScheduledTaskTime());
	}

	@Test
	public void pushNotificationNativesAreBoundInTheEngine() throws Exception {
		start();
		// The test passes only if these static natives are registered, because an unbound native
		// method throws UnsatisfiedLinkError.
		PushNotificationSystem.onDeviceIdRegistered("device-1");
		PushNotificationSystem.onNotificationReceived("uuid-1", "Hero", "Lives are full", null);
		PushNotificationSystem.onNotificationClicked("uuid-1", "Hero", "Lives are full", "{}");
	}
}
