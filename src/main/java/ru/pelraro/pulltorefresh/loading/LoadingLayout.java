/*
 * Draws the header of a pull-to-refresh list: an arrow image, a main label, an optional subtext
 * line and a progress spinner. reset, pullToRefresh, releaseToRefresh and refreshing switch it
 * between the pull, release and refreshing looks. Each of these state methods first asks
 * ConnectivityUtils whether a network is available; when none is, it shows the no-connection label
 * and icon in place of the normal look. The constructor inflates the layout, builds two rotation
 * animations, loads labels and the arrow for the mode, applies colors and background from the
 * given TypedArray, and ends in the reset state. Labels pass through Html.fromHtml, so they may
 * carry markup, while the no-connection label is set as plain text.
 */
package ru.pelraro.pulltorefresh.loading;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.ConnectivityUtils;
import ru.pelraro.Log;
import ru.pelraro.pulltorefresh.PullToRefreshBase;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "LoadingLayout")
public class LoadingLayout extends FrameLayout {

    private static final Log LOG = Log.getLog(LoadingLayout.class);

    /**
     * Duration in milliseconds shared by both arrow flips.
     */
    static final int ANIMATION_DURATION = 150;

    private final TextView textView;
    private final ImageView imageView;
    private final ProgressBar progressBar;

    /**
     * Both flips turn the arrow half a turn about its centre. fillAfter keeps the end angle after
     * the animation stops, so the arrow stays turned until another flip or clearAnimation replaces
     * it.
     */
    private final Animation flipDownAnimation;
    private final Animation flipUpAnimation;

    private ViewGroup textAndSubtextLayout;
    /**
     * The three state labels. The setters below only store new text, which appears at the next
     * call to the matching state method.
     */
    private String pullLabel;
    private String refreshingLabel;
    private String releaseLabel;

    private final TextView subTextView;

	/**
	 * Loaded once in the constructor and shown whenever a state method finds no network.
	 */
	private String noConnectionLabel;

