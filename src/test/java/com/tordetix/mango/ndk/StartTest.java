/*
 * Robolectric tests of what starting the app through AppRun leaves behind: the first call the
 * engine receives, the logo view on the root layout, the user id kept in ficon.pip, a cache wipe
 * that happens only once, and the fallback channel code. Each test seeds the application's files
 * directory or package meta-data before it builds AppRun, and the @After method stops whatever app
 * the test built.
 */
package com.tordetix.mango.ndk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.tordetix.mango.AppConfig;
import com.tordetix.mango.Platform;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * Each test must assign this, because stop() calls stop on it with no check.
	 */
	private AppRun app;
	/**
	 * The Robolectric application's files directory, where tests write ficon.pip and cachedata
	 * before the app starts.
	 */
	private final File files = RuntimeEnvironment.getApplication().getFilesDir();

	@After
	public void stop() {
		app.stop();
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void startInitializesEngineWithLogoShown() throws Exception {
		// Set before starting, to show that startup keeps a global value set earlier.
		NDKMain.setGlobalString("before", "init");
		app = new AppRun();

		assertTrue(AppConfig.rootLayout.getChildAt(0) instanceof LogoView);
		String calls = AppRun.calls();
		// The base directory is passed with a trailing slash, followed by a space.
		assertTrue(calls, calls.startsWith("gmaininitialization " + Platform.displayWidth + " " + Platform.displayHeight + " " + Platform.baseDir + "/ "));
		assertTrue(calls, calls.contains(" " + MangoBaseActivity.getDeviceModel() + " sanguo-dev "));
		assertTrue(calls, calls.contains(" " + MangoBaseActivity.userId + " CDEV com.tordetix.sanguo "));
		// The user id the engine received is also written to ficon.pip under the base directory.
		assertEquals(MangoBaseActivity.userId, read(new File(Platform.baseDir, "ficon.pip")));
		assertEquals("init", NDKMain.getGlobalString("before"));
	}

	@Test
	public void storedIdIsKeptAndTheOldCacheWipedOnce() throws Exception {
		// The stored id and an old cache file are in place before the first start.
		new File(files, "cachedata").mkdirs();
		Files.write(new File(files, "ficon.pip").toPath(), "1700000000042".getBytes("UTF-8"));
		Files.write(new File(files, "cachedata/old.bin").toPath(), new byte[] { 1 });
		app = new AppRun();
		assertEquals("1700000000042", MangoBaseActivity.userId);
		assertFalse(new File(files, "cachedata/old.bin").exists());
		// The first start empties cachedata but leaves v4data there. The second start below finds
		// v4data and keeps new.bin, so the wipe is not repeated.
		assertTrue(new File(files, "cachedata/v4data").exists());

		Files.write(new File(files, "cachedata/new.bin").toPath(), new byte[] { 2 });
		app.stop();
		app = new AppRun();
		assertTrue(new File(files, "cachedata/new.bin").exists());
	}

	@Test
	public void channelIsUnknownWithoutTheSetting() {
		// Drops ChannelCode from the meta-data Robolectric serves for the app package, so startup
		// finds no channel setting.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.tordetix.sanguo").applicationInfo.metaData.remove("ChannelCode");
		app = new AppRun();
		assertEquals("CUNKNOWN", MangoBaseActivity.channelCode);
		// The fallback code goes into the init call, between the user id and the package name.
		assertTrue(AppRun.calls(), AppRun.calls().contains(" CUNKNOWN com.tordetix.sanguo "));
	}
}
