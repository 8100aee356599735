/*
 * Reports a signup's outcome: failure passes the token command, success passes the signup command.
 */
package ru.pelraro.mailbox.cmd.server;

interface SignupResultCallback {
    void onError(SendRegistrationTokenCommand sendRegistrationTokenCommand);

    void onSuccess(PhoneSignupCommand phoneSignupCommand);
}