    public LoadingLayout(Context context, PullToRefreshBase.Mode mode, TypedArray attrs) {
        super(context);
        ViewGroup inflatedHeader = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this);
        textAndSubtextLayout = (ViewGroup)inflatedHeader.findViewById(R.id.pullToRefreshTextAndSubtextLayout);
        textView = (TextView)inflatedHeader.findViewById(R.id.pull_to_refresh_text);
        subTextView = (TextView)inflatedHeader.findViewById(R.id.pull_to_refresh_sub_text);
        // With an enlarged system font scale, both text lines are fixed at 12 sp instead of the
        // size from the layout.
        if (context.getResources().getConfiguration().fontScale > 1) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
            subTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
        }
        imageView = (ImageView)inflatedHeader.findViewById(R.id.pull_to_refresh_image);
        progressBar = (ProgressBar)inflatedHeader.findViewById(R.id.pull_to_refresh_progress);

        final Interpolator interpolator = new LinearInterpolator();
        flipDownAnimation = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        flipDownAnimation.setInterpolator(interpolator);
        flipDownAnimation.setDuration(ANIMATION_DURATION);
        flipDownAnimation.setFillAfter(true);

        flipUpAnimation = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        flipUpAnimation.setInterpolator(interpolator);
        flipUpAnimation.setDuration(ANIMATION_DURATION);
        flipUpAnimation.setFillAfter(true);

        this.noConnectionLabel = context.getString(R.string.mapp_no_server_connection);

        // Set Loading Layout based on Mode
        switch(mode) {

            // Only the up-pull mode gets the up arrow; every other mode gets the down arrow. Both
            // branches load the same three label strings.
            case PULL_UP_TO_REFRESH:
                imageView.setImageResource(R.drawable.pulltorefresh_up_arrow);
                pullLabel = context.getString(R.string.pull_to_refresh_from_bottom_pull_label);
                refreshingLabel = context.getString(R.string.pull_to_refresh_from_bottom_refreshing_label);
                releaseLabel = context.getString(R.string.pull_to_refresh_from_bottom_release_label);

                break;

            default:
                imageView.setImageResource(R.drawable.pulltorefresh_down_arrow);
                pullLabel = context.getString(R.string.pull_to_refresh_from_bottom_pull_label);
                refreshingLabel = context.getString(R.string.pull_to_refresh_from_bottom_refreshing_label);
                releaseLabel = context.getString(R.string.pull_to_refresh_from_bottom_release_label);

                break;


        }

        // Attribute index 2 colors both text lines through setTextColors. Index 3 is read
        // afterwards and overrides only the subtext, so when both are present the subtext takes
        // the index 3 color. A present but unresolvable color list falls back to black.
        if (attrs.hasValue(2)) {
	        ColorStateList colorsList = attrs.getColorStateList(2);
	        setTextColors(colorsList == null ? ColorStateList.valueOf(Color.BLACK) : colorsList);
        }
	    if (attrs.hasValue(3)) {
		    ColorStateList colorsList = attrs.getColorStateList(3);
		    setSubTextColors(colorsList == null ? ColorStateList.valueOf(Color.BLACK) : colorsList);
	    }

        // Index 1 replaces the background only when it resolves to a drawable; otherwise the
        // layout's own background stays.
        if (attrs.hasValue(1)) {
            Drawable background = attrs.getDrawable(1);
            if (null != background) {
                setBackgroundDrawable(background);
            }
        }

        // Runs after the labels are loaded, since reset reads pullLabel.
        reset();
	}

	/**
	 * Returns the header to its idle look: the pull label, or the no-connection text when offline,
	 * with the arrow visible and the spinner gone. The subtext shows again if it still holds text,
	 * because refreshing and setSubText hide an empty subtext without clearing the old text.
	 */
	public void reset() {
		final boolean isNetworkAvailable = ConnectivityUtils.isNetworkAvailable(getContext());

		if (isNetworkAvailable){
			textView.setText(Html.fromHtml(pullLabel));
		} else {
			textView.setText(noConnectionLabel);
		}
        imageView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
		if (TextUtils.isEmpty(subTextView.getText())) {
			subTextView.setVisibility(View.GONE);
		} else {
			subTextView.setVisibility(View.VISIBLE);
		}
    }

    /**
     * Online, shows the release label with the down arrow and runs the downward flip.
     * clearAnimation first makes the flip start fresh from 0 degrees even if an earlier flip left
     * the arrow turned. Offline, swaps in the no-connection icon and starts no animation.
     */
    public void releaseToRefresh() {
		final boolean isNetworkAvailable = ConnectivityUtils.isNetworkAvailable(getContext());
		if (isNetworkAvailable) {
			textView.setText(Html.fromHtml(releaseLabel));
			imageView.setImageResource(R.drawable.pulltorefresh_down_arrow);
			imageView.clearAnimation();
			imageView.startAnimation(flipDownAnimation);
		} else {
			textView.setText(noConnectionLabel);
			imageView.setImageResource(R.drawable.mail_app_no_connection);
		}
    }

    public void setPullLabel(String pullLabel) {
        this.pullLabel = pullLabel;
    }

    /**
     * Online, hides the arrow with INVISIBLE, which keeps its space in the layout, shows the
     * spinner, and shows subText only when it is non-empty. Offline, anchors the text block to the
     * right of the image and hides the spinner. The cast requires the text block's parent to be a
     * RelativeLayout, and the added rule stays in its layout params through later state changes.
     */
    public void refreshing(CharSequence subText) {
	    final boolean isNetworkAvailable = ConnectivityUtils.isNetworkAvailable(getContext());
        if (isNetworkAvailable) {
            textView.setText(Html.fromHtml(refreshingLabel));

            imageView.clearAnimation();
            imageView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(subText)) {
                subTextView.setVisibility(View.GONE);
            } else {
                subTextView.setVisibility(View.VISIBLE);
                subTextView.setText(subText);
            }
        } else {
            RelativeLayout.LayoutParams param = ((RelativeLayout.LayoutParams)textAndSubtextLayout.getLayoutParams());
            param.addRule(RelativeLayout.RIGHT_OF, R.id.pull_to_refresh_image);
            textAndSubtextLayout.setLayoutParams(param);
            imageView.setImageResource(R.drawable.mail_app_no_connection);
            progressBar.setVisibility(View.GONE);
            textView.setText(noConnectionLabel);
        }
    }

    public void setRefreshingLabel(String refreshingLabel) {
        this.refreshingLabel = refreshingLabel;
    }

    public void setReleaseLabel(String releaseLabel) {
        this.releaseLabel = releaseLabel;
    }

    /**
     * Counterpart of releaseToRefresh: online, the up arrow turns from -180 back to 0 degrees
     * under the pull label.
     */
    public void pullToRefresh() {
	    final boolean isNetworkAvailable = ConnectivityUtils.isNetworkAvailable(getContext());
	    if (isNetworkAvailable) {
            imageView.setImageResource(R.drawable.pulltorefresh_up_arrow);
            textView.setText(Html.fromHtml(pullLabel));
            imageView.clearAnimation();
            imageView.startAnimation(flipUpAnimation);
        } else {
            textView.setText(noConnectionLabel);
            imageView.setImageResource(R.drawable.mail_app_no_connection);
        }
    }

    /**
     * Colors both lines; call setSubTextColors afterwards to give the subtext its own color.
     */
    public void setTextColors(ColorStateList colors) {
        textView.setTextColor(colors);
        subTextView.setTextColor(colors);
    }

	public void setSubTextColors(ColorStateList colors) {
		subTextView.setTextColor(colors);
	}

    /**
     * Wraps one color in a single-state list, so it applies in every view state.
     */
    public void setTextColor(int color) {
        setTextColors(ColorStateList.valueOf(color));
    }

    public void setSubTextColor(int color) {
	    setSubTextColors(ColorStateList.valueOf(color));
    }

    /**
     * An empty or null text only hides the line and leaves its previous text in place, which reset
     * will show again.
     */
    public void setSubText(CharSequence text) {
		if (TextUtils.isEmpty(text)) {
			subTextView.setVisibility(GONE);
		} else {
			subTextView.setText(text);
			subTextView.setVisibility(VISIBLE);
		}
    }
}
