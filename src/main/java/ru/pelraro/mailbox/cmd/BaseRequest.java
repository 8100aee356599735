/*
 * Drains its queue head first: onExecute peeks at the first command without removing it, runs it
 * through onExecuteCommand, and loops until the queue is empty or the request is cancelled. The
 * queue has its own lock, so other threads may add or remove commands while it runs, and
 * addCommandAtFront makes a command the next to run.
 */
package ru.pelraro.mailbox.cmd;

import java.util.LinkedList;

import ru.pelraro.Log;

/**
 * A queue of commands run in order by one execution. A command stays queued until
 * onExecuteCommand removes it, so it may run again; after MAX_EXECUTIONS runs it is dropped.
 */
@Log.LogConfig(level = Log.Level.V, tag = "BaseRequest")
public abstract class BaseRequest extends Command {
    private static final Log LOG = Log.getLog(BaseRequest.class);
    private static final int MAX_EXECUTIONS = 5;

    private final LinkedList<Command> mCommands = new LinkedList<Command>();

    public void addCommand(Command command) {
        synchronized (mCommands) {
            mCommands.addLast(command);
        }
    }

    public void addCommandAtFront(Command command) {
        synchronized (mCommands) {
            mCommands.addFirst(command);
        }
    }

    public void removeCommand(Command command) {
        synchronized (mCommands) {
            mCommands.remove(command);
        }
    }

    public void removeAllCommands() {
        synchronized (mCommands) {
            mCommands.clear();
        }
    }

    private Command nextCommand() {
        synchronized (mCommands) {
            return mCommands.peekFirst();
        }
    }

    @Override
    protected void onExecute() {
        Command command;
        // An override of onExecuteCommand must remove the command or let its execution count reach
        // MAX_EXECUTIONS; otherwise this loop keeps peeking at the same head.
        while (!isCancelled() && (command = nextCommand()) != null) {
            // Example: a command whose count has reached 5 is removed here without being run
            // again.
            if (command.getExecutionCount() >= MAX_EXECUTIONS) {
                LOG.d("dropped after " + MAX_EXECUTIONS + " runs: " + command);
                removeCommand(command);
            } else {
                onExecuteCommand(command);
            }
        }
    }

    protected void onExecuteCommand(Command command) {
        command.execute();
        removeCommand(command);
    }
}
