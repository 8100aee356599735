package ru.pelraro.mailbox.cmd;

import ru.pelraro.Log;

/**
 * Base command class. May be executed alone or as a part of a batch request.
 */
@Log.LogConfig(level = Log.Level.V, tag = "Command")
public abstract class Command {
    private final static Log LOG = Log.getLog(Command.class);

    private int mExecutionNumber;
    private boolean mCancelled = false;

    protected void onDone() {}

    /**
     * Executes current command unless it was cancelled
     */
    public final void execute() {
        // The cancellation check and the execution run outside the lock, so a cancel arriving
        // during onExecute does not stop this run.
        if (!isCancelled()) {
            incrementExecutionNumber();
            onExecute();
            onDone();
        }
    }

    protected abstract void onExecute();

    /**
     * Cancels current command. A cancelled command is not executed anymore.
     */

    public void cancel() {
        synchronized (this) {
            mCancelled = true;
        }
    }

    public boolean isCancelled() {
        synchronized (this) {
            return mCancelled;
        }
    }

    int getExecutionCount() {
        synchronized (this) {
            return mExecutionNumber;
        }
    }

    private void incrementExecutionNumber() {
        synchronized (this) {
            mExecutionNumber++;
        }
    }
}
