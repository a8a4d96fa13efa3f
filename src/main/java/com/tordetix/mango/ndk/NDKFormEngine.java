/*
 * Builds native dialogs for a VM and resumes the VM through NDKMain.resumeVM once the user
 * answers. A form is assembled step by step into the shared currentForm and shown by showForm:
 * createForm comes first, then fields, string items and commands. The form's buttons record the
 * chosen label and resume with true or false, after which the VM reads getLastFormSelection and
 * getFieldText. The two input dialogs share waitingInputVM and lastInput, and stopInput closes
 * whichever is open. Dialog creation is deferred through Platform.invoke, while form building runs
 * directly on the caller's thread.
 */
package com.tordetix.mango.ndk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tordetix.mango.AppConfig;
import com.tordetix.mango.Platform;

import java.util.ArrayList;
import java.util.List;

public class NDKFormEngine {
	/**
	 * Set while openInputDialog's dialog is open; cleared by its buttons or by stopInput.
	 */
	private static AlertDialog
			currentInputDialog = null;
	private static InputDialog
			currentTransparentDialog = null;
	private static FormLayout
			currentForm = null;
	/**
	 * Handle of the VM waiting on an input dialog, with 0 meaning none. It is zeroed right after
	 * resuming, so one answer resumes the VM only once. Both dialog kinds share it, so opening one
	 * replaces the handle the other stored.
	 */
	private static long
			waitingInputVM = 0;
	/**
	 * Text from the last confirmed input; a cancelled standard input dialog leaves it unchanged.
	 */
	private static String
			lastInput = null;

	public static final int
			COMMAND_BACK = 2,
			COMMAND_CANCEL = 3,
			COMMAND_OK = 4;
	/**
	 * setInputConstraints matches these exact values. A combined value such as INPUT_NUMERIC |
	 * INPUT_PASSWORD (65538) therefore matches no case and leaves the box's input type as it was.
	 */
	public static final int
			INPUT_ANY = 0,
			INPUT_EMAILADDR = 1,
			INPUT_NUMERIC = 2,
			INPUT_PHONENUMBER = 3,
			INPUT_PASSWORD = 65536;


	public static void addCommand(String label, int type) {
		// COMMAND_BACK and COMMAND_CANCEL set the cancel label, and any other type sets the OK
		// label; a later call of the same kind overwrites it. createForm must come first.
		if ((type == COMMAND_BACK) || (type == COMMAND_CANCEL)) currentForm.cancelLabel = label;
		else currentForm.okLabel = label;
	}

