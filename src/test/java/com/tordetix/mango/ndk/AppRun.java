package com.tordetix.mango.ndk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.tordetix.mango.Platform;
import com.tordetix.sanguo.SanguoActivity;

import gl.RecordingGL;

import host.ActivityHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts SanguoActivity as the launcher would, then acts as the GL device's thread: frames are
 * drawn with the GL stand-in. stop() ends what the start began, as a new process would find it.
 */
public class AppRun {
	public final RecordingGL device = new RecordingGL();
	public final ActivityController<SanguoActivity> controller;
	public final SanguoActivity activity;

	public AppRun() {
		controller = Robolectric.buildActivity(SanguoActivity.class).setup();
		activity = controller.get();
		idle();
	}

	/** What the engine has received. */
	public static String calls() {
		return NDKMain.getGlobalString("calls");
	}

	/** Runs the work queued on the UI thread. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the UI thread until the condition holds (10 s at most). */
	public static boolean await(java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Draws logo frames until the logo view leaves the root layout, then waits for the render
	 * thread to put the game view there.
	 */
	public void drawLogo() {
		LogoView logo = LogoView.instance;
		logo.onSurfaceCreated(device.gl, null);
		logo.onSurfaceChanged(device.gl, logo.getWidth(), logo.getHeight());
		await(() -> {
			if (logo.getParent() != null) logo.onDrawFrame(device.gl);
			View view = RenderHost.renderer.getView();
			return view != null && view.getParent() != null;
		});
		RenderHost.renderer.onSurfaceCreated(device.gl, null);
	}

	/** One frame of the game view. */
	public void drawFrame() {
		RenderHost.renderer.onDrawFrame(device.gl);
	}

	/**
	 * Ends the render loop as shutdownEngine does, without ending the process; a render thread still
	 * waiting for the logo is let through first. The engine is left not ready, as a new process finds it.
	 */
	public void stop() {
		Thread thread = RenderHost.renderThread;
		ActivityHost.instance.setMenuVisible(false);
		LogoView logo = LogoView.instance;
		logo.width = Math.max(logo.width, 1);
		logo.frameCounter = logo.frameLimit;
		await(() -> !thread.isAlive());
		NDKMain.ready = false;
		Platform.isActive = false;
	}
}
