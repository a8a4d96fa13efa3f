/*
 * Checks NDKFormEngine's forms and input dialogs. A form is built by a series of calls that starts
 * with createForm and ends with showForm. It appears as an AlertDialog whose view is a ScrollView
 * around the rows, and the indexes passed to setFieldText and getFieldText count form items, not
 * views. openInputDialog shows an AlertDialog holding an EditText, while
 * openTransparentInputDialog shows a bare dialog with the field placed at given coordinates. Each
 * close resumes the waiting VM through resumeVM with true or false and may store the text for
 * getLastInput.
 */
package com.tordetix.mango.ndk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Forms and input dialogs, as the engine opens them and the user answers. */
public class FormTest extends AppTest {

	/**
	 * Builds a form with two text fields, a string item inserted at index 1, and OK and Cancel
	 * commands, then shows it for the given VM id.
	 */
	private static void showLoginForm(long vm) {
		NDKFormEngine.createForm("Login");
		NDKFormEngine.addTextField("Name", "guest", 16, NDKFormEngine.INPUT_ANY);
		NDKFormEngine.addTextField("Password", "", 16, NDKFormEngine.INPUT_PASSWORD);
		NDKFormEngine.insertStringItem(1, "Use your game account");
		NDKFormEngine.addCommand("OK", NDKFormEngine.COMMAND_OK);
		NDKFormEngine.addCommand("Cancel", NDKFormEngine.COMMAND_CANCEL);
		NDKFormEngine.showForm(vm);
	}

	@Test
	public void formShowsItsRowsAndOkResumesTheVm() {
		showLoginForm(11);
		assertEquals("Login", shadowOf(latest()).getTitle());
		ViewGroup form = (ViewGroup) ((ScrollView) shadowOf(latest()).getView()).getChildAt(0);
		// Each text field gives two views, a label and an editor, and the string item gives one;
		// the inserted item's view already sits after the name editor.
		String[] rows = { "Name", "guest", "Use your game account", "Password", "" };
		for (int i = 0; i < rows.length; i++) {
			assertEquals(rows[i], ((TextView) form.getChildAt(i)).getText().toString());
		}
		// Once the next frame lays it out, the inserted item lies between the name field and the
		// password label.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(form.getChildAt(1).getTop() < form.getChildAt(2).getTop());
		assertTrue(form.getChildAt(2).getTop() < form.getChildAt(3).getTop());
		// The inserted item takes row 1, so the password field is row 2.
		NDKFormEngine.setFieldText(2, "secret");
		// Child 4 is the password editor: item 0 is the name field, item 1 the inserted string,
		// and item 2 the password field.
		assertEquals("secret", ((EditText) form.getChildAt(4)).getText().toString());
		// getFieldText(0) reads the name editor's current text, which is still its initial value.
		assertEquals("guest", NDKFormEngine.getFieldText(0));

		click(DialogInterface.BUTTON_POSITIVE);
		// OK resumes the VM with true, and getLastFormSelection returns the label of the command
		// that was pressed.
		assertEquals("resumeVM 11 true\n", AppRun.calls());
		assertEquals("OK", NDKFormEngine.getLastFormSelection());
	}

	@Test
	public void formCancelResumesFalse() {
		showLoginForm(12);
		click(DialogInterface.BUTTON_NEGATIVE);
		// Cancel resumes the VM with false and records its own label.
		assertEquals("resumeVM 12 false\n", AppRun.calls());
		assertEquals("Cancel", NDKFormEngine.getLastFormSelection());
	}

