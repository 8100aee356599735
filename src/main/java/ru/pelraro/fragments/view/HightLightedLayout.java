/*
 * Linear layout that adds the hightlighted attribute to its drawable state while its flag is set,
 * so state-list backgrounds can select a highlighted look.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;

import com.my.mail.R;

import org.holoeverywhere.widget.LinearLayout;

public class HightLightedLayout extends LinearLayout {
    private boolean highlighted = false;
    
    public HightLightedLayout(Context context) {
        this(context, null);
    }

	public HightLightedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHighlighted(boolean mailIsPreview) {
        // Refreshing only on change avoids rebuilding the drawable state on repeated calls.
        if (highlighted != mailIsPreview) {
        	highlighted = mailIsPreview;
            refreshDrawableState();
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // The extra slot makes room for the merged highlighted state.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (highlighted) {
        	mergeDrawableStates(drawableState, new int[]{R.attr.hightlighted});
        }
        return drawableState;
    }


}
