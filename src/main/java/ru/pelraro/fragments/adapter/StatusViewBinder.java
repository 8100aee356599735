/*
 * Sets up a status row to show one of three states: loading progress, saved-letter loading, or a
 * no-connection notice with a repeat button. The state is chosen from network availability,
 * whether the list is empty and whether a backup load is running. It changes visibility, text and
 * layout rules on children that already exist, looked up by id, and returns the same view.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.ConnectivityUtils;

public class StatusViewBinder {

    /**
     * Online: loading message with progress.
     * Offline and !emptyList: no connection message with the repeat button.
     * Offline, emptyList and !isBackupLoading: saved letters loading message with progress.
     */
    public static View bindStatus(View view, Context context, boolean emptyList, View.OnClickListener buttonClickListener, boolean isBackupLoading) {
        final ViewGroup textAndSubtextLayout = (ViewGroup) view.findViewById(R.id.pullToRefreshTextAndSubtextLayout);
        final ImageView image = (ImageView) view.findViewById(R.id.pull_to_refresh_image);
        final ProgressBar progress = (ProgressBar) view.findViewById(R.id.pull_to_refresh_progress);
        final TextView centerTitle = (TextView) view.findViewById(R.id.center_title);
        // Clearing the title first leaves it blank in the offline, empty-list, backup-loading
        // case, where no branch below changes anything.
        centerTitle.setText(null);
        Button repeatButton = (Button) view.findViewById(R.id.repeat);
        repeatButton.setOnClickListener(buttonClickListener);
        // Any font scale above 1 shrinks the button and title to 10sp.
        if (isLargeFont(context)) {
            repeatButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            centerTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        }

        if (!ConnectivityUtils.isNetworkAvailable(context)) {
            if (!emptyList) {
                textAndSubtextLayout.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                image.setImageResource(R.drawable.mail_app_no_connection);
                image.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) centerTitle.getLayoutParams();
                // Here the title sits to the right of the image, and in the loading cases to the
                // right of the progress bar; addRule replaces only the RIGHT_OF rule on the shared
                // params.
                params.addRule(RelativeLayout.RIGHT_OF, R.id.pull_to_refresh_image);
                centerTitle.setLayoutParams(params);
                centerTitle.setText(R.string.no_connection);
                centerTitle.setVisibility(View.VISIBLE);
                // Only this branch sets the repeat button's visibility; the other branches leave
                // it as it was.
                repeatButton.setVisibility(View.VISIBLE);
            } else {
                // Offline with an empty list and no backup load running: shows the saved-letters
                // message beside the progress bar.
                if (!isBackupLoading) {
                    textAndSubtextLayout.setVisibility(View.GONE);
                    image.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) centerTitle.getLayoutParams();
                    params.addRule(RelativeLayout.RIGHT_OF, R.id.pull_to_refresh_progress);
                    centerTitle.setLayoutParams(params);
                    centerTitle.setText(R.string.mapp_loading_saved_letters);
                    centerTitle.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.VISIBLE);
                }
            }
        } else {
            textAndSubtextLayout.setVisibility(View.GONE);
            image.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) centerTitle.getLayoutParams();
            params.addRule(RelativeLayout.RIGHT_OF, R.id.pull_to_refresh_progress);
            centerTitle.setLayoutParams(params);
            centerTitle.setText(R.string.mapp_loading);
            centerTitle.setVisibility(View.VISIBLE);
            progress.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Compares against the default scale of 1, so any enlarged system font counts as large.
     */
    private static boolean isLargeFont(Context context) {
        return context.getResources().getConfiguration().fontScale > 1;
    }
}
