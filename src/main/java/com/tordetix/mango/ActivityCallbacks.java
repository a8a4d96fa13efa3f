package com.tordetix.mango;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Receives the host activity's lifecycle calls while registered with DialogRegistry.
 */
public interface ActivityCallbacks {
	void onHostCreate(Bundle savedInstanceState);
	void onHostStart();
	void onHostResume();
	void onHostPause();
	void onHostStop();
	/**
	 * Returns true when Back was consumed, so no later callback and not the engine sees it.
	 */
	boolean onHostBackPressed();
	void onHostDestroy();
	void onHostRestart();
	void onHostNewIntent();
	void onHostLowMemory();
	void onHostPermissionsResult(int requestCode, String permissions[], int[] grantResults);
	void onHostActivityResult(int requestCode, int resultCode, Intent data);
	void onHostUserLeave();
	void onHostConfigChanged(Configuration newConfig);
	void onHostSaveState(Bundle outState);
}
