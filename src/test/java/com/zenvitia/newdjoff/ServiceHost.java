/*
 * Tests create one ServiceHost each. They start services through start, advance the app through
 * runUntil, and read results with broadcast(action) or the broadcasts list. They call close when
 * done. Controllers are kept per service class name and reused across intents, so one service
 * instance sees every command until it stops itself.
 */
package com.zenvitia.newdjoff;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

// Plays Android's part for the app's services: Robolectric only records startService and
// startForegroundService, so each recorded intent is run here through its service, made once and
// made again after it stopped itself. Records AudioCacheService's local broadcasts.
final class ServiceHost {
	final Application application = RuntimeEnvironment.getApplication();
	/**
	 * Filled by recorder when the main looper runs, in delivery order; tests may clear it.
	 */
	final List<Intent> broadcasts = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> controllers = new HashMap<>();
	/**
	 * Raised before each command, so the first start gets id 1 and every later one a new id.
	 */
	private int startId;
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			broadcasts.add(intent);
		}
	};

	ServiceHost() {
		final IntentFilter filter = new IntentFilter();
		for (final String action : new String[] {AudioCacheService.ACTION_LOADED, AudioCacheService.ACTION_SAVED,
				AudioCacheService.ACTION_DOWNLOADING, AudioCacheService.ACTION_DOWNLOADED, AudioCacheService.ACTION_DELETED,
				AudioCacheService.ACTION_ALREADY_IN_CACHE, AudioCacheService.ACTION_STATUS_CHANGE,
				AudioCacheService.ACTION_ERROR, AudioCacheService.ACTION_CANCELLED}) {
			filter.addAction(action);
		}
		// Intents that carry the default category still match the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(application).registerReceiver(recorder, filter);
	}

	// Starts AudioCacheService with the intent, as Android does for the manifest's service.
	AudioCacheService start(final Intent intent) {
		run(intent.setClass(application, AudioCacheService.class));
		// The instance may be a new one if the previous one stopped itself during this intent.
		return (AudioCacheService) controllers.get(AudioCacheService.class.getName()).get();
	}

	AudioCacheService start(final String action) {
		return start(new Intent(action));
	}

	Service service(final Class<? extends Service> serviceClass) {
		return controllers.get(serviceClass.getName()).get();
	}

	private void run(final Intent intent) {
		final String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = controllers.get(name);
		// A service that stopped itself is destroyed, and a fresh one is built for the next
		// intent.
		if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
			controller.destroy();
			controller = null;
		}
		if (controller == null) {
			try {
				controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
			} catch (final ClassNotFoundException exn) {
				throw new AssertionError(exn);
			}
			controllers.put(name, controller);
		}
		// Delivers the intent to onStartCommand with flags 0 and the next start id.
		controller.withIntent(intent).startCommand(0, ++startId);
	}

	// Runs the started services and the main looper, and waits for the worker threads, until the
	// condition holds.
	void runUntil(final BooleanSupplier condition) {
		final long end = System.currentTimeMillis() + 10000;
		while (true) {
			Intent intent;
			// Running one queued start may queue more, so the loop drains them all before idling.
			while ((intent = shadowOf(application).getNextStartedService()) != null) {
				run(intent);
			}
			// Runs posted main-thread work, which includes delivery of the local broadcasts.
			shadowOf(Looper.getMainLooper()).idle();
			// Also requiring no pending start keeps work queued by the last step from being left
			// unrun.
			if (condition.getAsBoolean() && shadowOf(application).peekNextStartedService() == null) {
				break;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				// The pause gives worker threads time to progress between polls.
				Thread.sleep(10);
			} catch (final InterruptedException exn) {
				throw new AssertionError(exn);
			}
		}
	}

	// The last recorded broadcast with the action, or null.
	Intent broadcast(final String action) {
		Intent result = null;
		// Each match overwrites the last, so the latest broadcast with the action wins.
		for (final Intent intent : broadcasts) {
			if (action.equals(intent.getAction())) {
				result = intent;
			}
		}
		return result;
	}

	void close() {
		// Unregistering stops this host's recorder from collecting broadcasts after the test ends.
		LocalBroadcastManager.getInstance(application).unregisterReceiver(recorder);
		for (final ServiceController<? extends Service> controller : controllers.values()) {
			controller.destroy();
		}
	}
}
