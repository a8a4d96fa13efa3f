/*
 * Holds static render state shared with NativeRenderer: running keeps NativeRenderer.run looping,
 * and updateMenu clears it. onHostStart resumes any existing renderer and starts a new renderer
 * thread only when running is not already set.
 */
package com.tordetix.mango.ndk;

import host.ActivityHost;

public class RenderHost extends ActivityHost {

	public static RenderHost instance2;

	public static NativeRenderer renderer;

	public static Thread renderThread;

	public static boolean running;

	public RenderHost() {
		instance2 = this;
	}

	@Override
	protected void updateMenu(boolean isInGame) {
		running = false;
	}


	@Override
	protected void onHostStop() {
		if (renderer != null) {
			renderer.onPause();
		}
	}


	@Override
	protected void onHostStart() {
		if (renderer != null) {
			renderer.onResume();
		}

		if (running) {
			return;
		}

		running = true;
		renderer = new NativeRenderer();
		renderer.attachView(this);
		renderThread = new Thread(renderer);
		renderThread.start();
	}


}
