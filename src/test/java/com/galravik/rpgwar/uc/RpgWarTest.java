/*
 * Checks the three ways AlarmService gets started: the launcher activity, the boot-completed
 * broadcast and the service's own destroy. Each test ends in assertAlarmServiceStarted, which
 * drains the main looper and reads the next recorded service start.
 */
package com.galravik.rpgwar.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launch, the start on boot and the restart of the service. */
@RunWith(RobolectricTestRunner.class)
public class RpgWarTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void launcherIntentShowsSplashAndStartsService() {
		// Resolving through the package manager proves that the manifest makes RpgWar the launcher
		// entry.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(RpgWar.class.getName(), launch.getComponent().getClassName());
		RpgWar activity = Robolectric.buildActivity(RpgWar.class, launch).setup().get();
		// isShown is true only when the view and all its parents are attached and visible.
		assertTrue(activity.findViewById(R.id.imageView1).isShown());
		assertAlarmServiceStarted();
	}

	@Test
	public void bootCompletedStartsService() {
		// Passes only if a manifest receiver for this action starts the service.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertAlarmServiceStarted();
	}

	@Test
	public void destroyedServiceIsStartedAgain() {
		Robolectric.buildService(AlarmService.class).create().destroy();
		assertAlarmServiceStarted();
	}

	private void assertAlarmServiceStarted() {
		// Idling runs queued broadcasts and callbacks, so their startService calls are recorded
		// before the check.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		// Resolving the started intent handles both explicit and implicit intents before the class
		// names are compared.
		assertEquals(AlarmService.class.getName(),
				app.getPackageManager().resolveService(started, 0).serviceInfo.name);
	}
}
