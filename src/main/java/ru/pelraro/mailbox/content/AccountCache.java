/*
 * Stores profiles in the cache keyed by login and answers each change with the content uri it
 * affects: the uri for that login after put and remove, and the collection uri after clear.
 */
package ru.pelraro.mailbox.content;

import android.net.Uri;

import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.content.impl.SelectCondition;
import ru.pelraro.mailbox.content.impl.SimpleCacheImpl;

/**
 * Profiles keyed by login.
 */
public class AccountCache extends SimpleCacheImpl<MailboxProfile, String> {

    /**
     * Accepts every candidate, so getElements(ALL) returns every cached profile.
     */
    private static final SelectCondition<MailboxProfile> ALL = new SelectCondition<MailboxProfile>() {
        @Override
        public boolean suits(MailboxProfile candidate) {
            return true;
        }
    };

    @Override
    public Uri put(String login, MailboxProfile value) {
        // Callers get back the uri of the changed profile rather than the value that super.put
        // returns.
        super.put(login, value);
        return MailboxProfile.getContentUri(login);
    }

    @Override
    public Uri remove(String login) {
        super.remove(login);
        return MailboxProfile.getContentUri(login);
    }

    @Override
    public Uri clear() {
        super.clear();
        return MailboxProfile.getContentUri();
    }

    /**
     * A new list, in account order, that the caller may change.
     */
    public List<MailboxProfile> getAll() {
        List<MailboxProfile> all = getElements(ALL);
        // Collections.sort relies on MailboxProfile's own ordering and sorts the returned list in
        // place.
        Collections.sort(all);
        return all;
    }
}
