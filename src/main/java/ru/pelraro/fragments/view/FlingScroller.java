package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.Log;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

/**
 * FlingScroller is a class for calculating scroll position {@link android.widget.Scroller}.
 * It works in a similar way to {@link android.widget.Scroller}, but unlike the regular Scroller,
 * listeners can modify scrolling after passing the initial parameters of
 * the movement. The class allows you to change the friction of scrolling
 * on the fly, thereby regulating the speed of the movement of objects. You
 * can also change the final point scrolling on the fly.
 * <p/>
 * FlingScroller objects calculate the position of an object at a given point in time,
 * given the speed and direction of movement, and changes in the
 * initial conditions
 *
 */
public class FlingScroller {

  /**
   * Default duration to complete a scroll (move).
   */
  private static final int DEFAULT_DURATION = 250;

  /*
  Movement modes can be one of two: scroll (the position is interpolated between two points over a fixed duration)
  or fling, where the position is calculated from an initial velocity that decelerates over time.
   */
  private static final int MODE_SCROLL = 0;
  /**
   * Scroll interpolates between two points; fling decelerates from a start velocity.
   */
  private static final int MODE_FLING = 1;

  private float xDirection = 0;
  /**
   * Unit direction of a fling; x and y are both 1 for a zero velocity.
   */
  private float yDirection = 1;

  private int timePassed = 0;

  private boolean finished = true;

  private int mode;

  /**
   * Pixels per second squared; a fling stops after speed/deceleration seconds.
   */
  private float deceleration;
  private final float scrollFriction;

  private int currY; //current Y-offset
  private int currX; //current X-offset

  private int startX;
  private int startY;

  private int finalY;
  private int finalX;

  private int minX; //min X-offset
  private int maxX; //max X-offset
  private int minY; //min Y-offset
  private int maxY; //max Y-offset
  private int duration;
  private long startTime; //timestamp when the scroll or fling was started

  /**
   * Precomputed 1/duration so elapsed time becomes progress 0..1.
   */
  private float durationReciprocal;
  private float deltaX;
  private float deltaY;
  /**
   * In fling mode this holds the start speed in pixels per second, not a distance.
   */
  private float distance;

  /**
   * The interpolator used in scroll mode; the viscous fluid curve is used when it is null.
   */
  private final Interpolator interpolator;

  public FlingScroller(Context context) {
    this(context, null);
  }

  public FlingScroller(Context context, Interpolator interpolator) {
    // default deceleration derived from the screen density and the system scroll friction
    this.scrollFriction = context.getResources().getDisplayMetrics().density * 160.0f * 386.0878f * ViewConfiguration.getScrollFriction() * 10.0f;
    this.interpolator = interpolator;
  }

  /**
   * @return true when current scrolling is finished
   */
  public final boolean isFinished() {
    return finished;
  }

  public final void setFinished(final boolean finished) {
    this.finished = finished;
  }

  /**
   * @return The duration of the current scroll in milliseconds.
   */
  public final int getDuration() {
    return duration;
  }

  /**
   * @return The current offset of the X-axis
   */
  public final int getCurrX() {
    return currX;
  }

  /**
   * @return The current offset of the Y-axis
   */
  public final int getCurrY() {
    return currY;
  }

  public float getCurrVelocity() {
    // Timestamps are milliseconds, so deceleration*ms/1000 matches the v - a*t used
    // elsewhere.
    return distance - deceleration * getTimePassed() / 1000.0f;
  }

  /**
   * @return The X offset the scroll was started at.
   */
  public final int getStartX() {
    return startX;
  }

  /**
   * @return The Y offset the scroll was started at.
   */
  public final int getStartY() {
    return startY;
  }

  /**
   * @return The X offset where the scroll will end.
   */
  public final int getFinalX() {
    return finalX;
  }

  public final int getFinalY() {
    return finalY;
  }

