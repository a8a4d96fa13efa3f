package com.tordetix.mango.ndk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (mvn -q test -Dtest=StartApp): launches SanguoActivity under Robolectric, draws the
 * logo through the GL stand-in until the engine is created and its view shown, runs three game
 * frames and prints what the engine received.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		AppRun app = new AppRun();
		app.drawLogo();
		for (int i = 0; i < 3; i++) {
			app.drawFrame();
		}
		System.out.println("The engine received:\n" + AppRun.calls());
		app.stop();
	}
}
