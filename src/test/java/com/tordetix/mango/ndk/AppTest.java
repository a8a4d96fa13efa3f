package com.tordetix.mango.ndk;

import android.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Tests that start the app first, with the engine's calls cleared, and stop it after. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected AppRun app;

	@Before
	public void startApp() {
		app = new AppRun();
		NDKMain.setGlobalString("calls", "");
	}

	@After
	public void stopApp() {
		app.stop();
	}

	protected static AlertDialog latest() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a button of the latest alert dialog. */
	protected static void click(int button) {
		latest().getButton(button).performClick();
		AppRun.idle();
	}
}
