/*
 * Tests for the in-app browser dialog opened by NDKMain.openInnerBrowser. The dialog covers the
 * whole display. Its links go to one of three places: pipcb: links go to the engine or close the
 * dialog, http and https links load in the page, and other schemes start another activity. Its
 * close button can be dragged and stays docked where it was left, even in the next dialog. Its
 * file chooser passes on the picked files. The @Before step opens a notice page and empties the
 * recorded calls, so each test sees only what it causes itself.
 */
package com.tordetix.mango.ndk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tordetix.mango.Platform;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import webview.ShadowFileChooserParams;

/**
 * The shadow supplies WebChromeClient.FileChooserParams.parseResult, which turns the chooser's
 * activity result into URIs in the file-chooser test.
 */
@Config(shadows = ShadowFileChooserParams.class)
public class WebDialogTest extends AppTest {
	private CloseableWebDialog dialog;
	private WebView web;

	@Before
	public void openNotice() {
		open("https://game.example/notice");
		// Empties the "calls" global, so the exact-match checks on the recorded calls see only
		// what follows the open.
		NDKMain.setGlobalString("calls", "");
	}

	private void open(String url) {
		NDKMain.openInnerBrowser(url);
		// Runs pending work first, so the dialog this call opens is the latest one shown.
		AppRun.idle();
		dialog = (CloseableWebDialog) ShadowDialog.getLatestDialog();
		web = find(dialog.getWindow().getDecorView(), WebView.class);
	}

	/**
	 * Depth-first, parent before children, it returns the first view of the type or null. The
	 * close button is found as the first ImageView in the dialog's view tree.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	private void touchClose(int action, int x, int y) {
		ImageView close = find(dialog.getWindow().getDecorView(), ImageView.class);
		// Passes the event straight to the dialog's touch handler for the close view. Down time,
		// event time and meta state are all 0.
		dialog.onTouch(close, MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void innerBrowserShowsTheUrlOverTheWholeScreen() {
		assertTrue(dialog.isShowing());
		assertEquals("https://game.example/notice", shadowOf(web).getLastLoadedUrl());
		WindowManager.LayoutParams place = dialog.getWindow().getAttributes();
		assertEquals(Platform.displayWidth, place.width);
		assertEquals(Platform.displayHeight, place.height);
	}

	@Test
	public void linksGoToTheEngineThePageOrAnotherApp() {
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A pipcb: link is handled here (true) and its whole URL goes to the engine as event
		// 31000.
		assertTrue(client.shouldOverrideUrlLoading(web, "pipcb:PAY?id=3"));
		assertEquals("sendEvent 31000 pipcb:PAY?id=3\n", AppRun.calls());

		client.shouldOverrideUrlLoading(web, "http://a.example/one");
		assertEquals("http://a.example/one", shadowOf(web).getLastLoadedUrl());
		// The first link sends no Referer.
		assertNull(shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));
		client.shouldOverrideUrlLoading(web, "https://b.example/two");
		assertEquals("https://b.example/two", shadowOf(web).getLastLoadedUrl());
		assertEquals("http://a.example", shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));

		client.shouldOverrideUrlLoading(web, "market://details?id=x");
		// A scheme the page does not load, such as market:, starts another activity with the URL
		// as the intent's data.
		assertEquals("market://details?id=x", shadowOf(app.activity).getNextStartedActivity().getDataString());

		// pipcb:CLOSE is handled and dismisses the dialog.
		assertTrue(client.shouldOverrideUrlLoading(web, "pipcb:CLOSE"));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void closeButtonClosesOnTapAndDocksWhereDragged() {
		touchClose(MotionEvent.ACTION_DOWN, 300, 40);
		touchClose(MotionEvent.ACTION_MOVE, 300, 400);
		touchClose(MotionEvent.ACTION_UP, 300, 400);
		// A press that moved from y=40 to y=400 before release is a drag, not a tap, so the dialog
		// stays open.
		assertTrue(dialog.isShowing());
		ImageView close = find(dialog.getWindow().getDecorView(), ImageView.class);
		LinearLayout.LayoutParams docked = (LinearLayout.LayoutParams) close.getLayoutParams();
		// After the drag the button docks to the right and top, with no right margin.
		assertEquals(Gravity.RIGHT | Gravity.TOP, docked.gravity);
		assertEquals(0, docked.rightMargin);

		touchClose(MotionEvent.ACTION_DOWN, 300, 400);
		// A press and release at the same point with no move is a tap, which closes the dialog.
		touchClose(MotionEvent.ACTION_UP, 300, 400);
		assertFalse(dialog.isShowing());

		open("https://game.example/next");
		LinearLayout.LayoutParams kept = (LinearLayout.LayoutParams) find(dialog.getWindow().getDecorView(), ImageView.class).getLayoutParams();
		// A newly opened dialog places its close button with the same gravity and top margin, so
		// the docked place outlives the dialog.
		assertEquals(docked.gravity, kept.gravity);
		assertEquals(docked.topMargin, kept.topMargin);
	}

	@Test
	public void fileChooserGetsThePickedResult() {
		Uri[][] picked = new Uri[1][];
		// The callback stores whatever URIs the chooser returns, so the test can read them
		// afterwards.
		shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> picked[0] = uris, new WebChromeClient.FileChooserParams() {
			public int getMode() { return MODE_OPEN; }
			public String[] getAcceptTypes() { return new String[0]; }
			public boolean isCaptureEnabled() { return false; }
			public CharSequence getTitle() { return null; }
			public String getFilenameHint() { return null; }
			public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
		});
		ShadowActivity.IntentForResult request = shadowOf(app.activity).getNextStartedActivityForResult();
		// The chooser asks for images, even though the params' own intent sets no type.
		assertEquals("image/*", request.intent.getType());
		// An OK result carrying a data URI arrives through parseResult as a one-element array.
		shadowOf(app.activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
		assertArrayEquals(new Uri[] { Uri.parse("content://media/7") }, picked[0]);
	}
}
