/*
 * Lets a command pass itself to a CommandVisitor for type-specific handling.
 */
package ru.pelraro.mailbox.cmd.server;

interface CommandVisitable {
    void accept(CommandVisitor commandVisitor);
}
