package ru.pelraro.util.bitmapfun.upgrade;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Background task for the image loader: {@link #doInBackground(Object[])} runs on a worker thread, then
 * {@link #onPostExecute(Object)} (done) or {@link #onCancelled(Object)} (cancelled) on the main thread.
 */
public abstract class AsyncTask {

    /** Shared pool for image loads. */
    public static final Executor THREAD_POOL_EXECUTOR = Executors.newFixedThreadPool(3);

    /** One by one, in the order given: cache open, flush, close and clear must not overtake. */
    private static final Executor SERIAL = Executors.newSingleThreadExecutor();

    private static Handler sMainHandler;

    /**
     * Volatile because the caller's, worker and main threads all read or write these fields.
     */
    private volatile boolean mCancelled;
    private volatile Thread mWorker;

    /** Does the work on the worker thread. */
    protected abstract Object doInBackground(Object[] params);

    /** Gets the result on the main thread when the task was not cancelled. */
    protected void onPostExecute(Object result) {
    }

    /** Gets the result on the main thread when the task was cancelled. */
    protected void onCancelled(Object result) {
    }

    public final boolean isCancelled() {
        return mCancelled;
    }

    /**
     * Only sets the flag and maybe interrupts; the work stops early only if doInBackground checks
     * isCancelled or reacts to the interrupt. Always returns true, even for a finished task.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        mCancelled = true;
        Thread worker = mWorker;
        if (mayInterruptIfRunning && worker != null) {
            worker.interrupt();
        }
        return true;
    }

    public final AsyncTask executeOnExecutor(Executor executor, final Object[] params) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Object result = null;
                // Recorded so cancel(true) can interrupt this thread only while the task runs.
                mWorker = Thread.currentThread();
                try {
                    // A task cancelled before it starts skips doInBackground and hands null to
                    // onCancelled.
                    if (!mCancelled) {
                        result = AsyncTask.this.doInBackground(params);
                    }
                } finally {
                    mWorker = null;
                    // a pool thread must not carry a cancel's interrupt into its next task
                    Thread.interrupted();
                }
                final Object done = result;
                mainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the main thread, so a cancel that arrives after the work but
                        // before delivery still gives onCancelled.
                        if (mCancelled) {
                            onCancelled(done);
                        } else {
                            onPostExecute(done);
                        }
                    }
                });
            }
        });
        return this;
    }

    public final AsyncTask execute(Object... params) {
        // The serial thread runs tasks one after another in submission order; THREAD_POOL_EXECUTOR
        // runs them in parallel.
        return executeOnExecutor(SERIAL, params);
    }

    /**
     * Created once and bound to the main looper, so posting works from any thread.
     */
    private static synchronized Handler mainHandler() {
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        return sMainHandler;
    }
}
