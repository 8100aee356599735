/*
 * Receives a RegistrationCommandVisitor when a result is ready.
 */
package ru.pelraro.mailbox.cmd.server;

interface ResultCallback {
    void onResult(RegistrationCommandVisitor result);
}
