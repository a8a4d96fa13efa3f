/*
 * Holds static globals for the activity, display, audio, threads and plug-in providers that other
 * classes read. setScreenSize stores the display size and, on API 28 and later, reports a display
 * cutout to native code through NDKMain keys. The invoke methods send runnables to eventThread
 * through handler, so both must be set before they are called from other threads. Resources and
 * role positions come from replaceable providers, with null or 0 when none is set.
 */
package com.tordetix.mango;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import com.tordetix.mango.ndk.NDKMain;

import java.io.File;

public class Platform {

	public static Activity mainActivity;	//android activity
	public static int displayWidth;
	public static int displayHeight;
	public static int orientation;
	public static String sdkVersion;
	/**
	 * SoundPlayer writes its music_cache directory under this directory.
	 */
	public static File baseDir;
	/**
	 * SoundPlayer uses this as the top of its volume scale, so it must be nonzero before volume is
	 * set.
	 */
	public static int maxVolume;
	public static AudioManager audioMgr;
	
	public static Handler handler;
	public static Thread eventThread;
	public static ResResolver resResolver;
	
	public static boolean isActive;
	public static boolean autoShowDisplay = true;
	
	public static RolePosProvider rolePosProvider;
	
	/**
	 * Returns early when the size is unchanged, so cutout checks run only on a real change.
	 */
	public static void setScreenSize(int w, int h) {
		if (displayWidth != w || displayHeight != h) {
			displayWidth = w;
			displayHeight = h;
		} else {
			return;
		}
		
		if (Build.VERSION.SDK_INT >= 28) {
			Window window = mainActivity.getWindow();
			View view = window.getDecorView();
			WindowInsets windowInsets = view.getRootWindowInsets();
			// With no insets the new size is kept but no cutout keys are set.
			if(windowInsets == null) return ;
			DisplayCutout displayCutout = windowInsets.getDisplayCutout();
			if (displayCutout != null) {
				int maxWidth = 0;
				// For w 2000 and h 1000 this strip spans x 0 to 100 and y 333 to 666.
				Rect midRect = new Rect(0, h/3, w/20, h*2/3);  //中间的左侧
				Rect bottomRect = new Rect(0, h*2/3, w/20, h);  //左下角
				for (Rect r : displayCutout.getBoundingRects()) {
					if(Rect.intersects(midRect, r)) {
						NDKMain.setGlobalInt("android_liuhai", 1);
						if(r.right > maxWidth) maxWidth = r.right;
					}
					if(Rect.intersects(bottomRect, r)) {
						NDKMain.setGlobalInt("notch_left_bottom", 1);
						if(r.right > maxWidth) maxWidth = r.right;
					}
				}
				
				// Per mille of the width: a cutout reaching x 80 on a 2000-wide screen gives 40,
				// and no intersecting cutout gives 0.
				NDKMain.setGlobalInt("notch_width_percent", maxWidth*1000/w);
			}
		}
	}
	
	/**
	 * Throws RuntimeException when the package's own info cannot be found.
	 */
	public static String getApkPath() {

		String apkPackageName = mainActivity.getApplication().getPackageName();
		PackageManager packageManager = mainActivity.getApplication().getPackageManager();
		ApplicationInfo info = null;
		try {
		    info = packageManager.getApplicationInfo(apkPackageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException("Unable to locate assets, aborting...");
		}
		return info.sourceDir;
	}
	
	public static void restart() {
		mainActivity.finish();
	}
	
	public static String getGLVersion() {
		FeatureInfo[] fis = mainActivity.getPackageManager().getSystemAvailableFeatures();
        String maxver = "1.0";
        if (fis != null) {
            if (fis.length > 0) {
                for (FeatureInfo fi : fis) {
                    // Compares version strings as text, so "3.2" beats "3.0" and the result reads
                    // like "OpenGL3.2".
                    if (maxver.compareTo(fi.getGlEsVersion()) < 0) {
                    	maxver = fi.getGlEsVersion();
                    }
                }
            }
        }
		return "OpenGL" + maxver;
	}
	
	/**
	 * Runs inline on the event thread, otherwise posts and returns without waiting.
	 */
	public static void invoke(Runnable runnable) {
		if (Thread.currentThread() == eventThread)
			runnable.run();
		else
			handler.post(runnable);
	}
	
	public static Object invokeLock = new Object();
	/**
	 * Posting while invokeLock is held means the runnable cannot notify before this thread waits.
	 * Each caller waits for its own runnable's done flag. On interrupt it returns without waiting
	 * for the runnable.
	 */
	public static void invokeAndWait(final Runnable runnable) {
		if (Thread.currentThread() == eventThread)
			runnable.run();
		else {
			final boolean[] done = new boolean[1];
			Runnable r = new Runnable() {
				public void run() {
					// The event thread can take the lock only once the caller's wait releases it.
					synchronized(invokeLock) {
						runnable.run();
						done[0] = true;
						invokeLock.notifyAll();
					}
				}
			};
			synchronized(invokeLock) {
				handler.post(r);
				try {
					while (!done[0]) invokeLock.wait();
				} catch (InterruptedException e) {
					
				}
			}
		}
	}
	
	/**
	 * Always posts, even from the event thread.
	 */
	public static void invokeLater(Runnable runnable, int delayMillis) {
		handler.postDelayed(runnable, delayMillis);
	}
	
	public static byte[] findResource(String name) {
		if (resResolver != null)
				return resResolver.resolve(name);
		return null;
	}
	
	public static int getRoleX() {
		if (rolePosProvider != null) {
			return rolePosProvider.getRoleX();
		} else {
			return 0;
		}
	}
	
	public static int getRoleY() {
		if (rolePosProvider != null) {
			return rolePosProvider.getRoleY();
		} else {
			return 0;
		}
	}
}
