package ru.pelraro.mailbox.content;

import android.net.Uri;

import ru.pelraro.mailbox.content.impl.SimpleCacheImpl;

/**
 * Sessions keyed by cookie. Changes are reported under the current account's session URI, or under
 * "any" account while there is none.
 */
public class SessionCache extends SimpleCacheImpl<Session, String> {

    private final MailboxContext mContext;

    public SessionCache(MailboxContext context) {
        mContext = context;
    }

    @Override
    public Uri put(String cookie, Session value) {
        // The URI comes from the context's profile at call time, not from the session being
        // stored.
        super.put(cookie, value);
        return getUri();
    }

    @Override
    public Uri remove(String cookie) {
        super.remove(cookie);
        return getUri();
    }

    @Override
    public Uri clear() {
        super.clear();
        return getUri();
    }

    private Uri getUri() {
        MailboxProfile profile = mContext.getProfile();
        // With no profile set, changes go to the "any" session URI.
        return Session.getContentUri(profile == null ? "any" : profile.getLogin());
    }
}
