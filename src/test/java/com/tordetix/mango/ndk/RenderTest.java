/*
 * Checks the renderer's input path and frame loop after the logo has run and the engine is ready.
 * Touches passed to the renderer's onTouch are queued and reach the engine's
 * MultiWndTouchEventProc only when the next frame is drawn, before gmainloop. Each recorded touch
 * line lists the pointer ids, x values, y values and an action code, where the tests show 0 for
 * down, 1 for up, 2 for move and 3 for cancel.
 */
package com.tordetix.mango.ndk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.tordetix.mango.AppConfig;
import com.tordetix.mango.Platform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RenderTest extends AppTest {
	@Before
	public void drawLogo() {
		app.drawLogo();
		// Clears the calls made during the logo, such as gmaincreate, so each test sees only its
		// own.
		NDKMain.setGlobalString("calls", "");
	}

	@After
	public void unlock() {
		// inputLocked is static, so it is reset for the tests that follow.
		AppConfig.inputLocked = false;
	}

	/** A touch of pointers 0, 1, ... at the given x, y pairs. */
	private void touch(int action, float... xy) {
		// xy holds x, y pairs, and pointer i gets id i.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// A plain event with no meta or button state, precision 1 on both axes, and device, edge
		// flags, source and flags all 0.
		MotionEvent ev = MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		RenderHost.renderer.onTouch(RenderHost.renderer.getView(), ev);
	}

	@Test
	public void frameReplaysTouchesThenRunsEngineStep() {
		touch(MotionEvent.ACTION_DOWN, 10, 20);
		touch(MotionEvent.ACTION_MOVE, 15, 25);
		touch(MotionEvent.ACTION_UP, 15, 25);
		// Nothing reaches the engine until a frame is drawn.
		assertEquals("", AppRun.calls());

		app.drawFrame();
		assertEquals("MultiWndTouchEventProc 0 10 20 0\n"
				+ "MultiWndTouchEventProc 0 15 25 2\n"
				+ "MultiWndTouchEventProc 0 15 25 1\n"
				+ "gmainloop\n", AppRun.calls());
	}

	@Test
	public void renderLoopAsksForFramesOnlyWhileActive() throws InterruptedException {
		app.drawFrame();
		// While active, rendered goes back to false after a frame. While paused it stays true, so
		// no further frame is requested.
		assertTrue(AppRun.await(() -> !RenderHost.renderer.rendered));
		app.controller.pause();
		Thread.sleep(100);
		app.drawFrame();
		Thread.sleep(100);
		assertTrue(RenderHost.renderer.rendered);
		app.controller.resume();
		assertTrue(AppRun.await(() -> !RenderHost.renderer.rendered));
	}

	@Test
	public void frameRequestWaitsUntilTheFrameIsDrawn() throws InterruptedException {
		// With Platform.isActive false, drawFrame on another thread blocks until app.drawFrame
		// draws a frame, so join(100) times out and the thread is still alive.
		Platform.isActive = false;
		Thread.sleep(100);
		Thread waiting = new Thread(RenderHost.renderer::drawFrame);
		waiting.start();
		waiting.join(100);
		assertTrue(waiting.isAlive());
		app.drawFrame();
		waiting.join(1000);
		assertFalse(waiting.isAlive());
	}

	@Test
	public void secondPointerGoesAsDownAndUpAndCancelSendsLastPositions() {
		// The pointer index goes into the action's index bits; 1 shifted by
		// ACTION_POINTER_INDEX_SHIFT marks pointer index 1.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(MotionEvent.ACTION_DOWN, 10, 20);
		touch(MotionEvent.ACTION_POINTER_DOWN | second, 10, 20, 100, 200);
		touch(MotionEvent.ACTION_MOVE, 12, 22, 110, 210);
		touch(MotionEvent.ACTION_POINTER_UP | second, 12, 22, 110, 210);
		touch(MotionEvent.ACTION_POINTER_DOWN | second, 12, 22, 120, 220);
		touch(MotionEvent.ACTION_CANCEL, 0, 0, 0, 0);
		app.drawFrame();
		// A second pointer's down or up is sent for that pointer alone with code 0 or 1, while
		// move and cancel send every pointer. The cancel carries the last known positions 12,22
		// and 120,220 rather than the zeros in the event.
		assertEquals("MultiWndTouchEventProc 0 10 20 0\n"
				+ "MultiWndTouchEventProc 1 100 200 0\n"
				+ "MultiWndTouchEventProc 0,1 12,110 22,210 2\n"
				+ "MultiWndTouchEventProc 1 110 210 1\n"
				+ "MultiWndTouchEventProc 1 120 220 0\n"
				+ "MultiWndTouchEventProc 0,1 12,120 22,220 3\n"
				+ "gmainloop\n", AppRun.calls());
	}

	@Test
	public void lockedInputIsDroppedAndUnreadyEngineGetsNothing() {
		AppConfig.inputLocked = true;
		touch(MotionEvent.ACTION_DOWN, 10, 20);
		app.drawFrame();
		// A touch made while input is locked is dropped, not held for later.
		assertEquals("gmainloop\n", AppRun.calls());

		AppConfig.inputLocked = false;
		NDKMain.ready = false;
		touch(MotionEvent.ACTION_DOWN, 10, 20);
		app.drawFrame();
		// A touch made while the engine is not ready is also dropped: once ready is back, the next
		// frame brings only gmainloop.
		assertEquals("gmainloop\n", AppRun.calls());
		NDKMain.ready = true;
		app.drawFrame();
		assertEquals("gmainloop\ngmainloop\n", AppRun.calls());
	}
}