	@Test
	public void inputDialogOkKeepsTheTextAndCancelKeepsTheLastInput() {
		NDKFormEngine.openInputDialog(21, NDKFormEngine.INPUT_NUMERIC, "12", 4);
		EditText field = (EditText) shadowOf(latest()).getView();
		assertEquals("12", field.getText().toString());
		field.setText("345");
		click(DialogInterface.BUTTON_POSITIVE);
		// OK stores the edited text, not the text the dialog opened with.
		assertEquals("345", NDKFormEngine.getLastInput());

		NDKFormEngine.openInputDialog(22, NDKFormEngine.INPUT_ANY, "x", 4);
		click(DialogInterface.BUTTON_NEGATIVE);
		// Cancel leaves getLastInput at the earlier value and resumes VM 22 with false.
		assertEquals("345", NDKFormEngine.getLastInput());
		assertEquals("resumeVM 21 true\nresumeVM 22 false\n", AppRun.calls());
	}

	private static EditText openTransparent(long vm, String text) {
		// Arguments, as the assertions below map them: VM id, x 40, text, y 60, two colour values,
		// width 200, height 50, input type and maximum length 8.
		NDKFormEngine.openTransparentInputDialog(vm, 40, text, 60, 0xFFFFFF, 0x000000, 200, 50, NDKFormEngine.INPUT_NUMERIC, 8);
		// Idling lets the dialog show, so its content view exists before it is looked up.
		AppRun.idle();
		// The field is child 0 of the RelativeLayout that is the first child of the dialog's
		// content view.
		RelativeLayout container = (RelativeLayout) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		return (EditText) container.getChildAt(0);
	}

	@Test
	public void transparentInputIsPlacedAsAskedAndEveryCloseKeepsTheText() {
		EditText field = openTransparent(31, "hero");
		RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) field.getLayoutParams();
		int[] container = new int[2];
		((ViewGroup) field.getParent()).getLocationOnScreen(container);
		// x is a screen coordinate, so the margin is x minus the container's screen x; with the
		// container at 0 it is 40. y is used as the top margin with no such offset.
		assertEquals(40 - container[0], place.leftMargin);
		assertEquals(60, place.topMargin);
		assertEquals(200, place.width);
		assertEquals(50, place.height);
		assertEquals(InputType.TYPE_CLASS_NUMBER, field.getInputType());
		assertEquals(8, ((InputFilter.LengthFilter) field.getFilters()[0]).getMax());

		// The Done action, Back before the IME and a touch outside the field each dismiss the
		// dialog, keep the text and resume the VM with true.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("hero", NDKFormEngine.getLastInput());

		openTransparent(32, "back").onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("back", NDKFormEngine.getLastInput());

		((ViewGroup) openTransparent(33, "outside").getParent()).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 400, 0));
		assertEquals("outside", NDKFormEngine.getLastInput());
		assertEquals("resumeVM 31 true\nresumeVM 32 true\nresumeVM 33 true\n", AppRun.calls());
	}

	@Test
	public void stopInputClosesEitherDialog() throws InterruptedException {
		NDKFormEngine.openInputDialog(41, NDKFormEngine.INPUT_ANY, "", 4);
		// On the plain dialog, stopInput closes it and resumes VM 41 with false.
		NDKFormEngine.stopInput();
		assertFalse(latest().isShowing());

		openTransparent(42, "typed");
		// On the transparent dialog, stopInput keeps the typed text and resumes the VM with true.
		NDKFormEngine.stopInput();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("typed", NDKFormEngine.getLastInput());

		// The user presses OK as the engine's thread stops the input; OK is handled first.
		NDKFormEngine.openInputDialog(43, NDKFormEngine.INPUT_ANY, "late", 4);
		latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// stopInput runs on its own thread, as the engine would call it, and join ensures it has
		// returned before the looper idles. VM 43 is then resumed once, with false, while the text
		// from OK is still kept.
		Thread engine = new Thread(NDKFormEngine::stopInput);
		engine.start();
		engine.join();
		AppRun.idle();
		assertEquals("late", NDKFormEngine.getLastInput());
		assertEquals("resumeVM 41 false\nresumeVM 42 true\nresumeVM 43 false\n", AppRun.calls());
	}
}
