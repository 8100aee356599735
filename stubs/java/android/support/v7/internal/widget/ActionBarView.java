// Stand-in for appcompat's android.support.v7.internal.widget.ActionBarView: a bar view with an up mark and a title, shown as its display options say.
package android.support.v7.internal.widget;

import android.content.Context;
import android.support.v7.app.ActionBar;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActionBarView extends LinearLayout {
    private final TextView mUp;
    private final TextView mTitle;

    public ActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        mUp = new TextView(context);
        mUp.setText("<");
        mUp.setTextSize(20);
        mUp.setPadding(0, 0, pad, 0);
        mUp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                performClick();
            }
        });
        mTitle = new TextView(context);
        mTitle.setTextSize(20);
        addView(mUp);
        addView(mTitle);
        setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
    }

    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    public void setDisplayOptions(int options) {
        mUp.setVisibility((options & ActionBar.DISPLAY_HOME_AS_UP) != 0 ? VISIBLE : GONE);
        mTitle.setVisibility((options & ActionBar.DISPLAY_SHOW_TITLE) != 0 ? VISIBLE : GONE);
    }
}
