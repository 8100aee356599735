package ru.pelraro.mailbox.cmd;

/**
 * A batch of commands; the queue and its execution are those of {@link BaseRequest}.
 */
public abstract class BatchCommand extends BaseRequest {
}
