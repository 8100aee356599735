/*
 * Runs the captcha command against a test account. It expects OK after the root messages load, and
 * BAD_SESSION when nothing was loaded first.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.cmd.EmptyListener;
import ru.pelraro.mailbox.cmd.ServerCommandTestBase;
import ru.pelraro.mailbox.cmd.ServerRequest;

public class CaptchaRequestTest extends ServerCommandTestBase {

    @Override
    public String getTestAddress() {
        return "tester.one@demo.example";
    }

    public void testCaptchaOk() {
        // Loading the root messages first is what separates the OK case from the BAD_SESSION case.
        loadRootMessages();
        CaptchaRequestCommand captchaCommand = runCaptchaCommand();
        assertEquals(ServerRequest.Status.OK, captchaCommand.getStatus());
    }

    public void testCaptchaBadSession() {
        CaptchaRequestCommand captchaCommand = runCaptchaCommand();
        assertEquals(ServerRequest.Status.BAD_SESSION, captchaCommand.getStatus());
    }

    private CaptchaRequestCommand runCaptchaCommand() {
        // An EmptyListener serves as the handler, and the status is read as soon as execute
        // returns.
        CaptchaRequestCommand captchaCommand = new CaptchaRequestCommand(getInstrumentation().getTargetContext(), new EmptyListener(), getTestMailboxContext());
        captchaCommand.execute();
        return captchaCommand;
    }
}
