/*
 * Puts a pull-to-refresh list in a bare activity, feeds it synthetic touch gestures of a chosen
 * length and counts refresh callbacks. A short pull must not refresh, and a long pull refreshes
 * once. A second long pull while refreshing adds nothing, and onRefreshComplete ends the
 * refreshing state.
 */
package ru.pelraro.pulltorefresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The message list refreshes only when let go after the whole header has been pulled out. */
@RunWith(RobolectricTestRunner.class)
public class PullPastHeaderRefreshTest {
    private int refreshes;

    private static void pull(PullToRefreshListView view, int distance) {
        long t = SystemClock.uptimeMillis();
        // The finger goes down at y 100, moves to 130, then halfway and then the full distance.
        // For distance 40 the positions are 100, 130, 120, 140; for 600 they are 100, 130, 400,
        // 700.
        int[] ys = {100, 130, 100 + distance / 2, 100 + distance};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE};
        for (int i = 0; i < ys.length; i++) {
            // Events are 20 ms apart from one down time, and the up at 100 ms lifts at the last
            // position, so the release happens at full pull.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], 200, ys[i], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200, 100 + distance, 0));
    }

    @Test
    public void shortPullDoesNothingLongPullRefreshesOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PullToRefreshListView list = new PullToRefreshListView(activity);
        activity.setContentView(list);
        list.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onPullToRefresh() {
                refreshes++;
            }
        });
        // Lays the list out at 480 by 800 so the touches at x 200 and y up to 700 fall inside it.
        list.measure(makeExactly(480), makeExactly(800));
        list.layout(0, 0, 480, 800);

        pull(list, 40);
        assertEquals(0, refreshes);
        assertFalse(list.isRefreshing());

        pull(list, 600);
        assertEquals(1, refreshes);
        assertTrue(list.isRefreshing());
        pull(list, 600);
        assertEquals(1, refreshes);

        list.onRefreshComplete();
        assertFalse(list.isRefreshing());
    }

    private static int makeExactly(int size) {
        return android.view.View.MeasureSpec.makeMeasureSpec(size, android.view.View.MeasureSpec.EXACTLY);
    }
}
