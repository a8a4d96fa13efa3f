/*
 * Provides a single-line text field for native code. It is added on top of the root layout, opens
 * the keyboard by itself, and reports the outcome to native code through the source handle.
 * startInput creates the field on the thread Platform.invoke targets. The IME done-style actions
 * remove the field and send its text, Back removes it and reports a cancel, and stopInput removes
 * it without telling native code.
 */
package com.tordetix.mango.ndk;

import android.content.Context;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.tordetix.mango.AppConfig;
import com.tordetix.mango.Platform;

public class TextInputEngine extends EditText {

    /**
     * This is the opaque handle passed back to native code with the accepted text or the cancel.
     */
    protected long source;

    public static native void onInputCanceled(long source);
    public static native void onInputAccepted(long source, String text);

    protected static TextInputEngine currentInput;

    public TextInputEngine(Context context, final long source, int maxLength, String initText) {
        super(context);
        this.source=source;
        setBackgroundColor(0xffffffff);
        setTextColor(0xff000000);
        setText(initText);
        setMovementMethod(new ArrowKeyMovementMethod());
        setTransformationMethod(new SingleLineTransformationMethod());
        setInputType(InputType.TYPE_CLASS_TEXT);
        // Limits the field to maxLength characters.
        setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(maxLength)
        });
        // The two flags use separate bits, so adding them is the same as OR-ing them. The keyboard
        // stays out of full-screen mode and shows a Done action.
        setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN + EditorInfo.IME_ACTION_DONE);
        AppConfig.rootLayout.addView(this);

        // Simulate a tap shortly after attaching so the field gets focus and the keyboard opens
        new Thread(){
            @Override
            public void run() {
                try{
                    // The wait runs on a separate thread, and the taps are then posted through
                    // Platform.invoke.
                    Thread.sleep(50);
                }catch(Exception ex){}
                Platform.invoke(new Runnable() {
                    @Override
                    public void run() {
                        // The synthetic down and up events land at (1,1) in view coordinates, and
                        // each event is recycled after it is handled.
                        MotionEvent evt=MotionEvent.obtain(SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis(),
                                MotionEvent.ACTION_DOWN, 1, 1, 0);
                        onTouchEvent(evt);
                        evt.recycle();
                        evt=MotionEvent.obtain(SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis(),
                                MotionEvent.ACTION_UP, 1, 1, 0);
                        onTouchEvent(evt);
                        evt.recycle();
                    }
                });
            }
        }.start();
    }

    @Override
    public void onEditorAction(int actionCode) {
        switch (actionCode) {
        case EditorInfo.IME_ACTION_SEARCH:
        case EditorInfo.IME_ACTION_GO:
        case EditorInfo.IME_ACTION_NEXT:
        case EditorInfo.IME_ACTION_SEND:
        case EditorInfo.IME_ACTION_DONE:
            // Any of these five actions counts as accepting the input: the field is removed and
            // its text is sent.
            AppConfig.rootLayout.removeView(this);
            onInputAccepted(source, getText().toString());
            break;
        default:
            super.onEditorAction(actionCode);
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                AppConfig.rootLayout.removeView(this);
                onInputCanceled(source);
                break;
        }
        // Returning false lets Back reach the keyboard as usual, even after the field has been
        // removed and the cancel reported.
        return false;
    }

    public static void startInput(final long source, final int maxLength, final String initText) {
        Platform.invoke(new Runnable() {
            @Override
            public void run() {
                // This only replaces the static reference, so stopInput removes just the field
                // created most recently.
                currentInput=new TextInputEngine(Platform.mainActivity, source, maxLength, initText);
            }
        });
    }

    public static void stopInput() {
        Platform.invoke(new Runnable() {
            @Override
            public void run() {
                if(currentInput!=null) {
                    // Removing the field here does not call onInputCanceled or onInputAccepted.
                    AppConfig.rootLayout.removeView(currentInput);
                    currentInput=null;
                }
            }
        });
    }
}
