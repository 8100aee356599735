/*
 * Runs a RestoreSignupCommand and possibly a SignupConfirmCaptchaRequest in order, and tracks
 * which one is current. The constructor queues the first command. onExecuteCommand then passes a
 * StepResultHandler to each executed command, and the command's type picks the visit method. The
 * captcha request is queued next only if this request's status is OK and the account has a secret
 * question.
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

public class RegistrationCommand2 extends BaseRequest implements ServerRequest {
    private List<ErrorValues> errors;
    private Status status;
    /**
     * 0 while the restore step is current, 1 once the captcha step has been queued.
     */
    private int stage = 0;

    private ApiHandler apiHandler;
    private AccountData accountData;
    private Context context;
    private MailboxContext mailboxContext;

    public RegistrationCommand2(AccountData accountData, Context context, ApiHandler apiHandler, MailboxContext mailboxContext) {
        this.accountData = accountData;
        this.context = context;
        this.apiHandler = apiHandler;
        this.mailboxContext = mailboxContext;

        // With null account data nothing is queued, so no step runs and stage stays 0.
        if (accountData != null) {
            RestoreSignupCommand firstCommand = new RestoreSignupCommand(this, accountData, context, apiHandler, mailboxContext);
            stage = 0;
            addCommand(firstCommand);
        }
    }

    @Override
    protected void onExecuteCommand(Command command) {
        // Base handling runs first; every command added here must implement CommandVisitable, or
        // the cast below throws ClassCastException.
        super.onExecuteCommand(command);
        ((CommandVisitable) command).accept(new StepResultHandler());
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

    public int getStage() {
        return stage;
    }

    private class StepResultHandler implements CommandVisitor {

        @Override
        public void visitStepOne(RestoreSignupCommand command) {
             // Reads the outer request's status field, not the step command's own status; both
             // step commands get this outer object in their constructors.
             if (status == Status.OK  && accountData.getSecretQuestion() != null) {
                 SignupConfirmCaptchaRequest captchaRequest = new SignupConfirmCaptchaRequest(accountData, context,
                         RegistrationCommand2.this, apiHandler, mailboxContext);
                 stage = 1;
                 addCommand(captchaRequest);
             }
        }

        @Override
        public void visitStepTwo(SignupConfirmCaptchaRequest request) {

        }
    }
}
