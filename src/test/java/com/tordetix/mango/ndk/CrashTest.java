/*
 * Checks the crash reports the app posts to a local GameServer: a Java exception sent through
 * NetworkUtil.dumpJavaAsync, and native crash files found in the files directory when AppRun
 * starts. Each test creates its AppRun only after the server is up and AppConfig.serverUrl points
 * at it. The test then waits for the upload and reads the report back in the same field order it
 * was written. report() checks the header shared by both kinds of report, and gzipped() reads one
 * length-prefixed gzip part.
 */
package com.tordetix.mango.ndk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.tordetix.mango.AppConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.GameServer;

/** Crash reports, posted to the game server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CrashTest {
	private GameServer server;
	private AppRun app;
	private final File files = RuntimeEnvironment.getApplication().getFilesDir();

	@Before
	public void startServer() throws IOException {
		// Set before any test creates its AppRun, so a report posted during start-up already goes
		// to this server.
		server = new GameServer();
		AppConfig.serverUrl = server.url();
	}

	@After
	public void stop() {
		// app is assigned only inside each test, so every test must create an AppRun before this
		// runs.
		app.stop();
		server.stop();
	}

	/** The report posted at path, checked up to the user id; the stream goes on at the dump id. */
	private DataInputStream report(String path) throws IOException {
		// The upload happens off the test thread, so the stored bytes are read only once the path
		// has appeared.
		assertTrue(AppRun.await(() -> server.stored.containsKey(path)));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(server.stored.get(path)));
		// Nine ASCII bytes, followed by strings in DataOutputStream.writeUTF form, each a two-byte
		// length and then its bytes.
		byte[] header = new byte[9];
		in.readFully(header);
		assertEquals("pipdump03", new String(header, StandardCharsets.US_ASCII));
		assertEquals("Sanguo", in.readUTF());
		assertEquals("com.tordetix.sanguo", in.readUTF());
		// The version string ends with the running SDK level, for example CDEV.1.0.28 on API 28.
		assertEquals("CDEV.1.0." + Build.VERSION.SDK_INT, in.readUTF());
		assertEquals(MangoBaseActivity.userId, in.readUTF());
		return in;
	}

	private static byte[] gzipped(DataInputStream in) throws IOException {
		// Each part is a four-byte big-endian length followed by that many gzip bytes; an empty
		// memory file still gives a gzip stream, which inflates to zero bytes.
		byte[] part = new byte[in.readInt()];
		in.readFully(part);
		return new GZIPInputStream(new ByteArrayInputStream(part)).readAllBytes();
	}

	private void writeCrash(String name, byte[] memory) throws IOException {
		ByteArrayOutputStream crash = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(crash);
		// Crash file layout: an int, the memory file's name, then raw bytes; the report sends the
		// name without its .dmp ending.
		out.writeInt(42);
		out.writeUTF("mem42.dmp");
		out.write(new byte[] { 9, 8, 7 });
		files.mkdirs();
		Files.write(new File(files, name).toPath(), crash.toByteArray());
		// A null memory argument leaves no memory file, for the case where the report must carry
		// an empty part.
		if (memory != null) Files.write(new File(files, "mem42.dmp").toPath(), memory);
	}

	@Test
	public void javaExceptionIsPosted() throws IOException {
		app = new AppRun();
		NetworkUtil.dumpJavaAsync(new IllegalStateException("castle fell"));
		DataInputStream in = report("/dumpupload_java");
		// A Java report's dump id begins with "javadump", and the gzipped stack trace follows it.
		assertTrue(in.readUTF().startsWith("javadump"));
		String trace = new String(gzipped(in), StandardCharsets.UTF_8);
		assertTrue(trace, trace.contains("IllegalStateException: castle fell"));
		assertTrue(trace, trace.endsWith(MangoBaseActivity.getDeviceModel()));
	}

	@Test
	public void nativeCrashFoundAtStartIsPostedAndDeleted() throws IOException {
		writeCrash("crashdump.dat", new byte[] { 5, 5, 5, 5 });
		app = new AppRun();
		DataInputStream in = report("/dumpupload");
		assertEquals("mem42", in.readUTF());
		assertArrayEquals(new byte[] { 5, 5, 5, 5 }, gzipped(in));
		// After the memory part comes the length of the rest: 4 bytes for the int 42 plus the 3
		// trailing bytes, then those 7 bytes.
		assertEquals(3 + 4, in.readInt());
		assertEquals(42, in.readInt());
		assertArrayEquals(new byte[] { 9, 8, 7 }, in.readAllBytes());
		// Once the report is posted, both the crash file and the memory file it names are removed.
		assertFalse(new File(files, "crashdump.dat").exists());
		assertFalse(new File(files, "mem42.dmp").exists());
	}

	@Test
	public void crash64WithoutMemoryFileSendsAnEmptyMemoryPart() throws IOException {
		writeCrash("crashdump64.dat", null);
		app = new AppRun();
		DataInputStream in = report("/dumpupload");
		assertEquals("mem42", in.readUTF());
		assertArrayEquals(new byte[0], gzipped(in));
		assertFalse(new File(files, "crashdump64.dat").exists());
	}
}
