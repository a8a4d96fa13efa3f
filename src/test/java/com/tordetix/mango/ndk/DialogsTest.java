/*
 * Drives the NDKMain and NDKFormEngine UI entry points on the Robolectric main looper and checks
 * both what the user sees and what reaches the engine. Engine calls appear as lines in
 * AppRun.calls(), which starts empty in each test and then grows, so later assertions include the
 * earlier lines. click() presses a button of the latest dialog and idles the looper so the
 * button's listener runs.
 */
package com.tordetix.mango.ndk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordetix.mango.AppConfig;

import org.junit.Test;

/** Alerts, exit, the browser, the progress overlay and the debug view, as the engine calls them. */
public class DialogsTest extends AppTest {

	@Test
	public void alertShowsItsTextAndOkResumesTheWaitingVm() {
		NDKMain.showAlert(7, "Notice", "Server is busy");
		AlertDialog dialog = latest();
		assertEquals("Notice", shadowOf(dialog).getTitle());
		assertEquals("Server is busy", shadowOf(dialog).getMessage());
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("resumeVM 7 true\n", AppRun.calls());

		// A VM id of 0 gets no resumeVM call, so the record is unchanged after OK.
		NDKMain.showAlert(0, "Notice", "No VM waits");
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("resumeVM 7 true\n", AppRun.calls());

		NDKMain.showAlert(8, "Notice", "Closed by Back");
		// Cancelling the alert, as Back would, also resumes its VM with true, the same as OK.
		latest().cancel();
		AppRun.idle();
		assertEquals("resumeVM 7 true\nresumeVM 8 true\n", AppRun.calls());
	}

	@Test
	public void exitIsConfirmedByOkOnlyAndBrowserGetsTheUrl() {
		NDKMain.confirmExit();
		// Negative leaves the activity running; only the positive button finishes it.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(app.activity.isFinishing());
		NDKMain.confirmExit();
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(app.activity.isFinishing());

		NDKMain.openBrowser("https://example.com/news");
		// openBrowser starts an ACTION_VIEW intent whose data is the URL, and
		// getNextStartedActivity reads that intent without launching anything.
		Intent intent = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.com/news", intent.getDataString());
	}

	@Test
	public void exitAppFinishes() {
		NDKMain.exitApp();
		assertTrue(app.activity.isFinishing());
	}

	@Test
	public void progressOverlayComesAndGoesAgain() {
		NDKMain.showSystemProgress("loading");
		// The overlay is added as the last child of the root layout, with a ProgressBar as its
		// first child.
		LinearLayout overlay = (LinearLayout) AppConfig.rootLayout.getChildAt(AppConfig.rootLayout.getChildCount() - 1);
		assertEquals(0x80000000, ((ColorDrawable) overlay.getBackground()).getColor());
		assertTrue(overlay.getChildAt(0) instanceof ProgressBar);
		NDKMain.hideSystemProgress();
		// Hiding detaches this same view object, and showing again puts that same object back, so
		// the overlay is reused rather than rebuilt.
		assertEquals(-1, AppConfig.rootLayout.indexOfChild(overlay));
		NDKMain.showSystemProgress("loading");
		assertNotEquals(-1, AppConfig.rootLayout.indexOfChild(overlay));
		NDKMain.hideSystemProgress();
	}

	@Test
	public void debugViewShowsTextUntilClosed() {
		NDKFormEngine.showDebugView("frame=12 fps=60");
		RelativeLayout view = (RelativeLayout) AppConfig.rootLayout.getChildAt(AppConfig.rootLayout.getChildCount() - 1);
		// The debug view holds the text at child 0 and a close button with a fixed label at child
		// 1; clicking that button detaches the whole view from the root layout.
		assertEquals("frame=12 fps=60", ((TextView) view.getChildAt(0)).getText().toString());
		Button close = (Button) view.getChildAt(1);
		assertEquals("关闭", close.getText().toString());
		close.performClick();
		assertEquals(-1, AppConfig.rootLayout.indexOfChild(view));
	}
}
