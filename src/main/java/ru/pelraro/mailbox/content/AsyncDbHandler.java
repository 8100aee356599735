package ru.pelraro.mailbox.content;

import android.os.Handler;
import android.os.Looper;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs DAO calls one at a time on a shared database thread. The start* calls return at once and
 * query results come back to onQueryComplete on the main thread; the *Blocking calls wait for
 * their turn and the result. A failing SQL statement makes a blocking DAO call throw its
 * SQLException and hands a null result to onQueryComplete.
 */
public class AsyncDbHandler extends Handler {

    /**
     * Volatile: written on the new worker thread, read by any caller of runBlocking.
     */
    private static volatile Thread sWorkerThread;

    private static final ExecutorService sWorker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            // If a task kills the thread with an exception, the executor makes a new one through
            // this factory, so the field keeps naming the live database thread.
            sWorkerThread = new Thread(r, "AsyncDbHandler");
            return sWorkerThread;
        }
    });

    public AsyncDbHandler() {
        // Bound to the main looper, so post delivers query results on the main thread.
        super(Looper.getMainLooper());
    }

    /**
     * Called on the main thread with the rows of a startQuery, or null if the query failed.
     */
    protected void onQueryComplete(int token, Object cookie, List<?> result) {
    }

    public <T, ID> void startQuery(final Dao<T, ID> dao, final QueryBuilder<T, ID> builder, final int token, final Object cookie) {
        sWorker.execute(new Runnable() {
            @Override
            public void run() {
                // Stays null when the query throws, which onQueryComplete sees as failure.
                List<T> rows = null;
                try {
                    rows = dao.query(builder.prepare());
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                final List<T> result = rows;
                post(new Runnable() {
                    @Override
                    public void run() {
                        onQueryComplete(token, cookie, result);
                    }
                });
            }
        });
    }

    public <T, ID> void startUpdate(final Dao<T, ID> dao, final UpdateBuilder<T, ID> builder, int token, Object cookie) {
        sWorker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    dao.update(builder.prepare());
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public <T, ID> void startCustomRequest(final Dao<T, ID> dao, final CustomRequest<T, ID> request, int token, Object cookie) {
        sWorker.execute(new Runnable() {
            @Override
            public void run() {
                // A RuntimeException here ends this run without a callback; the executor then
                // replaces the thread.
                request.request(dao);
            }
        });
    }

    public <T, ID> List<T> queryBlocking(final Dao<T, ID> dao, final QueryBuilder<T, ID> builder) throws InterruptedException, SQLException {
        return runBlocking(new Callable<List<T>>() {
            @Override
            public List<T> call() throws SQLException {
                return dao.query(builder.prepare());
            }
        });
    }

    public <T, ID> int insertBlocking(final Dao<T, ID> dao, final T item) throws InterruptedException, SQLException {
        return runBlocking(new Callable<Integer>() {
            @Override
            public Integer call() throws SQLException {
                return dao.create(item);
            }
        });
    }

    public <T, ID> int updateBlocking(final Dao<T, ID> dao, final UpdateBuilder<T, ID> builder) throws InterruptedException, SQLException {
        return runBlocking(new Callable<Integer>() {
            @Override
            public Integer call() throws SQLException {
                return dao.update(builder.prepare());
            }
        });
    }

    public <T, ID> int deleteBlocking(final Dao<T, ID> dao, final DeleteBuilder<T, ID> builder) throws InterruptedException, SQLException {
        return runBlocking(new Callable<Integer>() {
            @Override
            public Integer call() throws SQLException {
                return dao.delete(builder.prepare());
            }
        });
    }

    /**
     * Runs the request on the database thread; an exception it throws comes back as a failed
     * response.
     */
    public <T, ID> CommonResponse<T, ID> customRequestBlocking(final Dao<T, ID> dao, final CustomRequest<T, ID> request) throws InterruptedException {
        try {
            return runBlocking(new Callable<CommonResponse<T, ID>>() {
                @Override
                public CommonResponse<T, ID> call() {
                    try {
                        // A RuntimeException becomes a failed response here instead of travelling
                        // up through runBlocking.
                        return request.request(dao);
                    } catch (RuntimeException e) {
                        return new CommonResponse<T, ID>(0, null, e);
                    }
                }
            });
        } catch (SQLException e) {
            // SQLException only comes through runBlocking's signature, since the callable declares
            // none; Errors still propagate.
            return new CommonResponse<T, ID>(0, null, e);
        }
    }

    /**
     * Waits for the call on the database thread; a call made on that thread itself, from inside a
     * request, runs at once instead of waiting behind that request. Checked exceptions other than
     * SQLException come back wrapped in IllegalStateException.
     */
    private static <R> R runBlocking(Callable<R> call) throws InterruptedException, SQLException {
        try {
            // Submitting and waiting from the single worker itself would wait forever, so such a
            // call runs inline.
            if (Thread.currentThread() == sWorkerThread) {
                return call.call();
            }
            return sWorker.submit(call).get();
        } catch (ExecutionException e) {
            // Unwraps the exception the callable threw on the worker.
            return rethrow(e.getCause());
        } catch (InterruptedException e) {
            // Caught before the generic catch so interrupts reach the caller unchanged.
            throw e;
        } catch (Exception e) {
            // Catches what an inline call throws.
            return rethrow(e);
        }
    }

    private static <R> R rethrow(Throwable e) throws SQLException {
        if (e instanceof SQLException) {
            throw (SQLException) e;
        }
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        if (e instanceof Error) {
            throw (Error) e;
        }
        throw new IllegalStateException("Database request failed", e);
    }

    /**
     * A piece of DAO work run on the database thread.
     */
    public interface CustomRequest<T, ID> {
        CommonResponse<T, ID> request(Dao<T, ID> dao);
    }

    /**
     * Outcome of a custom request: a count or an object, or the error that ended it.
     */
    public static class CommonResponse<T, ID> {
        private final int mCount;
        private final Object mObj;
        private final Throwable mError;

        public CommonResponse(int count) {
            this(count, null, null);
        }

        public CommonResponse(Object obj) {
            this(0, obj, null);
        }

        private CommonResponse(int count, Object obj, Throwable error) {
            mCount = count;
            mObj = obj;
            mError = error;
        }

        public int getCount() {
            return mCount;
        }

        public Object getObj() {
            return mObj;
        }

        /**
         * A failed response always has count 0 and a null object.
         */
        public boolean isFailed() {
            return mError != null;
        }

        public Throwable getError() {
            return mError;
        }
    }
}
