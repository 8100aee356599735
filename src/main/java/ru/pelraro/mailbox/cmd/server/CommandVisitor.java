/*
 * Callbacks for the two registration steps, one per step command type.
 */
package ru.pelraro.mailbox.cmd.server;

interface CommandVisitor {
    void visitStepOne(RestoreSignupCommand command);
    void visitStepTwo(SignupConfirmCaptchaRequest request);
}
