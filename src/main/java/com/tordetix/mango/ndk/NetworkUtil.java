/*
 * Blocking HTTP helpers that return a whole response body, small file helpers, and crash
 * reporting. Each dump method starts a thread that builds a binary packet and posts it with
 * httpPost to a path under AppConfig.serverUrl. The packet holds a fixed marker, app id, version
 * string, user id, a dump id and gzip-compressed, length-prefixed data. Errors during a dump are
 * printed and dropped.
 */
package com.tordetix.mango.ndk;

import android.os.Build;
import android.util.Log;

import com.tordetix.mango.AppConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

public class NetworkUtil {

	/**
	 * Sends a GET with the optional headers and returns the body; a status that fails the check
	 * throws IOException, e.g. "Http Error 404". Connect and read time out after 15 and 30
	 * seconds. The stream and connection are closed whatever the outcome, and close errors are
	 * ignored.
	 */
	public static byte[] httpGet(String url, Map<String, String> headers) throws IOException {
		InputStream in = null;
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();

			con.setConnectTimeout(15_000);
			con.setReadTimeout(30_000);

			if (headers != null) {
				for (String key : headers.keySet()) {
					con.setRequestProperty(key, headers.get(key));
				}
			}

			int code = con.getResponseCode();
			if (code >= 200 && code < 299) {
				in = con.getInputStream();
				return readStream(in);
			}

			throw new IOException("Http Error " + code);
		} finally {
			try {
				if (in != null) {
					in.close();
				}

				if (con != null) {
					con.disconnect();
				}
			} catch (Exception ex) {
			}
		}
	}


	/**
	 * Same as httpGet but as a POST that carries send as the body, so send must not be null;
	 * statuses 200 through 299 return the body.
	 */
	public static byte[] httpPost(String url, byte[] send, Map<String, String> headers) throws IOException {
		InputStream in = null;
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();

			con.setConnectTimeout(15_000);
			con.setReadTimeout(30_000);

			con.setRequestMethod("POST");

			if (headers != null) {
				for (String key : headers.keySet()) {
					con.setRequestProperty(key, headers.get(key));
				}
			}

			con.setDoOutput(true);
			OutputStream out = con.getOutputStream();
			out.write(send);
			// The body is fully written and closed before getResponseCode, which sends the request
			// and waits for the reply.
			out.close();

			int code = con.getResponseCode();
			if (code >= 200 && code <= 299) {
				in = con.getInputStream();
				return readStream(in);
			}

			throw new IOException("Http Error " + code);
		} finally {
			try {
				if (in != null)
					in.close();
				if (con != null)
					con.disconnect();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Failures are only logged, so callers cannot tell whether the file was written.
	 */
	public static void writeFile(File f, byte[] data) {
		try (FileOutputStream fos = new FileOutputStream(f);) {
			fos.write(data);
		} catch (Exception ex) {
			Log.e("Mango", "save file error: " + f, ex);
		}
	}

	public static void dumpCrashAsync(File folder) {
		new Thread(() -> writeCrashDump(folder)).start();
	}


	public static void dumpJavaAsync(Throwable t) {
		new Thread(() -> writeJavaDump(t)).start();
	}


	/**
	 * Reads a dump from crashdump.dat, or from crashdump64.dat when the first is absent, and does
	 * nothing when neither exists. That file holds an int crash id, a modified-UTF file name, then
	 * raw crash bytes up to the end.
	 */
	private static void writeCrashDump(File folder) {
		try {
			File file = new File(folder, "crashdump.dat");
			if (!file.exists()) {
				file = new File(folder, "crashdump64.dat");
				if (!file.exists()) {
					return;
				}
			}

			byte[] data = readFile(file);
			DataInputStream din = new DataInputStream(new ByteArrayInputStream(data));
			int crashID = din.readInt();
			String crashFileName = din.readUTF();
			byte[] crashData = new byte[din.available()];
			din.readFully(crashData);
			// The dump file is deleted before the upload, so a failed upload does not leave it to
			// be found again.
			file.delete();

			byte[] memData = null;
			// The named file in the same folder is read and deleted; if it is missing, an empty
			// payload is sent.
			file = new File(folder, crashFileName);
			if (file.exists()) {
				memData = readFile(file);
				file.delete();
			} else {
				memData = new byte[0];
			}

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(out);

			// writeBytes writes one byte per character, giving a fixed marker with no length
			// prefix; the writeUTF fields that follow are length-prefixed.
			dout.writeBytes("pipdump03"); // id

			dout.writeUTF("Sanguo");
			dout.writeUTF(AppConfig.getAppId());
			dout.writeUTF(MangoBaseActivity.channelCode + "." + AppConfig.getAppVersion() + "." + Build.VERSION.SDK_INT);
			dout.writeUTF(MangoBaseActivity.userId);
			// The id is the name without its last extension, e.g. "a1b2.mem" gives "a1b2"; a name
			// with no dot makes substring throw, and the catch below absorbs it.
			String memFileId = crashFileName.substring(0, crashFileName.lastIndexOf('.'));
			dout.writeUTF(memFileId);

			{
				ByteArrayOutputStream zipped = new ByteArrayOutputStream();
				OutputStream gzip = new GZIPOutputStream(zipped);
				gzip.write(memData);
				gzip.flush();
				gzip.close();

				memData = zipped.toByteArray();// 通过压缩来降低传输数据量
			}

			dout.writeInt(memData.length);
			dout.write(memData);

			// The length counts the 4-byte crash id plus the crash bytes, e.g. 1000 bytes of crash
			// data give 1004.
			dout.writeInt(crashData.length + 4);
			dout.writeInt(crashID);

			dout.write(crashData);
			dout.flush();

			httpPost(AppConfig.serverUrl + "dumpupload", out.toByteArray(), null);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Uploads a Throwable's stack trace followed by the device model, using the same header as
	 * crash dumps but with a random "javadump" id and no crash-id section.
	 */
	private static void writeJavaDump(Throwable t) {
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			t.printStackTrace(pw);
			pw.flush();

			byte[] data = (sw.toString() + "\n" + MangoBaseActivity.getDeviceModel()).getBytes("UTF-8");

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(out);

			dout.writeBytes("pipdump03"); // id

			dout.writeUTF("Sanguo");
			dout.writeUTF(AppConfig.getAppId());
			dout.writeUTF(MangoBaseActivity.channelCode + "." + AppConfig.getAppVersion() + "." + Build.VERSION.SDK_INT);
			dout.writeUTF(MangoBaseActivity.userId);
			dout.writeUTF("javadump" + UUID.randomUUID().toString());

			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			OutputStream gzip = new GZIPOutputStream(zipped);
			gzip.write(data);
			gzip.flush();
			gzip.close();
			data = zipped.toByteArray();// 通过压缩来降低传输数据量

			dout.writeInt(data.length);
			dout.write(data);
			dout.flush();

			httpPost(AppConfig.serverUrl + "dumpupload_java", out.toByteArray(), null);
		} catch (Throwable tt) {
			tt.printStackTrace();
		}
	}


	/**
	 * Reads the whole file into memory and closes it even when reading fails.
	 */
	public static byte[] readFile(File f) throws IOException {
		FileInputStream in = null;
		try {
			in = new FileInputStream(f);
			return readStream(in);
		} finally {
			if (in != null)
				in.close();
		}
	}


	/**
	 * Copies the stream to its end in 32 KiB chunks; the stream is left open for the caller to
	 * close.
	 */
	public static byte[] readStream(InputStream in) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buf = new byte[1024 * 32];
		int count = 0;

		while ((count = in.read(buf)) != -1) {
			if (count > 0) {
				bout.write(buf, 0, count);
			}
		}

		return bout.toByteArray();
	}


}