  /**
   * Call this when you want to know the new location. Returns false if the
   * scroll had already finished before this call, true otherwise.
   */
  public boolean computeScrollOffset() {
    if (finished) {
      return false;
    }

    // Elapsed milliseconds since start; true is returned even on the call that finishes.
    int systemClock = (int) (AnimationUtils.currentAnimationTimeMillis() - startTime);
    timePassed = systemClock;

    if (systemClock < duration) {
      switch (mode) {
        case MODE_SCROLL:
          final float sc = systemClock * durationReciprocal;

          float coeff;
          if (interpolator == null) {
            coeff = viscousFluid(sc);
          } else {
            coeff = interpolator.getInterpolation(sc);
          }

          currX = startX + Math.round(coeff * deltaX);
          currY = startY + Math.round(coeff * deltaY);
          break;

        case MODE_FLING:
          float timePassed = systemClock / 1000.0f;
          // Distance along the direction: s = v*t - a*t^2/2, t in seconds.
          float distance = (this.distance * timePassed - (deceleration * timePassed * timePassed / 2.0f));
          Log.w("scroller", distance + " " + (duration - systemClock));
          currX = startX + Math.round(distance * xDirection);
          // Clamped to the min/max box on each axis.
          currX = Math.min(currX, maxX);
          currX = Math.max(currX, minX);

          currY = startY + Math.round(distance * yDirection);
          currY = Math.min(currY, maxY);
          currY = Math.max(currY, minY);

          // Ends early once both axes sit on their clamped targets.
          if (currX == finalX && currY == finalY) {
            finished = true;
          }

          break;
      }
    } else {
      currX = finalX;
      currY = finalY;
      finished = true;
    }

    return true;
  }

  /**
   * Start scrolling by providing a starting point and the distance to travel.
   *
   * @param startX Starting horizontal scroll offset in pixels. Positive numbers will scroll the content to the left
   * @param startY Starting vertical scroll offset in pixels. Positive numbers will scroll the content up.
   * @param dx     Distance to scroll in pixels on Horizontal Oxis. Positive numbers will scroll the content to the left.
   * @param dy     Distance to scroll in pixels Vertical Axis. Positive numbers will scroll the content up.
   */
  public void startScroll(int startX, int startY, int dx, int dy) {
    startScrollWithDuration(startX, startY, dx, dy, DEFAULT_DURATION);
  }

  /**
   * Start scrolling by providing a starting point and the distance to travel.
   *
   * @param startX     Starting horizontal scroll offset in pixels. Positive numbers will scroll the content to the left
   * @param startY     Starting vertical scroll offset in pixels. Positive numbers will scroll the content up.
   * @param dx         Distance to scroll in pixels on Horizontal Oxis. Positive numbers will scroll the content to the left.
   * @param dy         Distance to scroll in pixels Vertical Axis. Positive numbers will scroll the content up.
   * @param millisTime Duration of the scroll in miliseconds
   */
  public void startScrollWithDuration(int startX, int startY, int dx, int dy, int millisTime) {
    mode = MODE_SCROLL;
    finished = false;
    duration = millisTime;
    startTime = AnimationUtils.currentAnimationTimeMillis();

    timePassed = 0;

    this.startX = startX;
    this.startY = startY;
    finalX = startX + dx;
    finalY = startY + dy;

    deltaX = dx;
    deltaY = dy;

    // A zero duration makes this infinity.
    durationReciprocal = 1.0f / duration;
  }

