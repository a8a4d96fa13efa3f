/*
 * Routes the host activity's lifecycle into the engine. setupPlatform fills Platform's static
 * fields and starts TextureCache; initEngine then applies window flags and orientation and creates
 * the main class by reflection. Pausing and resuming go to ActivityHost.instance first, then each
 * registered ActivityCallbacks; the other onHost methods go only to the callbacks. The constructor
 * publishes the activity and the registry in static fields that other code reads
 * (AppConfig.getSetting uses activity). Subclasses supply resource loading, the main class name
 * and the window and frame settings through the abstract methods.
 */
package com.tordetix.mango;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.WindowManager;

import graphics.TextureCache;

import host.ActivityHost;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Takes every lifecycle call of the host activity: sets up Platform, creates the main host and
 * hands the calls on to it and to the registered ActivityCallbacks (open dialogs).
 */
public abstract class DialogRegistry {
	/**
	 * Set by the constructor, so the most recently constructed registry's activity wins.
	 */
	public static Activity activity;
	public static DialogRegistry instance;

	/**
	 * Callbacks may unregister themselves while the list is walked, so it is copied on write.
	 */
	protected List<ActivityCallbacks> activityCallbacks = new CopyOnWriteArrayList<ActivityCallbacks>();

	public DialogRegistry(Activity host) {
		activity = host;
		instance = this;
	}

	public void register(ActivityCallbacks ac) {
		// The contains check keeps a second registration from delivering every call twice to the
		// same callback.
		if (!activityCallbacks.contains(ac)) activityCallbacks.add(ac);
	}

	public void unregister(ActivityCallbacks ac) {
		// Removing a callback that was never registered does nothing.
		activityCallbacks.remove(ac);
	}

	public abstract byte[] loadCachedResource(String resPath);
	protected abstract String getMainClassName();
	protected abstract boolean handleBackKey();
	protected abstract boolean shouldKeepScreenOn();
	protected abstract boolean isLandscape();
	protected abstract boolean isSoundEnabled();
	public abstract int getTargetFps();
	public abstract int getFrameSkip();

	public void hideKeyboard() {
	}

	/**
	 * Runs before the activity's super.onCreate: everything Platform is read for, and the texture
	 * cache the logo is loaded into.
	 */
	public void setupPlatform(Bundle savedInstanceState) {
		Platform.mainActivity = activity;
		Platform.handler = new Handler(Looper.getMainLooper());
		Platform.eventThread = Looper.getMainLooper().getThread();
		Platform.baseDir = activity.getFilesDir();
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		Platform.displayWidth = dm.widthPixels;
		Platform.displayHeight = dm.heightPixels;
		// Every lookup through Platform.resResolver ends in this subclass's loadCachedResource.
		Platform.resResolver = this::loadCachedResource;
		TextureCache.init(activity);
	}

	/**
	 * Applies the window settings and creates the main host named by getMainClassName.
	 */
	public void initEngine(Bundle savedInstanceState) {
		if (shouldKeepScreenOn()) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		activity.setRequestedOrientation(isLandscape() ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Set before the main class is created, so it is already in place while that constructor
		// runs.
		ActivityHost.activity = activity;
		try {
			// The class needs an accessible no-argument constructor. Any failure (class not found,
			// no such constructor, or an exception from the constructor) is rethrown unchecked
			// with the class name.
			Class.forName(getMainClassName()).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new RuntimeException("Unable to create " + getMainClassName(), e);
		}
	}

	protected void prepareResources() {
		Platform.audioMgr = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// The music stream's maximum volume, read once here.
		Platform.maxVolume = Platform.audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Ends the render loop; subclasses destroy the engine after it.
	 */
	public void shutdownEngine() {
		ActivityHost.instance.setMenuVisible(false);
	}

	public void onHostResuming() {
		// Platform.isActive turns true here, before onHostResumed starts the host.
		Platform.isActive = true;
	}

	public void onHostResumed() {
		// The host starts before any callback hears of the resume.
		ActivityHost.instance.startHost();
		for (ActivityCallbacks ac : activityCallbacks) ac.onHostResume();
	}

	public void onHostPaused() {
		// Cleared before the host stops, which is the reverse of the resume order.
		Platform.isActive = false;
		ActivityHost.instance.stopHost();
		for (ActivityCallbacks ac : activityCallbacks) ac.onHostPause();
	}

	/**
	 * Only Back is handled, by the subclass's handleBackKey; every other key returns false.
	 */
	public boolean onHostKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return handleBackKey();
		}
		return false;
	}

	public void onHostCreateOptionsMenu(Menu menu) {
		ActivityHost.instance.setMenu(menu);
	}

	public void onHostActivityResult(int requestCode, int resultCode, Intent data) {
		// The loop walks a snapshot of the copy-on-write list, so a callback that unregisters here
		// does not disturb it. One added during the walk is first called on the next event.
		for (ActivityCallbacks ac : activityCallbacks) ac.onHostActivityResult(requestCode, resultCode, data);
	}

	public void onHostPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		for (ActivityCallbacks ac : activityCallbacks) ac.onHostPermissionsResult(requestCode, permissions, grantResults);
	}

	public void onHostConfigChanged(Configuration newConfig) {
		for (ActivityCallbacks ac : activityCallbacks) ac.onHostConfigChanged(newConfig);
	}

	public void onHostLowMemory() {
		for (ActivityCallbacks ac : activityCallbacks) ac.onHostLowMemory();
	}

	public void onHostRestart() {
		for (ActivityCallbacks ac : activityCallbacks) ac.onHostRestart();
	}

	public void onHostStart() {
		for (ActivityCallbacks ac : activityCallbacks) ac.onHostStart();
	}

	public void onHostDestroy() {
		for (ActivityCallbacks ac : activityCallbacks) ac.onHostDestroy();
	}

	/**
	 * Does nothing unless a subclass overrides it.
	 */
	public void onHostWindowFocusChanged(boolean hasFocus) {
	}
}
