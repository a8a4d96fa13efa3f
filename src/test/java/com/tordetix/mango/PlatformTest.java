/*
 * Tests Platform inside a started app from AppTest. It covers resource lookup, where a file under
 * cachedata beats the bundled asset, and the device description strings. It checks that invoke,
 * invokeAndWait and invokeLater run work on the UI thread, with delays measured on the main
 * looper's paused clock, and that restart finishes the activity. The last test covers the role
 * position provider and setScreenSize.
 */
package com.tordetix.mango;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tordetix.mango.ndk.AppRun;
import com.tordetix.mango.ndk.AppTest;
import com.tordetix.mango.ndk.MangoBaseActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PlatformTest extends AppTest {

	@Test
	public void cachedResourceComesBeforeTheAsset() throws IOException {
		byte[] asset = app.activity.getAssets().open("piplogo_512.ctn").readAllBytes();
		// The cache file does not exist yet, so the asset is returned.
		assertArrayEquals(asset, Platform.findResource("piplogo_512.ctn"));
		File cached = new File(Platform.baseDir, "cachedata/piplogo_512.ctn");
		// The cachedata directory must already exist under baseDir, since Files.write creates no
		// directories.
		Files.write(cached.toPath(), new byte[] { 4, 2 });
		assertArrayEquals(new byte[] { 4, 2 }, Platform.findResource("piplogo_512.ctn"));
		assertNull(Platform.findResource("nothing.bin"));
	}

	@Test
	public void platformDescribesTheDeviceAndRunsWorkOnTheUiThread() throws InterruptedException {
		assertTrue(new File(Platform.getApkPath()).getName().length() > 0);
		assertTrue(Platform.getGLVersion().startsWith("OpenGL"));
		String model = MangoBaseActivity.getDeviceModel();
		assertTrue(model, model.startsWith("Android.") && (model.endsWith("arm32") || model.endsWith("arm64")));

		List<Thread> ran = new ArrayList<>();
		// Nothing is idled here, so a call made on the UI thread has already run when invoke
		// returns.
		Platform.invoke(() -> ran.add(Thread.currentThread()));
		assertEquals(Looper.getMainLooper().getThread(), ran.get(0));
		Thread worker = new Thread(() -> {
			Platform.invoke(() -> ran.add(Thread.currentThread()));
			Platform.invokeAndWait(() -> ran.add(Thread.currentThread()));
			ran.add(Thread.currentThread());
		});
		worker.start();
		// await idles the main looper, which runs the work the worker queued. invokeAndWait holds
		// the worker until its work has run, so the worker's own entry comes last.
		assertTrue(AppRun.await(() -> !worker.isAlive()));
		assertEquals(List.of(ran.get(0), ran.get(0), ran.get(0), worker), ran);

		Platform.invokeLater(() -> ran.add(null), 500);
		// At 400 ms the 500 ms delay has not passed, so the list still has four entries.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(4, ran.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(5, ran.size());

		Platform.restart();
		assertTrue(app.activity.isFinishing());
	}

	@Test
	public void rolePositionComesFromItsProviderAndScreenSizeChanges() {
		assertEquals(0, Platform.getRoleX());
		Platform.rolePosProvider = new RolePosProvider() {
			public int getRoleX() { return 12; }
			public int getRoleY() { return 34; }
		};
		assertEquals(12, Platform.getRoleX());
		assertEquals(34, Platform.getRoleY());
		// Cleared so that later tests see the default position again.
		Platform.rolePosProvider = null;

		Platform.setScreenSize(640, 360);
		assertEquals(640, Platform.displayWidth);
		assertEquals(360, Platform.displayHeight);
	}
}
