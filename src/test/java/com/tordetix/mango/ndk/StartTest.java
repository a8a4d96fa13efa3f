package com.tordetix.mango.ndk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tordetix.mango.AppConfig;
import com.tordetix.mango.Platform;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private AppRun app;

	@After
	public void stop() {
		app.stop();
	}

	@Test
	public void startInitializesEngineWithLogoShown() throws Exception {
		NDKMain.setGlobalString("before", "init");
		app = new AppRun();

		assertTrue(AppConfig.rootLayout.getChildAt(0) instanceof LogoView);
		String calls = AppRun.calls();
		assertTrue(calls, calls.contains("gmaininitialization " + Platform.displayWidth + " " + Platform.displayHeight + " "));
		assertTrue(calls, calls.contains(" " + MangoBaseActivity.userId + " CDEV com.tordetix.sanguo "));
		assertEquals(MangoBaseActivity.userId, new String(Files.readAllBytes(new File(Platform.baseDir, "ficon.pip").toPath()), "UTF-8"));
		assertEquals("init", NDKMain.getGlobalString("before"));
	}
}
