/*
 * Passes touch input and GL callbacks from Android to the native side in NDKMain and runs a
 * fixed-pace frame loop. onTouch, on the UI thread, turns each MotionEvent into a record in
 * eventQueue. onDrawFrame, on the GL thread, drains the queue, forwards the records to NDKMain's
 * touch procs and then runs gmainloop. run() executes on the thread RenderHost starts: it waits
 * for LogoView to be laid out, creates the native side, sets NDKMain.ready and adds the view, then
 * ticks and draws until RenderHost.running goes false.
 */
package com.tordetix.mango.ndk;

import android.view.MotionEvent;
import android.view.View;

import com.tordetix.mango.AppConfig;
import com.tordetix.mango.Platform;

import render.Canvas2;
import render.InputSurfaceController;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class NativeRenderer extends InputSurfaceController implements Runnable {

	/**
	 * Each record is {arity, action, pointer ids, xs, ys}; arity 1 means the last three are arrays
	 * for MultiWndTouchEventProc, arity 0 means two ints for WndTouchEventProc. Vector's methods
	 * lock the vector itself, which the drain in onDrawFrame relies on.
	 */
	protected Vector<Object[]> eventQueue = new Vector<Object[]>();

	/**
	 * Last known position for each pointer id that is down, kept so that a cancel can report every
	 * pointer from stored positions rather than from the cancel event.
	 */
	protected Map<Integer, float[]> activePointers = new HashMap<Integer, float[]>();

	/**
	 * Minimum duration of one loop pass in run(), in milliseconds.
	 */
	public static long targetFrameMillis = 16;

	private boolean pending = false;

	public NativeRenderer() {
		setEnabled(true);
	}


	@Override
	public void update(Canvas2 canvas) {
	}


	protected void queueCancel(int[] idents, float[] x, float[] y) {
		eventQueue.add(new Object[] { 1, MotionEvent.ACTION_CANCEL, idents, x, y, });
	}


	protected void queueMove(int[] idents, float[] x, float[] y) {
		eventQueue.add(new Object[] { 1, MotionEvent.ACTION_MOVE, idents, x, y, });
	}


	@Override
	public void onDrawFrame(GL10 gl) {
		frameRequested = true;

		int count;
		Object[][] events;

		// Copying and clearing under the vector's own lock means a touch added at the same time
		// lands either in this batch or in the next one, never between toArray and clear.
		synchronized (eventQueue) {
			count = eventQueue.size();
			events = new Object[count][];
			eventQueue.toArray(events);
			eventQueue.clear();
		}

		for (int ii = 0; ii < count; ii++) {
			Object[] event = events[ii];
			int arity = (Integer) event[0];
			int type = (Integer) event[1];

			// Records are removed from the queue even when the native side is not ready, so they
			// are discarded rather than delayed.
			if (NDKMain.ready) {
				switch (type) {
					case MotionEvent.ACTION_DOWN:
						if (arity == 0)
							NDKMain.WndTouchEventProc((int) event[2], (int) event[3], type);
						else if (arity == 1)
							NDKMain.MultiWndTouchEventProc((int[]) event[2], (float[]) event[3], (float[]) event[4], type);
						break;
					case MotionEvent.ACTION_UP:
						if (arity == 0)
							NDKMain.WndTouchEventProc((int) event[2], (int) event[3], type);
						else if (arity == 1)
							NDKMain.MultiWndTouchEventProc((int[]) event[2], (float[]) event[3], (float[]) event[4], type);
						break;
					case MotionEvent.ACTION_MOVE:
						if (arity == 0)
							NDKMain.WndTouchEventProc((int) event[2], (int) event[3], type);
						else if (arity == 1)
							NDKMain.MultiWndTouchEventProc((int[]) event[2], (float[]) event[3], (float[]) event[4], type);
						break;
					case MotionEvent.ACTION_POINTER_DOWN:
						NDKMain.WndTouchEventProc((int) event[2], (int) event[3], type);
						break;
					case MotionEvent.ACTION_POINTER_UP:
						NDKMain.WndTouchEventProc((int) event[2], (int) event[3], type);
						break;
					case MotionEvent.ACTION_CANCEL:
						if (arity == 1)
							NDKMain.MultiWndTouchEventProc((int[]) event[2], (float[]) event[3], (float[]) event[4], type);
						break;
				}
			}
		}


		// The native main loop runs once per drawn frame, after that frame's touches have been
		// delivered.
		if (NDKMain.ready) {
			NDKMain.gmainloop();
		}

		// Marks the frame as done and wakes any thread waiting on this renderer's monitor; an
		// exception here is ignored.
		rendered = true;
		try {
			synchronized (this) {
				notify();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}


	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		NDKMain.gmaininitgl();
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		// While input is locked, touches are consumed without reaching the queue or
		// activePointers.
		if (AppConfig.inputLocked) {
			return true;
		}

		try {
			int pointerCount = ev.getPointerCount();
			int[] idents = new int[pointerCount];
			float[] x = new float[pointerCount];
			float[] y = new float[pointerCount];

			// Snapshots every pointer in the event, indexed by its position in the event, not by
			// pointer id.
			for (int ii = 0; ii < pointerCount; ii++) {
				idents[ii] = ev.getPointerId(ii);
				x[ii] = ev.getX(ii);
				y[ii] = ev.getY(ii);
			}

			// For POINTER_DOWN and POINTER_UP the action index picks the pointer that changed;
			// e.g. a second finger landing with ids [0, 1] and index 1 queues a down for id 1
			// only.
			int index = ev.getActionIndex();
			int action = ev.getActionMasked();

			switch (action) {
				case MotionEvent.ACTION_UP:
					// UP ends the gesture, so the whole map is reset.
					activePointers.clear();
					queueUp(new int[] { idents[0] }, new float[] { x[0] }, new float[] { y[0] });
					break;

				case MotionEvent.ACTION_DOWN:
					activePointers.put(idents[0], new float[] { x[0], y[0] });
					queueDown(new int[] { idents[0] }, new float[] { x[0] }, new float[] { y[0] });
					break;

				case MotionEvent.ACTION_POINTER_DOWN:
					activePointers.put(idents[index], new float[] { x[index], y[index] });
					queueDown(new int[] { idents[index] }, new float[] { x[index] }, new float[] { y[index] });
					break;

				case MotionEvent.ACTION_MOVE:
					// A move reports every pointer at once and refreshes their stored positions.
					queueMove(idents, x, y);
					for (int ii = 0; ii < idents.length; ii++) {
						activePointers.put(idents[ii], new float[] { x[ii], y[ii] });
					}
					break;

				case MotionEvent.ACTION_POINTER_UP:
					activePointers.remove(idents[index]);
					queueUp(new int[] { idents[index] }, new float[] { x[index] }, new float[] { y[index] });
					break;
				case MotionEvent.ACTION_CANCEL:
					// The cancel carries the stored positions of every pointer still tracked and
					// then forgets them; with none tracked, the arrays are empty.
					Integer[] ids = activePointers.keySet().toArray(new Integer[0]);
					int[] newIds = new int[ids.length];
					float[] newXs = new float[ids.length];
					float[] newYs = new float[ids.length];
					for (int ii = 0; ii < ids.length; ii++) {
						newIds[ii] = ids[ii];
						newXs[ii] = activePointers.get(ids[ii])[0];
						newYs[ii] = activePointers.get(ids[ii])[1];
					}
					activePointers.clear();
					queueCancel(newIds, newXs, newYs);
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Always consumes the touch, even when handling threw.
		return true;
	}

	@Override
	protected void onKeyPressed(int keyCode) {
	}


	@Override
	protected void onKeyReleased(int keyCode) {
	}

	protected void queueDown(int[] idents, float[] x, float[] y) {
		eventQueue.add(new Object[] { 1, MotionEvent.ACTION_DOWN, idents, x, y, });
	}


	protected void queueUp(int[] idents, float[] x, float[] y) {
		eventQueue.add(new Object[] { 1, MotionEvent.ACTION_UP, idents, x, y, });
	}


	@Override
	public void run() {

		// Polls every 10 ms until LogoView.instance reports a non-zero width, so gmaincreate runs
		// only after that.
		while (LogoView.instance.width == 0) {
			try {
				Thread.sleep(10);
			} catch (Exception ex) {
			}
		}

		NDKMain.gmaincreate(Platform.displayWidth, Platform.displayHeight);
		// Setting ready after gmaincreate lets onDrawFrame start forwarding touches and running
		// gmainloop.
		NDKMain.ready = true;
		LogoView.instance.finish();

		// The view is added on the UI thread, and this thread blocks until that is done.
		Platform.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				AppConfig.rootLayout.addView(getView());
			}
		});

		// running is re-read at the end of each pass, so clearing RenderHost.running stops the
		// loop after the current frame.
		boolean running = RenderHost.running;
		long time = System.nanoTime();
		while (running) {
			if (Platform.isActive) {
				time = System.nanoTime();
				tick();

				drawFrame();

				long t2 = System.nanoTime();
				// Example: if tick and drawFrame took 5 ms with a target of 16, the loop sleeps 11
				// ms and measures again, repeating until at least 16 ms have passed since time.
				long diff = ((t2 - time) / 1000000l);
				if (diff < 0) {
					// A negative elapsed time restarts timing at the current instant.
					time = System.nanoTime();// guard against a negative time difference
					diff = 0;
				}
				// sleep until the frame has taken at least targetFrameMillis
				while (diff < targetFrameMillis) {
					diff = targetFrameMillis - diff;
					if (diff > 0) {
						try {
							Thread.sleep(diff);
						} catch (Exception ex) {
						}
						t2 = System.nanoTime();
						diff = ((t2 - time) / 1000000l);
					}
				}
			} else {
				try {
					// While the platform is inactive, the thread idles in 40 ms sleeps without
					// ticking or drawing.
					Thread.sleep(40);
				} catch (Exception ignore) {
				}
			}
			running = RenderHost.running;
		}
	}
}
