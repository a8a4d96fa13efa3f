/*
 * Checks that the activity forwards lifecycle and host events to the callbacks registered with
 * DialogRegistry.instance, and how Back is shared between those callbacks and the engine. Each
 * callback is a dynamic proxy that records every method name it hears in heard. Back is offered to
 * callbacks in registration order until one takes it; only when none does is event 100 sent to the
 * engine.
 */
package com.tordetix.mango.ndk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;

import com.tordetix.mango.ActivityCallbacks;
import com.tordetix.mango.DialogRegistry;
import com.tordetix.mango.Platform;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LifecycleTest extends AppTest {
	private final List<String> heard = new ArrayList<>();

	/** A registered callback that notes each call it hears and takes Back when asked to. */
	private ActivityCallbacks register(boolean takesBack) {
		// equals compares identity, so each proxy equals only itself; every other call is recorded
		// and returns null, except onHostBackPressed, which returns takesBack.
		ActivityCallbacks callbacks = (ActivityCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ActivityCallbacks.class }, (proxy, method, args) -> {
					if (method.getName().equals("equals")) return proxy == args[0];
					heard.add(method.getName());
					return method.getName().equals("onHostBackPressed") ? takesBack : null;
				});
		DialogRegistry.instance.register(callbacks);
		return callbacks;
	}

	private boolean pressBack() {
		// Returns whether the activity handled the key.
		return app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void pauseResumeAndHostCallsReachTheRegisteredCallbacks() {
		register(false);
		app.controller.pause();
		// Pausing clears Platform.isActive, and resuming sets it again.
		assertFalse(Platform.isActive);
		app.controller.stop().restart().resume();
		assertTrue(Platform.isActive);
		app.activity.onLowMemory();
		app.activity.onConfigurationChanged(new Configuration());
		app.activity.onRequestPermissionsResult(3, new String[] { "android.permission.CAMERA" }, new int[] { 0 });
		Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
		app.activity.startActivityForResult(pick, 9);
		// Delivers the result for the request started with code 9.
		shadowOf(app.activity).receiveResult(pick, Activity.RESULT_OK, new Intent());
		// Names are listed in the order they were delivered; the stop step adds no name of its
		// own.
		assertEquals(List.of("onHostPause", "onHostRestart", "onHostStart", "onHostResume", "onHostLowMemory",
				"onHostConfigChanged", "onHostPermissionsResult", "onHostActivityResult"), heard);
	}

	@Test
	public void backGoesToTheFirstCallbackTakingItElseToTheEngine() {
		register(false);
		// With no callback taking Back, the key still counts as handled, and the engine gets event
		// 100 with a null argument.
		assertTrue(pressBack());
		assertEquals("sendEvent 100 null\n", AppRun.calls());

		ActivityCallbacks taker = register(true);
		register(false);
		assertTrue(pressBack());
		// The first press asked one callback. The second asked the first callback and the taker,
		// then stopped before the third.
		assertEquals(List.of("onHostBackPressed", "onHostBackPressed", "onHostBackPressed"), heard);
		assertEquals("sendEvent 100 null\n", AppRun.calls());

		DialogRegistry.instance.unregister(taker);
		pressBack();
		// After the taker is unregistered, no callback takes Back, so the engine gets a second
		// event.
		assertEquals("sendEvent 100 null\nsendEvent 100 null\n", AppRun.calls());
	}
}
