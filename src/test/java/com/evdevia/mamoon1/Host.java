/*
 * Keeps one ServiceController per service class name in a static map shared by all tests, so each
 * test's tearDown must call stopAll or the next test reuses an old service. deliver creates or
 * reuses the controller, runs onStartCommand with a rising start id, idles an IntentService's
 * worker looper, destroys a service that stopped itself, then idles the main looper.
 * deliverStartedServices repeats deliver over the application's queue of started intents, and
 * waitFor polls a condition while idling the main looper.
 */
package com.evdevia.mamoon1;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the system's part for the services the app starts: each started intent goes to its
 * service, created once and kept until it stops itself; an IntentService's worker runs the
 * intent; then the main looper runs what was posted to it.
 */
final class Host {
	/**
	 * Keyed by class name, so a second intent to the same service reaches the same instance.
	 */
	private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * Never reset, so start ids keep rising across deliveries and tests.
	 */
	private static int startId;

	private Host() {
	}

	/** Delivers every service intent started so far, and those they start, until none is left. */
	static void deliverStartedServices() {
		// Runs posted work first, since it may start further services.
		idleMain();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			deliver(intent);
		}
	}

	@SuppressWarnings("unchecked")
	static <T extends Service> T deliver(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = running.get(name);
		if (controller == null) {
			try {
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			running.put(name, controller);
		}
		// Each call passes a new start id, as the system would.
		Service service = controller.withIntent(intent).startCommand(0, ++startId).get();
		if (service instanceof IntentService) {
			// IntentService runs intents on its own looper, read through reflection, and idling it
			// completes the intent before this returns.
			Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
			shadowOf(worker).idle();
		}
		if (shadowOf(service).isStoppedBySelf()) {
			// Dropped so the next intent to this class creates a new instance.
			running.remove(name).destroy();
		}
		idleMain();
		return (T) service;
	}

	/** Runs the main looper until the condition holds, for work done on other threads. */
	static void waitFor(BooleanSupplier condition) {
		// Gives up after ten seconds with an AssertionError rather than hanging.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idleMain();
			// Yields so the threads doing the work can run between checks.
			Thread.yield();
		}
	}

	static void idleMain() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Destroys the services still running, as the end of the process would. */
	static void stopAll() {
		for (ServiceController<? extends Service> controller : running.values()) {
			controller.destroy();
		}
		running.clear();
	}
}
