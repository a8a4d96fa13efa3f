/*
 * Shows a full-screen transparent dialog that places a single-line text field at given screen
 * coordinates, collects typed text, and closes on a keyboard action, the back key or a touch
 * outside the field. The constructor builds and sizes the field and an empty backdrop layout. The
 * field is only added to that layout once the dialog is shown, because its position depends on
 * where the backdrop lands on screen. Every exit path calls dismiss() and then the subclass's
 * onDismissed(), where getText() returns the final text.
 */
package com.tordetix.mango.ndk;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.SingleLineTransformationMethod;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.tordetix.mango.Platform;

public abstract class InputDialog extends Dialog {

	protected EditText inputField;

	protected RelativeLayout container;

	/**
	 * Sizes are in pixels; left is a screen x that layoutInputField converts to backdrop
	 * coordinates, while top is used unchanged.
	 */
	public InputDialog(Context context, String defText, int inputType, int limit, int textColor, int backgroundColor, final int left, final int top, final int width, final int height) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		// With cancel disabled, back and outside touches cannot close the dialog by themselves;
		// the field and backdrop handlers close it and also call onDismissed.
		setCancelable(false);

		inputField = createEditText(defText, inputType, limit, textColor, backgroundColor);
		// NO_FULLSCREEN stops the keyboard from replacing the screen with its own full-screen
		// editor, so the field stays visible in place; the action key shows Done.
		inputField.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);
		inputField.setPadding(10, 2, 10, 2);

		// The 10 px reserve means, for example, that a 50 px field allows a font span of at most
		// 40 px.
		fitTextToHeight(height - 10);

		container = new RelativeLayout(context);
		container.setBackgroundColor(0);
		container.setOnTouchListener((v, ev) -> onContainerTouch(v, ev));

		addContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		setOnShowListener(di -> layoutInputField(width, height, left, top, di));
	}

	/**
	 * Lowers the text size by 1 px per pass until the font's bottom-to-top span fits in height;
	 * the size only shrinks, so a font that already fits is left as it is.
	 */
	private void fitTextToHeight(int height) {
		while (true) {
			Paint.FontMetricsInt fm = inputField.getPaint().getFontMetricsInt();
			if (fm.bottom - fm.top <= height)
				break;
			inputField.setTextSize(TypedValue.COMPLEX_UNIT_PX, inputField.getTextSize() - 1f);
		}
	}

	private EditText createEditText(String defText, int inputType, int limit, int textColor, int backgroundColor) {
		// Built on the main activity's context rather than on the dialog's.
		EditText text = new EditText(Platform.mainActivity) {

			// Each listed keyboard action closes the dialog and reports it; any other action keeps
			// the default EditText behaviour.
			@Override
			public void onEditorAction(int actionCode) {
				switch (actionCode) {
					case EditorInfo.IME_ACTION_GO: // keyboard go button
					case EditorInfo.IME_ACTION_DONE:
					case EditorInfo.IME_ACTION_NEXT: // keyboard next button
					case EditorInfo.IME_ACTION_SEARCH:
					case EditorInfo.IME_ACTION_SEND:
						dismiss();
						onDismissed();
						break;
					default:
						super.onEditorAction(actionCode);
				}
			}

			// system back button
			@Override
			public boolean onKeyPreIme(int keyCode, KeyEvent event) {
				// Back is caught before the keyboard consumes it, so one press closes the dialog
				// even while the keyboard is up; true stops further handling, while false lets
				// other keys through.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dismiss();
					onDismissed();
					return true;
				} else
					return false;
			}
		};
		text.setBackgroundColor(backgroundColor);
		text.setTextColor(textColor);
		text.setText(defText);
		text.setMovementMethod(new ArrowKeyMovementMethod());
		text.setTransformationMethod(new SingleLineTransformationMethod());
		NDKFormEngine.setInputConstraints(text, inputType);
		// Caps typed text at limit characters; the filter is installed after setText, so defText
		// itself is not trimmed by it.
		text.setFilters(new InputFilter[] { new InputFilter.LengthFilter(limit) });
		return text;
	}

	/**
	 * Receives touches that reach the transparent backdrop rather than the field, so a tap
	 * anywhere else closes the dialog; returning true consumes the touch.
	 */
	private boolean onContainerTouch(View v, MotionEvent ev) {
		dismiss();
		onDismissed();
		return true;
	}

	/**
	 * Feeds a synthetic down and up pair straight to the field at local point (width - 1, 1), near
	 * its top-right corner, as a user tap would arrive; each event is recycled right after use
	 * because obtain() takes it from a shared pool.
	 */
	private void simulateTap(final int width) {
		MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, width - 1, 1, 0);
		inputField.onTouchEvent(event);
		event.recycle();
		event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, width - 1, 1, 0);
		inputField.onTouchEvent(event);
		event.recycle();
	}

	public String getText() {
		return inputField.getText().toString();
	}

	/**
	 * Runs from the show listener, when the backdrop has a screen position; the left margin
	 * subtracts the backdrop's x, e.g. left 300 with the backdrop at x 20 gives a margin of 280.
	 */
	private void layoutInputField(final int width, final int height, final int left, final int top, DialogInterface di) {
		int containerLoc[] = new int[2];
		container.getLocationOnScreen(containerLoc);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.setMargins(left - containerLoc[0], top, 0, 0);
		container.addView(inputField, params);

		inputField.requestFocus();
		// Puts the caret after the default text.
		inputField.setSelection(inputField.getText().length());

		// The tap goes through Platform.invokeLater with a delay of 100, so it reaches the field
		// after the field has been added and focused.
		Platform.invokeLater(() -> simulateTap(width), 100);
	}

	public void showDialog() {
		show();
	}

	/**
	 * Called after the dialog is dismissed by any of the three close paths; getText() still
	 * returns the entered text here.
	 */
	public abstract void onDismissed();
}
