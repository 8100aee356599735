/*
 * Runs registration as a chain of server commands. The constructor queues a PhoneSignupCommand.
 * Each time the base class executes a queued command, onExecuteCommand gives that command a
 * ChainCallback through ResultCallback. When the signup reports success and the shared status is
 * OK, the callback queues a SendRegistrationTokenCommand. That command writes its outcome back
 * into this object through setStatus and setErrors, so status and errors are shared state between
 * the steps.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.List;

import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.BaseRequest;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.registration.AccountData;
import ru.pelraro.registration.ErrorValues;

public class RegistrationChainCommand extends BaseRequest implements
		ServerRequest {
	private AccountData accountData;
	private Context context;
	private ApiHandler apiHandler;
	/**
	 * 0 while the signup is queued and 1 once the token command has been added; getStep exposes it
	 * so the stage behind the current status and errors can be told apart.
	 */
	private int step = 0;
	private MailboxContext mailboxContext;
	/**
	 * Written by the child commands through setStatus and read by ChainCallback to decide whether
	 * the chain continues.
	 */
	private Status status;
	private List<ErrorValues> errors;

	public RegistrationChainCommand(AccountData accData, Context cxt,ApiHandler apiHandler,
			MailboxContext context) {
		accountData = accData;
		this.context = cxt;
		this.apiHandler = apiHandler;
		mailboxContext = context;
		PhoneSignupCommand phoneSignupCommand;
		// With null account data nothing is queued, so the chain has no command to run.
		if (accData != null) {
			phoneSignupCommand = new PhoneSignupCommand(this,
					accData, cxt, apiHandler, context);
			step = 0;
			addCommand(phoneSignupCommand);
			
		}

	}

	@Override
	protected void onExecuteCommand(Command command) {
		// The base class runs the command first; only then is it given a fresh callback to report
		// through. The cast requires every queued command to implement ResultCallback.
		super.onExecuteCommand(command);
		((ResultCallback) command).onResult(new ChainCallback());
	}

	private class ChainCallback implements RegistrationCommandVisitor {

		@Override
		public void onSuccess(PhoneSignupCommand signupCommand) {
			// The status must already be OK when signup reports success; a null or error status
			// stops the chain after signup.
			if(status==Status.OK){
			SendRegistrationTokenCommand command=new SendRegistrationTokenCommand(
					accountData, RegistrationChainCommand.this, context,
					apiHandler, mailboxContext);
			step = 1;
			addCommand(command);
			}
		}

		@Override
		public void onError(SendRegistrationTokenCommand command) {

		}

	}

	public int getStep() {
		return step;
	}

	public List<ErrorValues> getErrors() {
		return errors;
	}

	public void setErrors(List<ErrorValues> errors) {
		this.errors = errors;
	}

	@Override
	public ApiHandler getApiHandler() {
		return null;
	}

	@Override
	public void setStatus(Status status) {
		this.status = status;
	}

	@Override
	public Status getStatus() {
		return status;
	}

}
