package ru.pelraro.mailbox.cmd;

import ru.pelraro.Log;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;

/**
 * Base command which use <code>MailboxContext</code> to authorize server
 * requests
 */
@Log.LogConfig(level = Log.Level.V, tag = "AuthorizedCommand")
public abstract class AuthorizedCommand extends BaseRequest implements ServerRequest {
	private final static Log LOG = Log.getLog(AuthorizedCommand.class);
	private Status mStatus = Status.OK;
	private Command mAuthCmd;

	@Override
	public Status getStatus() {
		return mStatus;
	}

	@Override
	public void setStatus(Status status) {
		mStatus = status;
	}

	/**
	 * Server commands that end in NO_AUTH or BAD_SESSION stay queued so they run again after the
	 * auth command that onNoAuth puts in front of them; any other status removes them.
	 */
	@Override
	protected void onExecuteCommand(Command aCommand) {
		if (aCommand instanceof ServerCommandBase) {
			final ServerCommandBase cmd = (ServerCommandBase) aCommand;
			cmd.execute();
			onSetStatusFromExecutedCommand(cmd);
			// pullServer runs only for BAD_SESSION and before onNoAuth, so a subclass can react to
			// the bad session before re-authorization is queued.
			if (cmd.getStatus() == Status.BAD_SESSION) {
				pullServer(cmd.getStatus());
			}
			if (cmd.getStatus() == Status.NO_AUTH || cmd.getStatus() == Status.BAD_SESSION) {
				onNoAuth(cmd);
			} else {
				removeCommand(aCommand);
			}
		} else if (aCommand == mAuthCmd) {
			super.onExecuteCommand(aCommand);
			onAuthCmdCompleted(aCommand);
		} else if (aCommand instanceof ServerRequest) {
			super.onExecuteCommand(aCommand);
			onSetStatusFromExecutedCommand((ServerRequest)aCommand);
		} else {
			super.onExecuteCommand(aCommand);
		}
	}

	protected abstract Command getAuthCommand();

	protected void pullServer(Status aStatus) {
	}

	/**
	 * Keeps a reference to the auth command so that, when executed, it is recognised and routed to
	 * onAuthCmdCompleted.
	 */
	protected void onNoAuth(ServerCommandBase aCommand) {
		mAuthCmd = getAuthCommand();
		addCommandAtFront(mAuthCmd);
	}

	protected abstract void onAuthCmdCompleted(Command aCommand);

    /**
     * Installs status received after command execution.
     * @param aCommand - command just executed which may contains errors as ServerRequest
     */
    protected void onSetStatusFromExecutedCommand(ServerRequest aCommand) {
        setStatus(aCommand.getStatus());
    }

	public abstract long getFolderIDforLoginRequest();
}
