/*
 * Runs a wrapped Command on an Android AsyncTask, so that its execute happens off the calling
 * thread while this command acts as the outer handle. onExecute marks the command as running and
 * passes a new task, plus a one-element array holding the wrapped command, to
 * CommandCallbacks.executeTask. When the task finishes or is cancelled it calls
 * onAsyncCommandCompleted, an empty hook that subclasses can override. mRunning is cleared only in
 * onDone.
 */
package ru.pelraro.mailbox.cmd;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import ru.pelraro.Log;
import ru.pelraro.mailbox.command.callbacks.CommandCallbacks;

@Log.LogConfig(level = Log.Level.I, tag = "AsyncTaskCmd")
public class AsyncTaskCmd extends Command {
    private static final Log LOG = Log.getLog(AsyncTaskCmd.class);
    private final Command mCommand;
    /**
     * True from onExecute until onDone; read through isAsyncCmdRunning.
     */
    private boolean mRunning;

    public AsyncTaskCmd(Command command) {
        mCommand = command;
    }

    public boolean isAsyncCmdRunning() {
        return mRunning;
    }

    @Override
    protected void onExecute() {
        mRunning = true;
        CommandCallbacks.executeTask(new AsyncCommandTask(), new Command[]{mCommand});
    }

    @Override
    protected void onDone() {
        mRunning = false;
        super.onDone();
    }

    @Override
    public void cancel() {
        // Cancels this command first, then passes the cancel on to the wrapped command so its own
        // work can stop as well.
        super.cancel();
        mCommand.cancel();
    }

    protected void onAsyncCommandCompleted() {
    }

    public Command getmCommand() {
        return mCommand;
    }

    @Override
    public String toString() {
        return "Async " + mCommand;
    }

    @TargetApi(11)
    private class AsyncCommandTask extends AsyncTask<Command, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Command... commands) {
            return runCommands(commands);
        }

        protected Void runCommands(Command... commands) {
            // Runs on the task's background thread; the commands execute one after another in
            // array order.
            for (Command c : commands) {
                c.execute();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onCommandsFinished(result);
        }

        protected void onCommandsFinished(Void result) {
            super.onPostExecute(result);
            onAsyncCommandCompleted();
        }

        @Override
        protected void onCancelled() {
            LOG.debug("AsyncTaskCmd canceled background task...");
        }

        @Override
        protected void onCancelled(Void result) {
            onCommandsCancelled(result);
        }

        protected void onCommandsCancelled(Void result) {
            onAsyncCommandCompleted();
            // AsyncTask.onCancelled(Result) exists from API 11, and its base implementation
            // forwards to onCancelled(), which logs the debug line above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                super.onCancelled(result);
            }
        }
    }

}