	/**
	 * Adds one row made of a caption and a box: the caption goes below the last view of the
	 * previous row, and the box goes below the caption. The row is stored as [caption, box], which
	 * getFieldText and setFieldText rely on.
	 */
	public static void addTextField(String label,
			String text, int maxLength, int constraints) {
		TextView tv = new TextView(Platform.mainActivity);
		tv.setId(View.generateViewId());
		tv.setText(label);
		RelativeLayout.LayoutParams lp =
				new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		if (currentForm.fields.size() > 0) {
			View[] rowViews = currentForm.fields.get(currentForm.fields.size() - 1);
			View lastView = rowViews[rowViews.length - 1];
			lp.addRule(RelativeLayout.BELOW, lastView.getId());
		}
		lp.setMargins(20, 20, 20, 20);
		tv.setLayoutParams(lp);
		currentForm.addView(tv);
		// Black text on an opaque white background.
		EditText et = createInputBox(text, constraints, maxLength, 0xFF000000, 0xFFFFFFFF);
		et.setId(View.generateViewId());
		RelativeLayout.LayoutParams lp2 =
				new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.BELOW, tv.getId());
		lp2.setMargins(20, 20, 20, 20);
		et.setLayoutParams(lp2);
		currentForm.addView(et);
		currentForm.fields.add(new View[] {tv, et});
	}

	public static void createForm(String title) {
		currentForm = new FormLayout(Platform.mainActivity, title);
	}

	private static EditText createInputBox(String text,
			int constraints, int maxLength, int textColor, int bgColor) {
		EditText et = new EditText(Platform.mainActivity);
		et.setBackgroundColor(bgColor);
		et.setTextColor(textColor);
		et.setText(text);
		et.setMovementMethod(new ArrowKeyMovementMethod());
		et.setTransformationMethod(new SingleLineTransformationMethod());
		setInputConstraints(et, constraints);
		// The filter is set after setText, so initial text longer than maxLength is kept, and only
		// later edits are capped.
		et.setFilters(new InputFilter[] {
				new InputFilter.LengthFilter(maxLength)});
		return et;
	}

	/**
	 * The index counts all rows, string items included. A string-item row holds one view, so
	 * naming it throws ArrayIndexOutOfBoundsException.
	 */
	public static String getFieldText(int index) {
		return ((EditText)currentForm.fields.get(index)[1]).getText().toString();
	}

	/**
	 * Null until a button of the shown form is pressed; after that it holds that button's label.
	 */
	public static String getLastFormSelection() {
		return currentForm.selection;
	}

	public static String getLastInput() {
		return lastInput;
	}

	public static void insertStringItem(int index, String text) {
		TextView tv = new TextView(Platform.mainActivity);
		tv.setId(View.generateViewId());
		tv.setText(text);
		RelativeLayout.LayoutParams lp =
				new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The item goes below the last view of the row before its place; at index 0 it has no rule.
		int row = Math.min(index, currentForm.fields.size());
		if (row > 0) {
			View[] rowViews = currentForm.fields.get(row - 1);
			View lastView = rowViews[rowViews.length - 1];
			lp.addRule(RelativeLayout.BELOW, lastView.getId());
		}
		lp.setMargins(20, 20, 20, 20);
		tv.setLayoutParams(lp);
		// An index at or past the end appends; otherwise the item goes before that row's first
		// view, which is then laid out below the item, and later rows shift up by one index.
		if (index >= currentForm.fields.size()) {
			currentForm.fields.add(new View[] {tv});
			currentForm.addView(tv);
		} else {
			// For rows A, B, C and index 1, the item goes below A's last view, and B's caption is
			// re-anchored below the item, since addRule replaces B's earlier BELOW rule. The rows
			// then become A, item, B, C.
			View v = currentForm.fields.get(index)[0];
			((RelativeLayout.LayoutParams) v.getLayoutParams()).addRule(RelativeLayout.BELOW, tv.getId());
			currentForm.addView(tv, currentForm.indexOfChild(v));
			currentForm.fields.add(index, new View[] {tv});
		}
	}

	/**
	 * The label argument becomes the box's initial text. The dialog cannot be dismissed by the
	 * back key or an outside tap, so only its two buttons or stopInput close it. OK stores the
	 * text and resumes with true; cancel resumes with false.
	 */
	public static void openInputDialog(long vmHandle,
			int constraints, String label, int maxSize) {
		Platform.invoke(new Runnable() { public void run() {
			AlertDialog.Builder ad = new AlertDialog.Builder(Platform.mainActivity);
			ad.setTitle("请输入");
			ad.setCancelable(false);
			final EditText et = createInputBox(label, constraints, maxSize, 0xFF000000, 0xFFFFFFFF);
			ad.setView(et);
			ad.setPositiveButton("完成", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					lastInput = et.getText().toString();
					currentInputDialog = null;
					if (waitingInputVM != 0) {
						NDKMain.resumeVM(waitingInputVM, true);
						waitingInputVM = 0;
					}
				}
			});
			ad.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					currentInputDialog = null;
					if (waitingInputVM != 0) {
						NDKMain.resumeVM(waitingInputVM, false);
						waitingInputVM = 0;
					}
				}
			});
			// Set only when the deferred block runs, so a stopInput made before then finds no
			// dialog and resumes nothing.
			waitingInputVM = vmHandle;
			currentInputDialog = ad.show();
		}});
	}

	public static void openTransparentInputDialog(long vmHandle,
			int x, String text, int y, int textColor, int titleColor,
			int w, int h, int constraints, int maxSize) {
		Platform.invoke(() -> {
			// Colors are forced opaque: for example, 0x336699 becomes 0xFF336699.
			InputDialog dialog = new InputDialog(Platform.mainActivity,
					text, constraints, maxSize, 0xFF000000 | textColor, 0xFF000000 | titleColor,
					x, y, w, h) {
				@Override
				public void onDismissed() {
					// stopInput also calls this directly, so that path too resumes with true and
					// records the text.
					lastInput = getText();
					currentTransparentDialog = null;
					if (waitingInputVM != 0) {
						NDKMain.resumeVM(waitingInputVM, true);
						waitingInputVM = 0;
					}
				}
			};
			waitingInputVM = vmHandle;
			currentTransparentDialog = dialog;
			dialog.showDialog();
		});
	}

	public static void setFieldText(int index, String text) {
		((EditText)currentForm.fields.get(index)[1]).setText(text);
	}

	public static void setInputConstraints(EditText et, int constraints) {
		// Any other value leaves the input type unchanged.
		switch (constraints) {
			case INPUT_ANY: et.setInputType(InputType.TYPE_CLASS_TEXT); break;
			case INPUT_EMAILADDR: et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); break;
			case INPUT_NUMERIC: et.setInputType(InputType.TYPE_CLASS_NUMBER); break;
			case INPUT_PHONENUMBER: et.setInputType(InputType.TYPE_CLASS_PHONE); break;
			case INPUT_PASSWORD: et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); break;
		}
	}

	/**
	 * The text is set as plain, selectable text and is not rendered as markup. The button is
	 * measured unconstrained to get its natural height; the text fills the display height minus
	 * that, and the button sits below it. Side margins are a twentieth of the display width, 36 px
	 * on a 720 px display, and the button removes the whole container.
	 */
	public static void showDebugView(final String html) {
		Platform.invoke(() -> {
			final RelativeLayout container = new RelativeLayout(Platform.mainActivity);
			final Button btn = new Button(Platform.mainActivity);
			btn.setText("关闭");
			btn.measure(0, 0);
			int height = btn.getMeasuredHeight();
			TextView tv = new TextView(Platform.mainActivity);
			tv.setId(View.generateViewId());
			tv.setText(html);
			tv.setTextIsSelectable(true);
			tv.setBackgroundColor(0xFFFFFFFF);
			tv.setTextColor(0xFF000000);
			RelativeLayout.LayoutParams lp =
					new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							Platform.displayHeight - height);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			lp.setMargins(Platform.displayWidth / 20, 0, Platform.displayWidth / 20, 0);
			container.addView(tv, lp);
			RelativeLayout.LayoutParams lp2 =
					new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
			lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			lp2.addRule(RelativeLayout.BELOW, tv.getId());
			lp2.setMargins(Platform.displayWidth / 20, 0, Platform.displayWidth / 20, 0);
			btn.setOnClickListener((v) -> {
				AppConfig.rootLayout.removeView(container);
			});
			container.addView(btn, lp2);
			AppConfig.rootLayout.addView(container);
		});
	}

	public static void showForm(final long vmHandle) {
		Platform.invoke(new Runnable() { public void run() {
			AlertDialog.Builder ad = new AlertDialog.Builder(Platform.mainActivity);
			ad.setTitle(currentForm.title);
			ad.setCancelable(false);
			final ScrollView sv = new ScrollView(Platform.mainActivity);
			// A view can have only one parent, so the form is detached from an earlier showing's
			// scroll view before it is added again.
			if (currentForm.getParent() != null)
				((ViewGroup)currentForm.getParent()).removeView(currentForm);
			sv.addView(currentForm);
			ad.setView(sv);
			// Only commands added with addCommand get buttons. The handle to resume comes from the
			// argument, not from waitingInputVM.
			if (currentForm.okLabel != null) {
				ad.setPositiveButton(currentForm.okLabel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						currentForm.selection = currentForm.okLabel;
						NDKMain.resumeVM(vmHandle, true);
					}
				});
			}
			if (currentForm.cancelLabel != null) {
				ad.setNegativeButton(currentForm.cancelLabel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						currentForm.selection = currentForm.cancelLabel;
						NDKMain.resumeVM(vmHandle, false);
					}
				});
			}
			ad.show();
		}});
	}

	/**
	 * The standard dialog resumes the VM with false at once and is dismissed later. The
	 * transparent one goes through onDismissed, which resumes with true and keeps its text.
	 */
	public static void stopInput() {
		if (currentInputDialog != null) {
			if (waitingInputVM != 0) {
				NDKMain.resumeVM(waitingInputVM, false);
				waitingInputVM = 0;
			}
			// The dialog is taken now: by the time the dismiss runs, a button may have cleared the
			// field or a new input dialog may stand there.
			AlertDialog dialog = currentInputDialog;
			Platform.invoke(()->{
				dialog.dismiss();
				if (currentInputDialog == dialog) currentInputDialog = null;
			});
		}
		// Copied first because onDismissed clears currentTransparentDialog before the deferred
		// dismiss runs.
		InputDialog transparentDialog = currentTransparentDialog;
		if (transparentDialog != null) {
			transparentDialog.onDismissed();
			Platform.invoke(()->{
				transparentDialog.dismiss();
			});
		}
	}

	/**
	 * The form's container, which also carries its title, rows, command labels and the chosen
	 * label; each fields entry is one row of views, in top-to-bottom order.
	 */
	private static class FormLayout extends RelativeLayout {
		public String					title;
		public List<View[]>				fields;
		public String					okLabel;
		public String					cancelLabel;
		public String					selection;
		public FormLayout(Context context, String title) {
			super(context);
			this.fields = new ArrayList<View[]>();
			this.title = title;
		}
	}
}
