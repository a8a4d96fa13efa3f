package com.tordetix.mango.ndk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs in a JVM of its own, so the engine starts uninitialized. */
@RunWith(RobolectricTestRunner.class)
public class GlobalsTest {

	@Test
	public void globalsWaitForInitThenGoToTheEngine() {
		NDKMain.setGlobalInt("level", 3);
		NDKMain.setGlobalInt("level", 4);
		NDKMain.setGlobalString("zone", "north");
		assertEquals(4, NDKMain.getGlobalInt("level"));
		assertEquals("north", NDKMain.getGlobalString("zone"));
		assertEquals(0, NDKMain.getGlobalInt("unset"));
		assertNull(NDKMain.getGlobalString("unset"));

		AppRun app = new AppRun();
		// Read from the engine, which got the cached values at init.
		assertEquals(4, NDKMain.getGlobalInt("level"));
		assertEquals("north", NDKMain.getGlobalString("zone"));
		NDKMain.setGlobalString("zone", "south");
		NDKMain.setGlobalInt("gold", 120);
		assertEquals("south", NDKMain.getGlobalString("zone"));
		assertEquals(120, NDKMain.getGlobalInt("gold"));
		assertEquals(0, NDKMain.getGlobalInt("unset"));
		assertNull(NDKMain.getGlobalString("unset"));
		app.stop();
	}
}
