/*
 * Exercises MyAlarmService's static scheduling calls against Robolectric's AlarmManager shadow.
 * Each test schedules an alarm, then fire rebuilds the service with the intent saved in the
 * alarm's PendingIntent and runs its start command, as Android would when the alarm goes off. An
 * id is not scheduled twice while it is pending, and a fired alarm leaves no alarm<id> key in the
 * "hero" preferences. The RPC test runs a local HTTP server to capture what the service posts.
 */
package com.king.hero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MyAlarmServiceTest {
	private Application mContext;
	private ShadowAlarmManager mAlarms;
	private long mTime;

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		mAlarms = shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
		// The time is a minute ahead, so the alarm lies in the future when scheduled and fires
		// only by hand.
		mTime = System.currentTimeMillis() + 60000;
	}

	private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
		return mAlarms.getScheduledAlarms();
	}

	/** Android starts the service with the alarm's intent when the alarm fires. */
	private Intent fire(ShadowAlarmManager.ScheduledAlarm alarm) {
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		// create and startCommand call onCreate and onStartCommand in order, and the intent is
		// returned so callers can check its extras.
		Robolectric.buildService(MyAlarmService.class, intent).create().startCommand(0, 1);
		return intent;
	}

	private SharedPreferences prefs() {
		return mContext.getSharedPreferences("hero", Context.MODE_PRIVATE);
	}

	@Test
	public void firedAlarmWritesTheFileAndShowsTheNotification() throws Exception {
		File file = new File(mContext.getFilesDir(), "reward.txt");
		// The six-argument form schedules the notification together with writing the given
		// contents to the path.
		MyAlarmService.showNotificationAt(mContext, 4, "Lives are full", mTime, file.getPath(), "5 lives");
		assertEquals(1, alarms().size());
		assertEquals(mTime, alarms().get(0).triggerAtTime);

		Intent intent = fire(alarms().get(0));
		assertEquals(4, intent.getIntExtra("alarmId", -1));
		assertEquals("5 lives", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		Notification notification = shadowOf((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		// The title is Hero although the call passes only the message, and tapping the
		// notification opens HeroActivity with from=notification.
		assertEquals("Hero", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Lives are full", notification.extras.getString(Notification.EXTRA_TEXT));
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(HeroActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("notification", tap.getStringExtra("from"));
		// The alarm is no longer pending
		assertFalse(prefs().contains("alarm4"));
	}

	@Test
	public void notificationWithoutContentsWritesAnEmptyFile() throws Exception {
		File file = new File(mContext.getFilesDir(), "empty.txt");
		MyAlarmService.showNotificationAt(mContext, 6, "Come back", mTime, file.getPath(), null);
		fire(alarms().get(0));
		assertTrue(file.isFile());
		// Null contents still create the file, with zero length.
		assertEquals(0, file.length());

		MyAlarmService.writeFileAt(mContext, mTime, file.getPath(), new byte[] { 1, 2 });
		// The first alarm stays in the shadow's list after it is fired by hand, so the new alarm
		// sits at index 1.
		fire(alarms().get(1));
		assertArrayEquals(new byte[] { 1, 2 }, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void pendingAlarmIdIsNotScheduledTwiceAndCancels() {
		MyAlarmService.showNotificationAt(mContext, 1, "first", mTime);
		MyAlarmService.showNotificationAt(mContext, 1, "second", mTime);
		assertEquals(1, alarms().size());
		// The second request with a pending id is ignored: there is one alarm, and its msg extra
		// still carries the first message.
		assertEquals("first", shadowOf(alarms().get(0).operation).getSavedIntent().getStringExtra("msg"));

		// The six-argument form schedules under its own id too
		MyAlarmService.showNotificationAt(mContext, 2, "other", mTime, "unused", null);
		assertEquals(2, alarms().size());
		MyAlarmService.cancelAlarm(mContext, 2);
		MyAlarmService.cancelAlarm(mContext, 1);
		// Cancelling both ids empties the scheduled list, and afterwards id 1 can be scheduled
		// again.
		assertTrue(alarms().isEmpty());
		assertNull(mAlarms.peekNextScheduledAlarm());

		MyAlarmService.showNotificationAt(mContext, 1, "again", mTime);
		assertEquals(1, alarms().size());
	}

	@Test
	public void firedRpcAlarmSetsThePreferenceAndPostsItsData() throws Exception {
		final BlockingQueue<String> bodies = new ArrayBlockingQueue<String>(2);
		// Port 0 lets the system pick a free port, and the queue holds two entries, one for each
		// alarm fired below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/rpc", exchange -> {
			bodies.add(exchange.getRequestHeaders().getFirst("Content-Type") + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A length of -1 sends the headers with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/rpc";
			// The last argument is a key=value pair for the shared preferences, and 12 parses as a
			// number, so it is stored as a long.
			MyAlarmService.rpcCallAt(mContext, 7, mTime, url, "{\"lives\":5}", "level=12");
			fire(alarms().get(0));
			// The queue is polled with a ten-second limit, so the check still holds if the post
			// finishes after fire returns.
			assertEquals("application/json {\"lives\":5}", bodies.poll(10, TimeUnit.SECONDS));
			assertEquals(12L, prefs().getLong("level", 0));

			// Not a number: stored as a string
			MyAlarmService.rpcCallAt(mContext, 8, mTime, url, "{}", "name=hero");
			fire(alarms().get(1));
			assertEquals("hero", prefs().getString("name", null));
			assertEquals("application/json {}", bodies.poll(10, TimeUnit.SECONDS));
		} finally {
			// stop(0) shuts the server down without waiting for exchanges in progress.
			server.stop(0);
		}
	}
}