  public void fling(int startX, int startY, int velocityX, int velocityY,
                    int minX, int maxX, int minY, int maxY, float deceleration) {
    this.deceleration = deceleration;
    mode = MODE_FLING;
    finished = false;

    float distanceHypot = (float) Math.hypot(velocityX, velocityY);

    this.distance = distanceHypot;
    // Stop time: with speed 1000 and deceleration 2000 the fling lasts 500 ms.
    duration = (int) (1000.0f * distanceHypot / this.deceleration);
    startTime = AnimationUtils.currentAnimationTimeMillis();

    timePassed = 0;

    this.startX = startX;
    this.startY = startY;

    xDirection = distanceHypot == 0 ? 1 : velocityX / distanceHypot;
    yDirection = distanceHypot == 0 ? 1 : velocityY / distanceHypot;

    // Stopping distance v^2/(2a): 1000^2/4000 gives 250 pixels.
    final int totalDistance = (int) ((distanceHypot * distanceHypot) / (2.0f * this.deceleration));

    this.minX = minX;
    this.maxX = maxX;
    this.minY = minY;
    this.maxY = maxY;

    finalX = Math.round(totalDistance * xDirection) + startX;
    finalX = Math.min(finalX, this.maxX);
    finalX = Math.max(finalX, this.minX);

    finalY = Math.round(totalDistance * yDirection) + startY;
    finalY = Math.min(finalY, this.maxY);
    finalY = Math.max(finalY, this.minY);
  }

  public void scaleFling(float scaleFactor) {
    // Reduces the stored speed by the speed lost so far, giving the current speed.
    distance -= deceleration * timePassed / 1000.0f;

    float prevDistance = distance;

    // scaleFactor above 1 stops the fling sooner, below 1 lets it glide.
    deceleration *= scaleFactor;

    duration = (int) (distance * 1000.0f / deceleration);

    startX = currX;
    startY = currY;

    // Stopping distance from the current speed under the new deceleration.
    final int totalDistance = (int) ((prevDistance * prevDistance) / (2.0f * deceleration));

    finalX = startX + Math.round(totalDistance * xDirection);
    finalX = Math.min(finalX, maxX);
    finalX = Math.max(finalX, minX);

    finalY = startY + Math.round(totalDistance * yDirection);
    finalY = Math.min(finalY, maxY);
    finalY = Math.max(finalY, minY);

    // Rebase so elapsed time counts from now, matching the new start point.
    startTime += timePassed;
  }

  public void flingWithDefaultDeceleration(int startX, int startY, int velocityX, int velocityY,
                                           int minX, int maxX, int minY, int maxY) {
    fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, scrollFriction);
  }

  // Utility to apply viscous fluid force to the given viscousFluidOffset.
  static private float viscousScale = 8.0f;
  static private float viscousNormalization = 1.0f;
  static {
    // Scales viscousFluid so that an input of 1.0 maps exactly to 1.0.
    viscousNormalization = 1.0f / viscousFluid(1.0f);
  }
  /**
   * Utility to apply viscous fluid force to a scrolling motion.
   *
   * @param x The progress of the scroll.
   * @return the interpolated progress, normalized so that an input of 1.0 gives 1.0.
   */
  static float viscousFluid(final float x) {
    float cutOff = x * viscousScale;

    // Below the cutoff the curve accelerates; above it it decays exponentially toward 1.
    if (cutOff < 1.0f) {
      cutOff -= (1.0f - (float) Math.exp(-cutOff));
    } else {
      float aStart = 1.0f / ((float) Math.E);
      cutOff = aStart + (1.0f - (float) Math.exp(1.0f - cutOff)) * (1.0f - aStart);
    }

    return cutOff * viscousNormalization;
  }

  public void abortAnimation() {
    this.currX = finalX;
    this.currY = finalY;
    finished = true;
  }

  /**
   * get size of scroll friction
   *
   * @return the scrollFriction
   */
  public float getScrollFriction() {
    return scrollFriction;
  }

  public void extendDuration(int time) {
    // Extends relative to now, not to the start.
    this.duration = getTimePassed() + time;
    this.durationReciprocal = 1.0f / this.duration;
    this.finished = false;
  }

  public int getTimePassed() {
    return (int) (AnimationUtils.currentAnimationTimeMillis()
        - startTime);
  }

  public void setFinalX(int finalX) {
    this.finalX = finalX;
    // Updating the delta makes scroll mode aim at the new target on the next frame.
    this.deltaX = this.finalX - this.startX;
    this.finished = false;
  }

  public void setFinalY(int finalY) {
    this.finalY = finalY;
    this.deltaY = this.finalY - this.startY;
    this.finished = false;
  }

}
