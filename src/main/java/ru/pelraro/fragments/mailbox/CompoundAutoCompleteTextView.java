/*
 * Auto-complete text field that on API 16 and above starts with an invisible placeholder character
 * and turns single-character deletions from the soft keyboard into DEL key events. Each
 * constructor inserts the placeholder. The input connection then delivers a backspace as a key
 * press, even when the only text before the cursor is the placeholder.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AutoCompleteTextView;

public class CompoundAutoCompleteTextView extends AutoCompleteTextView {
    /**
     * Invisible character used as placeholder text so the field is never empty.
     */
    public static final char ZERO_WIDTH_SPACE = '\u200B';

    /**
     * The cursor is placed after the placeholder (index 1), so a backspace at the visible start
     * still has a character before it to delete. Below API 16 the text is left untouched.
     */
    private void setupPlaceholder() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setText(String.valueOf(ZERO_WIDTH_SPACE));
            setSelection(1);
        }
    }

    public CompoundAutoCompleteTextView(Context context) {
        super(context);
        setupPlaceholder();
    }

    public CompoundAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupPlaceholder();
    }

    public CompoundAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupPlaceholder();
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // On API 16+ a single-character delete is sent as DEL key events
        return Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.JELLY_BEAN ? new BaseInputConnection(this, false) {
            // Only a delete of exactly one character before the cursor and none after becomes a
            // DEL key press. Any other range goes to the default deletion.
            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                if(beforeLength == 1 && afterLength == 0) {
                    sendKeyPress(KeyEvent.KEYCODE_DEL);
                    return true;
                } else {
                    return super.deleteSurroundingText(beforeLength, afterLength);
                }
            }

            // Sends a down and then an up event that share the same down time, with the up event
            // timestamped at send time. The flags mark both events as coming from the soft
            // keyboard in touch mode.
            private void sendKeyPress(int keyCode) {
                long eventTime = SystemClock.uptimeMillis();
                super.sendKeyEvent(new KeyEvent(eventTime, eventTime,
                        KeyEvent.ACTION_DOWN, keyCode, 0, 0,
                        KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                        KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
                super.sendKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), eventTime,
                        KeyEvent.ACTION_UP, keyCode, 0, 0,
                        KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                        KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
            }
        } : super.onCreateInputConnection(outAttrs);
    }
}
