/*
 * Finds the envelope front in the given root and either animates it out of sight or hides it at
 * once. Both playAnimation and skipAnimation leave the view GONE. Timing uses the platform's long
 * animation time.
 */
package ru.pelraro.ctrl;

import android.app.Activity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.my.mail.R;

/**
 * Opening of the login screen: the envelope front over the form slides down and away, uncovering
 * the form; skipping it removes the front at once.
 */
public class EnvelopeAnimator {
    private final View envelopeFront;
    private final long duration;

    public EnvelopeAnimator(Activity activity, View root) {
        envelopeFront = root.findViewById(R.id.envelope_front);
        duration = activity.getResources().getInteger(android.R.integer.config_longAnimTime);
    }

    public void playAnimation() {
        // Moves the view from its place down by the full height of its parent, so it ends below
        // the parent's bottom edge.
        Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_PARENT, 1f);
        slide.setDuration(duration);
        // With the start offset equal to the duration, the front stays still for one duration and
        // then moves for one more.
        slide.setStartOffset(duration);
        slide.setInterpolator(new AccelerateInterpolator());
        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A view animation does not move the view itself, so without hiding it here the
                // front would jump back over the form when the slide ends.
                envelopeFront.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        envelopeFront.startAnimation(slide);
    }

    public void skipAnimation() {
        // Stops a slide in progress first, so the view is not left mid-animation when it is
        // hidden.
        envelopeFront.clearAnimation();
        envelopeFront.setVisibility(View.GONE);
    }
}
