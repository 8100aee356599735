/*
 * Contract for commands that talk to the server: they expose their ApiHandler and a Status, from
 * the enum below, that can be read and set.
 */
package ru.pelraro.mailbox.cmd;

import ru.pelraro.mailbox.api.handler.ApiHandler;

public interface ServerRequest {
    ApiHandler getApiHandler();

    Status getStatus();

    void setStatus(Status status);

    enum Status {
        OK,
        NO_AUTH,
        FOLDER_ACCESS_DENIED,
        ERROR,
        ERROR_CONNECTION_TIMEOUT,
        ERROR_INVALID_LOGIN,
        INVALID,
        NO_MSG,
        ERROR_FOLDER_NOT_EXIST,
        BAD_SESSION,
        CAPCHA
    }
}
