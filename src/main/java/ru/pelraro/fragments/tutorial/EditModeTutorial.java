/*
 * Shows a full-screen, centred column with the edit-mode tutorial text and a close button, padded
 * on every side, built in code rather than from a layout. The button ends the activity.
 */
package ru.pelraro.fragments.tutorial;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.ui.AnalyticActivity;

/**
 * Explains the edit mode of the message list (selecting messages and acting on all of them) and
 * closes when the user has read it.
 */
public class EditModeTutorial extends AnalyticActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 24 dp turned into pixels with the screen density; at density 2 this gives 48 px on each
        // side.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(pad, pad, pad, pad);
        TextView text = new TextView(this);
        text.setText(R.string.edit_mode_tutorial_text);
        text.setTextSize(18);
        layout.addView(text);
        Button close = new Button(this);
        close.setText(R.string.edit_mode_tutorial_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the activity is all the button does; no result is set.
                finish();
            }
        });
        layout.addView(close);
        setContentView(layout);
    }
}
