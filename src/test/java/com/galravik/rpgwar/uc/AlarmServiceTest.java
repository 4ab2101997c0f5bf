/*
 * Checks AlarmService against a wall clock that is stopped through the libfaketime timestamp file:
 * getMessage gives text only at exact slot seconds. Once started, the service runs one polling
 * thread. That thread holds a wake lock and posts a notification, stays silent while the game's
 * task is on top, and ends when the service is destroyed. The tests sleep for real, so one run
 * takes well over twenty seconds.
 */
package com.galravik.rpgwar.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

/** The reminder text and its notification, at a wall clock set through libfaketime. */
@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {

	/**
	 * If the environment variable is unset, new File(null) throws a NullPointerException, and the
	 * whole class fails to initialize.
	 */
	private static final File CLOCK = new File(System.getenv("FAKETIME_TIMESTAMP_FILE"));

	/** Stops the wall clock at the given UTC second; libfaketime may take two seconds to read the file again. */
	private static void setClock(String utc) throws Exception {
		// Writing a sibling file first keeps the move inside one directory, so libfaketime never
		// reads a half-written timestamp.
		File next = new File(CLOCK + ".next");
		Files.writeString(next.toPath(), utc + "\n");
		Files.move(next.toPath(), CLOCK.toPath(), StandardCopyOption.ATOMIC_MOVE);
		// Waiting 2.5 s covers the two-second reread with half a second to spare; the next read of
		// the time then sees the new value.
		Thread.sleep(2500);
	}

	@After
	public void realClock() {
		// Runs after every test, so each test must set its own clock before it reads the time.
		CLOCK.delete();
	}

	@Test
	public void messageMatchesDailyAndWeekdaySlotsOnly() throws Exception {
		AlarmService service = new AlarmService();
		setClock("2026-12-14 02:00:00"); // Monday 10:00:00 GMT+8
		assertEquals("摧毁帝国箭塔，提升全民士气；推塔大战，一触即发！", service.getMessage());
		setClock("2026-12-19 12:00:00"); // Saturday 20:00:00 GMT+8
		assertEquals("军团争霸，谁与争锋，激情PK,尽在永恒之井军团争霸赛！", service.getMessage());
		// One second past the slot gives null, so a slot matches only its exact second.
		setClock("2026-12-14 02:00:01");
		assertNull(service.getMessage());
	}

	@Test
	public void notifiesOnlyWhenGameIsNotInFront() throws Exception {
		setClock("2026-12-14 02:00:00");
		ServiceController<AlarmService> controller = Robolectric.buildService(AlarmService.class).create();
		AlarmService service = controller.get();
		ActivityManager am = service.getSystemService(ActivityManager.class);
		// Started twice, as at boot before any task has run: one polling thread, and it posts.
		service.onStartCommand(null, 0, 1);
		// The second start must not add a thread; the count at the threads check proves it.
		service.onStartCommand(null, 0, 2);
		List<Thread> threads;
		try {
			NotificationManager manager = service.getSystemService(NotificationManager.class);
			ShadowNotificationManager notifications = shadowOf(manager);
			awaitWakeLock();
			Notification n = notifications.getNotification(1000);
			assertNotNull(n);
			assertEquals("永恒之井提醒您", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			assertEquals("摧毁帝国箭塔，提升全民士气；推塔大战，一触即发！",
					n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			assertEquals("消息通知", n.tickerText);
			assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
			assertEquals(R.drawable.icon, n.icon);
			assertEquals(RpgWar.class.getName(),
					shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
			// The latest wake lock is the one the thread took, and it stays held while the thread
			// runs.
			assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
			// The thread is captured now so that it can be joined after destroy, when it may no
			// longer be listed.
			threads = Thread.getAllStackTraces().keySet().stream()
					.filter(t -> t instanceof AlarmService.MessageThread).collect(Collectors.toList());
			assertEquals(1, threads.size());

			// With the game's task in front, the thread posts nothing once its 10 s pause is over.
			manager.cancelAll();
			// The service sees the game's package as the top recent task and so treats the game as
			// in front.
			recentTask(am, "com.galravik.rpgwar.uc");
			// The 13 s sleep is the thread's 10 s pause plus a 3 s margin.
			Thread.sleep(13000);
			assertEquals(0, notifications.size());

			// Another app in front: it posts again, and destroying the service ends the thread and its wake lock.
			recentTask(am, "com.other.app");
			awaitWakeLock();
		} finally {
			// Destroying in finally stops the thread even when an assertion fails, so it cannot
			// outlive the test.
			controller.destroy();
		}
		threads.get(0).join(5000);
		assertFalse(threads.get(0).isAlive());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/**
	 * Polls every 100 ms up to 1800 times, about 180 s at most. On timeout it returns quietly, and
	 * the assertion that follows reports the failure.
	 */
	private static void awaitWakeLock() throws InterruptedException {
		for (int i = 0; i < 1800 && (ShadowPowerManager.getLatestWakeLock() == null
				|| !ShadowPowerManager.getLatestWakeLock().isHeld()); i++) {
			Thread.sleep(100);
		}
	}

	/**
	 * Replaces the recent-task list with one task whose base component sits in packageName.
	 */
	private static void recentTask(ActivityManager am, String packageName) {
		ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
		task.baseIntent = new Intent().setComponent(new ComponentName(packageName, packageName + ".Main"));
		shadowOf(am).setRecentTasks(Collections.singletonList(task));
	}
}
