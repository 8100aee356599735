/*
 * Adds a password toggle and an error look to the login edit field. Error state switches the text
 * color and adds a custom drawable state, and any edit clears it again. setErrorState is the only
 * place the flag changes, so color and drawable state stay in step.
 */
package ru.pelraro.ctrl;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;

import com.my.mail.R;

import org.holoeverywhere.widget.EditText;

/**
 * Edit field of the login forms. It can hide its text as a password and show an error state,
 * which lasts until the text is edited.
 */
public class MailAppEditor extends EditText {
    private static final int[] ERROR_STATE_SET = {R.attr.state_error};

    private final ColorStateList normalColors;
    private boolean errorState;

    public MailAppEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Captured before any error color is set, so clearing the error restores the field's own
        // colors.
        normalColors = getTextColors();
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every change, including text set in code; it costs little when there is
                // no error because setErrorState returns early.
                setErrorState(false);
            }
        });
    }

    public void setPasswordMode(boolean password) {
        // Changing the input type can move the cursor, so the old position is put back, clamped to
        // the text length; -1 with no selection becomes 0.
        int selection = getSelectionStart();
        setInputType(InputType.TYPE_CLASS_TEXT
                | (password ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_NORMAL));
        setTransformationMethod(password ? PasswordTransformationMethod.getInstance() : null);
        setSelection(Math.max(0, Math.min(selection, length())));
    }

    public void setErrorState(boolean error) {
        if (errorState != error) {
            errorState = error;
            if (error) {
                setTextColor(getResources().getColor(R.color.error_color));
            } else {
                setTextColor(normalColors);
            }
            refreshDrawableState();
        }
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so that mergeDrawableStates has room for the error state.
        final int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (errorState) {
            mergeDrawableStates(state, ERROR_STATE_SET);
        }
        return state;
    }
}
