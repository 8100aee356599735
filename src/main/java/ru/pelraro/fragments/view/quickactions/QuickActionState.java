/*
 * Holds the swipe state of one quick-action list row: the gesture detector, fling scroller,
 * gesture handler and bounce animator that drive it, and the numeric fields for current and last
 * X, current Y, distance and scroller message. One constructor builds new helpers from a Context.
 * The other borrows the helpers an existing QuickActionView already owns, so a state can be taken
 * off a view and put back later. Equality, hashing and toString use only the five numeric fields,
 * so two states with different helpers or views are equal when those fields match.
 */
package ru.pelraro.fragments.view.quickactions;

import android.content.Context;
import android.view.GestureDetector;

import ru.pelraro.fragments.view.FlingScroller;

class QuickActionState
{

	private QuickActionView view;
	private GestureDetector gestureDetector;
	private QuickActionView.GestureHandler gestureListener;
	private FlingScroller touchHelper;
	private int distance;
	private float lastX;
	/**
	 * Starts at -1 rather than 0. With every other field zero, hashCode steps through 1, 31, 961,
	 * 29791, 923521 and ends at 28629150, where the last step adds this -1.
	 */
	private int scrollerMsg = -1;
	private QuickActionView.ActionBounceAnimator animator;
	private float curX;
	private float curY;

	/**
	 * Creates its own helpers, and view stays null until setView is called.
	 */
	public QuickActionState(Context context)
	{
		touchHelper = new FlingScroller(context);
		gestureListener = new QuickActionView.GestureHandler();
		gestureDetector = new GestureDetector(context, gestureListener);
		animator = new QuickActionView.ActionBounceAnimator();
	}

	public QuickActionState(QuickActionView view)
	{
		this.view = view;
		touchHelper = view.getTouchHelper();
		gestureDetector = view.getGestureDetector();
		gestureListener = view.getGestureListener();
		animator = view.getAnimator();
	}

	public void reset()
	{
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + Float.floatToIntBits(curX);
		result = prime * result + Float.floatToIntBits(curY);
		result = prime * result + distance;
		result = prime * result + Float.floatToIntBits(lastX);
		result = prime * result + getScrollerMsg();
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		QuickActionState other = (QuickActionState) obj;
		// Floats are compared by bit pattern, so NaN equals NaN but 0.0f and -0.0f differ, which
		// matches how hashCode mixes them.
		if (Float.floatToIntBits(curX) != Float.floatToIntBits(other.curX))
			return false;
		if (Float.floatToIntBits(curY) != Float.floatToIntBits(other.curY))
			return false;
		if (distance != other.distance)
			return false;
		if (Float.floatToIntBits(lastX) != Float.floatToIntBits(other.lastX))
			return false;
		if (getScrollerMsg() != other.getScrollerMsg())
            return false;
		return true;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("State [mDistance=");
		builder.append(distance);
		builder.append(", mLastX=");
		builder.append(lastX);
		builder.append(", mScrollerMsg=");
		builder.append(scrollerMsg);
		builder.append(", mCurX=");
		builder.append(curX);
		builder.append(", mCurY=");
		builder.append(curY);
		builder.append("]");
		return builder.toString();
	}

	int getDistance()
	{
		return distance;
	}

	void setDistance(int distance)
	{
		this.distance = distance;
	}

	float getLastX()
	{
		return lastX;
	}

	int getScrollerMsg()
	{
		return scrollerMsg;
	}

	float getCurX()
	{
		return curX;
	}

	float getCurY()
	{
		return curY;
	}

	FlingScroller getTouchHelper()
	{
		return touchHelper;
	}

	GestureDetector getGestureDetector()
	{
		return gestureDetector;
	}

	QuickActionView.GestureHandler getGestureListener()
	{
		return gestureListener;
	}

	void setLastX(float mLastX)
	{
		this.lastX = mLastX;
	}

	void setCurX(float mCurX)
	{
		this.curX = mCurX;
	}

	void setCurY(float mCurY)
	{
		this.curY = mCurY;
	}

	public QuickActionView.ActionBounceAnimator getAnimator()
	{
		return animator;
	}

	void setScrollerMsg(int scrollerState)
	{
		this.scrollerMsg = scrollerState;
	}

	public void setView(QuickActionView view)
	{
		this.view = view;
	}
	
}
