package com.tordetix.mango.opengl;

import android.content.Context;

/**
 * The project's GL view: m() pauses, n() resumes and o() requests a frame.
 */
public class GLSurfaceView extends android.opengl.GLSurfaceView {

	/**
	 * The renderer of this view.
	 */
	public interface n extends android.opengl.GLSurfaceView.Renderer {
	}

	public GLSurfaceView(Context context) {
		super(context);
	}

	public void m() {
		onPause();
	}

	public void n() {
		onResume();
	}

	public void o() {
		requestRender();
	}
}
