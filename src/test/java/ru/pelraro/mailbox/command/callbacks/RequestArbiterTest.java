/*
 * Checks how the CommandCallbacks singleton schedules requests. Test commands record their name in
 * mEvents when they start and then block on a latch, which lets a test hold execution slots open.
 * The first test shows two commands running at once, with a queued plain command starting before
 * one queued with a Runnable. The second shows that after cancelAll, requests complete as
 * cancelled until resume is called.
 */
package ru.pelraro.mailbox.command.callbacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.mailbox.cmd.Command;

@RunWith(RobolectricTestRunner.class)
public class RequestArbiterTest {

    /**
     * This is a process-wide singleton, so setUp calls resume to clear any cancel left over from
     * an earlier test.
     */
    private final CommandCallbacks mArbiter = CommandCallbacks.getInstance();
    /**
     * Synchronized because the commands add to it from the threads they run on while the test
     * thread reads it.
     */
    private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() {
        mArbiter.resume();
    }

    /**
     * Records the name as soon as the command starts, then blocks on the gate for up to five
     * seconds. A latch with count 0 lets it return at once.
     */
    private Command command(final String name, final CountDownLatch gate) {
        return new Command() {
            @Override
            protected void onExecute() {
                mEvents.add(name);
                try {
                    gate.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
        };
    }

    /**
     * Polls up to 500 times at 10 ms intervals while idling the main looper, then demands the
     * exact size.
     */
    private void waitFor(List<?> list, int size) throws InterruptedException {
        for (int i = 0; i < 500 && list.size() < size; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(size, list.size());
    }

    @Test
    public void runsTwoSideBySideAndStartsQueuedOrdinaryBeforePrefetch() throws Exception {
        CountDownLatch first = new CountDownLatch(1);
        CountDownLatch second = new CountDownLatch(1);
        CountDownLatch open = new CountDownLatch(0);
        mArbiter.execute(command("busy1", first), null);
        waitFor(mEvents, 1);
        mArbiter.execute(command("busy2", second), null);
        // busy2 starts while busy1 is still blocked, which shows that two commands run side by
        // side.
        waitFor(mEvents, 2);
        final List<String> started = Collections.synchronizedList(new ArrayList<String>());
        // The third argument is the Runnable the test treats as the prefetch marker. It adds to
        // started, which the test awaits last.
        mArbiter.execute(command("prefetch", open), null, new Runnable() {
            @Override
            public void run() {
                started.add("prefetch");
            }
        });
        // Queued after the prefetch command, yet it must start before it.
        mArbiter.execute(command("ordinary", open), null);
        // Freeing one slot is enough for both queued commands to start, since each has an open
        // gate and returns at once.
        first.countDown();
        waitFor(mEvents, 4);
        second.countDown();
        waitFor(started, 1);
        assertEquals("[busy1, busy2, ordinary, prefetch]", mEvents.toString());
    }

    @Test
    public void cancelledArbiterSkipsRequestsButCompletesThemUntilResumed() throws Exception {
        final List<Command> completed = Collections.synchronizedList(new ArrayList<Command>());
        CommandCallbacks.CommandCompleteListener listener = new CommandCallbacks.CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                completed.add(command);
            }
        };
        mArbiter.registerListener(new CommandCallbacks.CancelListener() {
            @Override
            public void onCommandCancelled(Command command) {
                mEvents.add("cancelled");
            }

            @Override
            public void onReadyRestart() {
                mEvents.add("restart");
            }
        });
        // After cancelAll, execute completes the command through its listener without running it,
        // so "skipped" never appears in mEvents.
        mArbiter.cancelAll();
        Command skipped = command("skipped", new CountDownLatch(0));
        mArbiter.execute(skipped, listener);
        waitFor(completed, 1);
        assertTrue(skipped.isCancelled());
        // resume produces the "restart" event, and after it commands run again.
        mArbiter.resume();
        mArbiter.execute(command("run", new CountDownLatch(0)), listener);
        waitFor(completed, 2);
        // The second completed command is the one executed after resume, and it must not be marked
        // cancelled.
        assertFalse(completed.get(1).isCancelled());
        assertEquals("[cancelled, restart, run]", mEvents.toString());
    }
}
