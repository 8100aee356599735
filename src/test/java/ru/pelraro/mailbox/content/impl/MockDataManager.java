/*
 * A test data manager. After the parent constructor runs, it sets a profile built by EntityFactory
 * and a MockPrefetcher in the headers prefetch state. It makes prefetch request submission do
 * nothing, so prefetching sends no server requests during tests.
 */
package ru.pelraro.mailbox.content.impl;

import android.app.Application;

import java.sql.SQLException;

import ru.pelraro.mailbox.MailBoxManagerHandler;
import ru.pelraro.mailbox.command.callbacks.CommandCallbacks;
import ru.pelraro.mailbox.cmd.server.AuthorizedServerRequest;
import ru.pelraro.mailbox.content.impl.prefetch.ordinary.HeadersPrefetchState;

public class MockDataManager extends DefaultDataManagerImpl {

    private Prefetcher mPrefetcher;

    MockDataManager(Application app, MailBoxManagerHandler handler, String login) throws SQLException {
        super(app, handler, login);
        // The account set here always uses the fixed credentials, whatever login the constructor
        // received.
        setAccount(EntityFactory.createProfile("aaa@pelraro.ru", "aaa"));

        mPrefetcher = new MockPrefetcher(this);
        // This must follow the assignment of mPrefetcher, since getPrefetcher returns that field
        // and would give null before it.
        getPrefetcher().setState(new HeadersPrefetchState(getPrefetcher(), getMailboxContext()), false);
    }

    Prefetcher getPrefetcher() {
        return mPrefetcher;
    }

    @Override
    protected void submitPrefetchRequest(AuthorizedServerRequest request, CommandCallbacks.CommandCompleteListener listener) {
        //do nothing
    }
}
