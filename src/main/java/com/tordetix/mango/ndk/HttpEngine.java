/*
 * Runs HTTP requests for native code, keyed by integer ids in one shared static table. A caller
 * creates a request for a VM handle, may set headers, and then starts a GET or POST. The request
 * runs on its own thread and reports through the native onHttpRequestOver callback, after which
 * the caller reads the body by id and frees the entry. Cancelling only suppresses that callback,
 * and each call on an unknown id does nothing or returns null.
 */
package com.tordetix.mango.ndk;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class HttpEngine {
	protected static class Request {
		protected int id;
		protected long vmHandle;
		protected Map<String, String> headers = new Hashtable<String, String>();
		protected byte[] responseData;
		/**
		 * Volatile because cancel runs on the caller's thread while the request thread reads it.
		 */
		protected volatile boolean cancelled = false;
		public Request(int id, long vmHandle) {
			this.id = id;
			this.vmHandle = vmHandle;
		}
		private void doGet(String url) {
			try {
				// If the call throws, responseData keeps its earlier value, which is null for a
				// fresh request, and the callback reports false.
				responseData = NetworkUtil.httpGet(url, headers);
				// After cancel the callback is skipped, but responseData is still assigned.
				if (!cancelled) HttpEngine.onHttpRequestOver(vmHandle, true);
			} catch (Exception e) {
				e.printStackTrace();
				if (!cancelled) HttpEngine.onHttpRequestOver(vmHandle, false);
			}
		}
		private void doPost(String url, byte[] postData) {
			try {
				responseData = NetworkUtil.httpPost(url, postData, headers);
				if (!cancelled) HttpEngine.onHttpRequestOver(vmHandle, true);
			} catch (Exception e) {
				e.printStackTrace();
				if (!cancelled) HttpEngine.onHttpRequestOver(vmHandle, false);
			}
		}
		public void cancel() {
			cancelled = true;
		}
		public void get(String url) {
			new Thread(() -> doGet(url), "HttpEngine.Request").start();
		}
		public void post(String url, byte[] postData) {
			new Thread(() -> doPost(url, postData), "HttpEngine.Request").start();
		}
		public void setHeader(String key, String value) {
			headers.put(key, value);
		}
	}
	/**
	 * Ids count up from 1 across all requests.
	 */
	protected static AtomicInteger idGen = new AtomicInteger(1);
	protected static Map<Integer, Request> requests = new Hashtable<Integer, Request>();
	public static void cancel(int id) {
		Request r = requests.get(id);
		if (r != null) r.cancel();
	}
	public static int create(long vmHandle) {
		int id = idGen.getAndIncrement();
		requests.put(id, new Request(id, vmHandle));
		return id;
	}
	/**
	 * Removing the entry does not stop a thread that is already running; it only keeps that thread
	 * from calling back.
	 */
	public static void free(int id) {
		Request r = requests.remove(id);
		if (r != null) r.cancel();
	}
	public static void get(int id, String url) {
		Request r = requests.get(id);
		if (r != null) r.get(url);
	}
	public static byte[] getResponseData(int id) {
		Request r = requests.get(id);
		return r != null ? r.responseData : null;
	}
	public static native void onHttpRequestOver(long vmHandle, boolean success);
	public static void post(int id, String url, byte[] postData) {
		Request r = requests.get(id);
		if (r != null) r.post(url, postData);
	}
	public static void setHeader(int id, String key, String value) {
		Request r = requests.get(id);
		if (r != null) r.setHeader(key, value);
	}
}
