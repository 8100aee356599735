/*
 * Runs a wrapped command's execution step in place of its own, and on completion runs the base
 * completion first and then the delegate's.
 */
package ru.pelraro.mailbox.cmd;

public class DelegatingCommand extends Command {
    private final Command delegate;

    public DelegatingCommand(Command delegate) {
        this.delegate = delegate;
    }

    @Override
    protected void onExecute() {
        delegate.onExecute();
    }

    @Override
    protected void onDone() {
        super.onDone();
        delegate.onDone();
    }

    public Command getDelegate() {
        return delegate;
    }
}
