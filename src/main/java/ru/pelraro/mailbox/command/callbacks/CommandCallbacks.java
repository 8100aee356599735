/*
 * Each submission is wrapped in a Request that holds a priority and a sequence number, and the
 * executor's priority queue hands waiting Requests to the workers by priority, then by submission
 * order. A Request posts its start callback, sits in mRunning while its command executes, and
 * posts its complete-listener from a finally block. The instance lock guards mCancelled, mRunning
 * and mSequence, while cancel listeners are always called outside that lock.
 */
package ru.pelraro.mailbox.command.callbacks;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.pelraro.Log;
import ru.pelraro.mailbox.cmd.Command;

/**
 * The request arbiter: runs submitted requests on two worker threads, so requests run side by
 * side, starting queued ordinary ones before prefetch ones (those submitted with a start
 * callback), and calls every complete-listener on the main thread, also for requests that were
 * cancelled. After cancelAll it cancels whatever is submitted until resume or clearAll.
 */
@Log.LogConfig(level = Log.Level.D, tag = "CommandCallbacks")
public class CommandCallbacks {

    private static final Log LOG = Log.getLog(CommandCallbacks.class);

    /**
     * Lower values sort first in compareTo, so queued ordinary requests leave the queue before
     * prefetch ones.
     */
    private static final int PRIORITY_ORDINARY = 0;
    private static final int PRIORITY_PREFETCH = 1;
    private static final int WORKERS = 2;

    private static CommandCallbacks sInstance;

    private final PriorityBlockingQueue<Runnable> mQueue = new PriorityBlockingQueue<Runnable>();
    /**
     * Core and maximum size are both WORKERS, and a PriorityBlockingQueue is unbounded, so the
     * pool never grows past two threads and the zero keep-alive does not apply.
     */
    private final ThreadPoolExecutor mWorker = new ThreadPoolExecutor(WORKERS, WORKERS, 0L, TimeUnit.MILLISECONDS, mQueue);
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<CancelListener> mCancelListeners = new CopyOnWriteArrayList<CancelListener>();
    private final List<Request> mRunning = new ArrayList<Request>();
    private boolean mCancelled;
    private long mSequence;

    /**
     * Lazily creates the single instance under the class lock.
     */
    public static synchronized CommandCallbacks getInstance() {
        if (sInstance == null) {
            sInstance = new CommandCallbacks();
        }
        return sInstance;
    }

    /**
     * Runs the task on the shared AsyncTask pool, outside this arbiter's queue, cancel flag and
     * listeners.
     */
    public static void executeTask(AsyncTask<Command, Void, Void> task, Command[] commands) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, commands);
    }

    public void execute(Command request, CommandCompleteListener listener) {
        submit(request, listener, null, PRIORITY_ORDINARY);
    }

    /**
     * Runs at prefetch priority; onStart is posted to the main thread when the request starts.
     */
    public void execute(Command request, CommandCompleteListener listener, Runnable onStart) {
        submit(request, listener, onStart, PRIORITY_PREFETCH);
    }

    private void submit(Command request, CommandCompleteListener listener, Runnable onStart, int priority) {
        boolean cancelled;
        synchronized (this) {
            cancelled = mCancelled;
            // A request submitted while cancelled is still queued and later executed, already
            // cancelled, so its complete-listener is still posted.
            if (cancelled) {
                request.cancel();
            }
            // mSequence++ gives every request a distinct, increasing number, which breaks ties in
            // compareTo.
            mWorker.execute(new Request(request, listener, onStart, priority, mSequence++));
        }
        // Cancel listeners are told after the lock is released.
        if (cancelled) {
            notifyCancelled(request);
        }
    }

    /**
     * The copy-on-write list lets the notify loops iterate without a lock while listeners
     * register.
     */
    public void registerListener(CancelListener listener) {
        mCancelListeners.add(listener);
    }

    /**
     * Cancels the running and the queued requests, and every request submitted until resume.
     */
    public void cancelAll() {
        List<Command> cancelled = new ArrayList<Command>();
        // Commands are collected under the lock, then cancelled and reported outside it.
        synchronized (this) {
            mCancelled = true;
            // Queued requests are only cancelled, not removed, so each still reaches a worker and
            // posts its complete-listener.
            for (Runnable r : mQueue) {
                cancelled.add(((Request) r).mCommand);
            }
            for (Request r : mRunning) {
                cancelled.add(r.mCommand);
            }
        }
        for (Command command : cancelled) {
            command.cancel();
            notifyCancelled(command);
        }
    }

    /**
     * Drops the queued requests (their callbacks still run, with the request cancelled) and resumes.
     */
    public void clearAll() {
        List<Runnable> dropped = new ArrayList<Runnable>();
        // drainTo takes only the waiting requests; those already running finish and complete as
        // usual.
        mQueue.drainTo(dropped);
        for (Runnable r : dropped) {
            Request request = (Request) r;
            // Each dropped command is cancelled and its start and complete callbacks are posted as
            // if it had run, without its command executing.
            request.mCommand.cancel();
            request.start();
            request.complete();
        }
        resume();
    }

    /**
     * Clears the flag, then calls onReadyRestart on every listener, even if nothing was cancelled.
     */
    public void resume() {
        synchronized (this) {
            mCancelled = false;
        }
        for (CancelListener listener : mCancelListeners) {
            listener.onReadyRestart();
        }
    }

    private void notifyCancelled(Command command) {
        LOG.d("cancelled " + command);
        for (CancelListener listener : mCancelListeners) {
            listener.onCommandCancelled(command);
        }
    }

    private class Request implements Runnable, Comparable<Request> {
        private final Command mCommand;
        private final CommandCompleteListener mListener;
        private final Runnable mOnStart;
        private final int mPriority;
        private final long mNumber;

        Request(Command command, CommandCompleteListener listener, Runnable onStart, int priority, long number) {
            mCommand = command;
            mListener = listener;
            mOnStart = onStart;
            mPriority = priority;
            mNumber = number;
        }

        @Override
        public void run() {
            // start is posted before execution and complete after it, both through the same
            // main-thread handler, so onStart always runs before onCommandComplete.
            start();
            synchronized (CommandCallbacks.this) {
                mRunning.add(this);
            }
            // The finally block removes the request from mRunning and posts the listener even when
            // execute throws; the exception then propagates into the pool.
            try {
                mCommand.execute();
            } finally {
                synchronized (CommandCallbacks.this) {
                    mRunning.remove(this);
                }
                complete();
            }
        }

        void start() {
            if (mOnStart != null) {
                mMainHandler.post(mOnStart);
            }
        }

        void complete() {
            if (mListener != null) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onCommandComplete(mCommand);
                    }
                });
            }
        }

        @Override
        public int compareTo(Request another) {
            if (mPriority != another.mPriority) {
                // Example: ordinary request number 7 (priority 0) against prefetch request number
                // 3 (priority 1) gives -1, so 7 runs first; between ordinary requests 3 and 7,
                // number 3 runs first.
                return mPriority < another.mPriority ? -1 : 1;
            }
            return mNumber < another.mNumber ? -1 : (mNumber == another.mNumber ? 0 : 1);
        }
    }

    public interface CommandCompleteListener {
        void onCommandComplete(Command command);
    }

    /**
     * onCommandCancelled is called on the thread that ran submit or cancelAll, not posted to the
     * main thread; onReadyRestart is called from resume, and so from clearAll too.
     */
    public interface CancelListener {
        void onCommandCancelled(Command command);

        void onReadyRestart();
    }
}
