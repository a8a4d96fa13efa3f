/*
 * Wraps a host Activity in the native base activity and makes the render surface request an OpenGL
 * ES 1 context.
 */
package app;

import android.app.Activity;

import com.tordetix.mango.ndk.MangoBaseActivity;

import render.InputSurfaceController;

public class MangoActivity
	extends MangoBaseActivity {
	public MangoActivity(Activity activity) {
		super(activity);
		InputSurfaceController.eglVersion = 1;
	}
}
