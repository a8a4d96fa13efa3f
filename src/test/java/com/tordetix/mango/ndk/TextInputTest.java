/*
 * Tests for the text field that TextInputEngine lays over the game. startInput adds the field with
 * its text and a length limit. Done sends the source id and the text to the engine. Back sends a
 * cancel. stopInput only removes the field.
 */
package com.tordetix.mango.ndk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import com.tordetix.mango.AppConfig;

import org.junit.Test;

public class TextInputTest extends AppTest {

	/**
	 * The field is added as the last child of the root layout, so it is read back from the end.
	 * Here 10 is the length limit that the first test checks.
	 */
	private static TextInputEngine startInput(long source, String text) {
		TextInputEngine.startInput(source, 10, text);
		return (TextInputEngine) AppConfig.rootLayout.getChildAt(AppConfig.rootLayout.getChildCount() - 1);
	}

	@Test
	public void doneSendsTheTextToTheEngine() {
		TextInputEngine field = startInput(51, "hi");
		assertEquals("hi", field.getText().toString());
		assertEquals(10, ((InputFilter.LengthFilter) field.getFilters()[0]).getMax());
		field.append(" there");
		// The engine gets the source id and the whole edited text, separated by a space, and the
		// field leaves the layout.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertNull(field.getParent());
		assertEquals("onInputAccepted 51 hi there\n", AppRun.calls());
	}

	@Test
	public void backCancelsAndStopInputRemovesSilently() {
		TextInputEngine field = startInput(52, "");
		field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(field.getParent());
		assertEquals("onInputCanceled 52\n", AppRun.calls());

		field = startInput(53, "x");
		TextInputEngine.stopInput();
		assertNull(field.getParent());
		// The recorded calls still hold only the earlier cancel, so stopInput removed the field
		// without telling the engine.
		assertEquals("onInputCanceled 52\n", AppRun.calls());
	}
}
