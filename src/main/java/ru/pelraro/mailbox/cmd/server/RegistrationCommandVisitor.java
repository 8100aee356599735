package ru.pelraro.mailbox.cmd.server;

/**
 * Told how a step of RegistrationChainCommand ended; each step calls the method for its own type.
 */
interface RegistrationCommandVisitor {
    /**
     * Package-private, so only commands of this package take part.
     */
    void onSuccess(PhoneSignupCommand signupCommand);

    void onError(SendRegistrationTokenCommand command);
}
