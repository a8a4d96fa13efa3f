/*
 * Owns one GL surface view that both renders frames and receives key and touch input. attachView
 * creates the view once and registers this object as its renderer and key/touch listener. tick
 * builds or resets a shared sprite canvas and passes it to update. drawFrame asks the view to
 * render, then waits a short time for the rendered flag. Static tables turn Android key codes into
 * key indices, which go to the abstract press and release hooks and to the repeat hook. Static
 * flags, shared by every instance, decide whether the surface is used and which GL version it
 * requests.
 */
package render;

import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;

import com.tordetix.mango.Platform;

import graphics.SpriteRenderer;

import host.ActivityHost;

import java.util.HashMap;
import java.util.Map;

public abstract class InputSurfaceController
	implements View.OnKeyListener, View.OnTouchListener, GLSurfaceView.Renderer {
	protected static Canvas2 current;
	/**
	 * keyMap maps an Android key code to a key index, altKeyMap maps a key index to its paired
	 * action, and altKeyReverseMap maps that action back to its index.
	 */
	private static Map keyMap = new HashMap(), altKeyMap = new HashMap(), altKeyReverseMap = new HashMap();

	public static boolean enabled = true;
	public static boolean active = true;
	public static boolean useStandardView = false;
	/**
	 * Read only when the view is created, so a change made afterwards does not affect an existing
	 * view.
	 */
	public static int eglVersion = 1;

	private static void mapKey(int keyCode, int key) {
		keyMap.put(new Integer(keyCode), new Integer(key));
	}

	// keyCode = Android key code, key = key index, action = paired game action
	private static void mapKeyPair(int keyCode, int key, int action) {
		mapKey(keyCode, key);
		altKeyMap.put(new Integer(key), new Integer(action));
		// Each action here is paired with exactly one key, so the reverse map stays one-to-one;
		// reusing an action would overwrite the earlier key.
		altKeyReverseMap.put(new Integer(action), new Integer(key));
	}

	static {
		// arrow keys
		mapKeyPair(KeyEvent.KEYCODE_DPAD_CENTER, -5, 8);
		// Directional keys get negative indices, for example DPAD_UP becomes -1, paired with
		// action 1.
		mapKeyPair(KeyEvent.KEYCODE_DPAD_UP, -1, 1);        //上
		mapKeyPair(KeyEvent.KEYCODE_DPAD_DOWN, -2, 6);    //下
		mapKeyPair(KeyEvent.KEYCODE_DPAD_LEFT, -3, 2);    //左
		mapKeyPair(KeyEvent.KEYCODE_DPAD_RIGHT, -4, 5);    //右

		// number keys
		mapKey(KeyEvent.KEYCODE_0, 48);
		// Digit keys map to their character codes (KEYCODE_1 to 49, '1'); only 1, 3, 7 and 9 also
		// get paired actions, 9 to 12.
		mapKeyPair(KeyEvent.KEYCODE_1, 49, 9);
		mapKey(KeyEvent.KEYCODE_2, 50);
		mapKeyPair(KeyEvent.KEYCODE_3, 51, 10);
		mapKey(KeyEvent.KEYCODE_4, 52);
		mapKey(KeyEvent.KEYCODE_5, 53);
		mapKey(KeyEvent.KEYCODE_6, 54);
		mapKeyPair(KeyEvent.KEYCODE_7, 55, 11);
		mapKey(KeyEvent.KEYCODE_8, 56);
		mapKeyPair(KeyEvent.KEYCODE_9, 57, 12);
		mapKey(KeyEvent.KEYCODE_STAR, 42);
		mapKey(KeyEvent.KEYCODE_POUND, 35);

		// misc
		mapKey(KeyEvent.KEYCODE_BUTTON_L1, -6);
		mapKey(KeyEvent.KEYCODE_BUTTON_R1, -7);
		// BACK shares index -7 with R1.
		mapKey(KeyEvent.KEYCODE_BACK, -7);
	}

	public boolean rendered;
	public boolean frameRequested;
	protected SurfaceView surfaceView;

	protected InputSurfaceController() {
	}

	/**
	 * Writes the static flag, so this turns rendering on or off for every instance.
	 */
	public void setEnabled(boolean enabled) {
		InputSurfaceController.enabled = enabled;
	}

	public void attachView(ActivityHost host) {
		if (enabled) {
			// The view is built only once, and later calls only request focus again.
			if (surfaceView == null) {
				// Both branches build the same view in render-when-dirty mode, so a frame is drawn
				// only after requestRender.
				if (useStandardView) {
					surfaceView = new GLSurfaceView(host.getActivity());
					((GLSurfaceView) surfaceView).setEGLContextClientVersion(eglVersion);
					((GLSurfaceView) surfaceView).setRenderer(this);
					((GLSurfaceView) surfaceView).setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
				} else {
					surfaceView = new GLSurfaceView(host.getActivity());
					((GLSurfaceView) surfaceView).setEGLContextClientVersion(eglVersion);
					((GLSurfaceView) surfaceView).setRenderer(this);
					((GLSurfaceView) surfaceView).setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
				}
				// Being focusable in touch mode lets key events still reach the view after the
				// screen has been touched.
				surfaceView.setFocusable(true);
				surfaceView.setFocusableInTouchMode(true);
				surfaceView.setOnKeyListener(this);
				surfaceView.setOnTouchListener(this);
			}
			surfaceView.requestFocus();
		}
	}

	public View getView() {
		return surfaceView;
	}

	private boolean started = false;

	/**
	 * Both kinds of view are GLSurfaceViews, so both branches apply.
	 */
	public void onPause() {
		// Pauses the GL view's render thread, and does nothing before attachView.
		if (surfaceView != null) {
			if (surfaceView instanceof GLSurfaceView) {
				((GLSurfaceView) surfaceView).onPause();
			}
		}
		if (surfaceView != null) {
			if (surfaceView instanceof GLSurfaceView) {
				((GLSurfaceView) surfaceView).onPause();
			}
		}
	}

	/**
	 * Resumes the GL view's render thread, and does nothing when no view exists yet.
	 */
	public void onResume() {
		if (surfaceView != null) {
			if (surfaceView instanceof GLSurfaceView) {
				((GLSurfaceView) surfaceView).onResume();
			}
		}
		if (surfaceView != null) {
			if (surfaceView instanceof GLSurfaceView) {
				((GLSurfaceView) surfaceView).onResume();
			}
		}
	}

	protected abstract void update(Canvas2 c);

	public void tick() {
		// Skips the whole tick while the platform reports itself inactive.
		if (!Platform.isActive) {
			return;
		}
		if (enabled) {
			// The canvas is static, so one SpriteRenderer is created on the first tick and reset
			// for reuse on each later tick.
			if (current == null) {
				current = new SpriteRenderer();
			} else {
				((SpriteRenderer) (current)).reset();
			}
			update(current);
		}
	}

	public final void drawFrame() {
		if (enabled) {
			// Clearing the flags before the render request keeps a completion from an earlier
			// frame from counting for this one.
			rendered = false;
			frameRequested = false;
			// Calling this before attachView fails on a null view.
			if (useStandardView) {
				((GLSurfaceView) surfaceView).requestRender();
			} else {
				((GLSurfaceView) surfaceView).requestRender();
			}
			// wait for the frame; give up after ten waits unless a frame was requested meanwhile
			int timeout = 0;
			// Blocks until rendered turns true or the view stops being shown.
			while (!rendered && surfaceView.isShown()) {
				try {
					synchronized (this) {
						// Each pass waits up to 30 ms, a notify on this object ends it sooner, and
						// any exception is ignored.
						wait(30);
					}
				} catch (Exception e) {
				}
				// After the tenth pass (about 300 ms) the loop stops unless frameRequested was
				// set; because the test is ==10, once past ten it keeps waiting until rendered
				// turns true or the view is hidden.
				if (++timeout == 10 && !frameRequested) {
					break;
				}
			}
		}
	}

	protected abstract void onKeyPressed(int key);

	protected abstract void onKeyReleased(int key);

	protected void onKeyRepeat(int keyIndex) {
	}

	public void onWindowFocus(boolean hasFocus) {
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		Integer key;
		// Events from another view, or with an unmapped code, return false so Android handles
		// them.
		if ((v != surfaceView) || ((key = (Integer) keyMap.get(new Integer(keyCode))) == null)) {
			return false;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is mapped but still returned unhandled, so the system's own back handling runs.
			return false;
		}
		int keyIndex = key.intValue();
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// A repeat count of 0 marks the first press; a held key sends later repeats to
			// onKeyRepeat, which does nothing by default.
			if (event.getRepeatCount() == 0) {
				onKeyPressed(keyIndex);
			} else {
				onKeyRepeat(keyIndex);
			}
		} else if (event.getAction() == KeyEvent.ACTION_UP) {
			onKeyReleased(keyIndex);
		}
		// Any mapped key is consumed, even with an action other than down or up.
		return true;
	}
}
