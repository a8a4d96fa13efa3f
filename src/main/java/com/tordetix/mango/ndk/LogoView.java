/*
 * Draws the first animation of a logo sprite on an OpenGL ES 1 surface that renders only on
 * request, while a separate thread asks for a frame about every 10 ms. The frame counter advances
 * once per draw on the GL thread and is polled by finish on the calling thread. When the counter
 * reaches frameLimit, the polling thread stops, textures are invalidated and the view is removed
 * from the root layout.
 */
package com.tordetix.mango.ndk;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.tordetix.mango.AppConfig;
import com.tordetix.mango.Platform;

import app.sprite.Sprite;
import graphics.SpriteRenderer;
import graphics.TextureCache;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows the first animation of a logo sprite; its own thread requests a frame while the app is
 * active and the view is shown.
 */
public class LogoView extends GLSurfaceView implements GLSurfaceView.Renderer, Runnable {
	/**
	 * Points to the most recently constructed view.
	 */
	public static LogoView instance = null;

	// negative start delays the first logo frame by a few renders
	protected volatile int frameCounter = -5;
	protected int frameLimit;
	protected Sprite logo;
	protected volatile boolean running;

	public int width = 0, height = 0;

	public LogoView(Context context, String logoName, int frameLimit) {
		super(context);
		instance = this;

		this.frameLimit = frameLimit;
		setEGLContextClientVersion(1);
		setRenderer(this);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		running = true;
		// A missing or unloadable logo leaves logo null, so every frame only clears the screen.
		try {
			logo = new Sprite(logoName);
		} catch (Exception ex) {
		}
		new Thread(this).start();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		try {
			TextureCache.restore(gl);
			gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			SpriteRenderer batch = new SpriteRenderer();
			// The counter starts at -5, so the first five draws only clear. After that the frame
			// index is clamped to the last frame: with 8 frames, a counter of 12 shows frame 7.
			if (++frameCounter < 0) {}
			else if (logo != null) {
				int index = (frameCounter >= logo.getFrameSize(0)) ? (logo.getFrameSize(0) - 1) : frameCounter;
				logo.paint(batch, 0, index, Platform.displayWidth / 2, Platform.displayHeight / 2);
			}
			batch.beginFrame(gl);
			batch.clearBatches();
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// The size is read after drawing and pushed to Platform on every frame.
		width = getWidth();
		height = getHeight();
		Platform.setScreenSize(width, height);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		SpriteRenderer.screenWidth = width;
		SpriteRenderer.screenHeight = height;
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Maps x 0..width and y -height..0 onto the viewport, so the top edge is y 0 and lower
		// rows have negative y.
		gl.glOrthof(0.0f, width, -height, 0.0f, 1024.0f, -1024.0f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Uses the view's current size until onSurfaceChanged supplies the surface's own size.
		SpriteRenderer.screenWidth = getWidth();
		SpriteRenderer.screenHeight = getHeight();
		gl.glViewport(0, 0, SpriteRenderer.screenWidth, SpriteRenderer.screenHeight);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrthof(0.0f, SpriteRenderer.screenWidth, -SpriteRenderer.screenHeight, 0.0f, 1024.0f, -1024.0f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		gl.glClearColor(0.0f, 0.0f, 0.0f, 0.5f);
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glClearDepthf(1.0f);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LEQUAL);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL10.GL_BLEND);
	}

	// waits until the logo has shown frameLimit frames, then removes the view
	public void finish() {
		// Returns only after frameLimit + 5 draws, which for a frameLimit of 30 is the 35th draw.
		// It therefore relies on run still requesting renders, which happens only while the app is
		// active and the view is shown.
		while (frameCounter < frameLimit) try {
			Thread.sleep(20);
		} catch (Exception ex) {
		}
		running = false;
		Platform.invokeAndWait(new Runnable() { public void run() {
			TextureCache.invalidateAll();
			AppConfig.rootLayout.removeView(LogoView.this);
		}});
	}

	@Override
	public void run() {
		while (running) {
			long ms = System.currentTimeMillis();
			if (Platform.isActive && isShown()) requestRender();
			ms = System.currentTimeMillis() - ms;
			// Keeps requests to at most about one every 10 ms: if a pass took 3 ms, it sleeps 7
			// ms.
			if (ms < 10) try { Thread.sleep(10 - ms); } catch (Exception e) {}
		}
	}
}
