/*
 * Holds mail headers of any account and folder in memory, but filters reads through the shared
 * MailboxContext. As a result, getAll and sizeInFolder see only the current login's headers, and
 * purge trims the map to the current account and folder. The context is read on every call, so
 * switching account or folder changes the results without touching the map.
 */
package ru.pelraro.mailbox.content.impl;

import android.net.Uri;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Mail headers keyed by their generated id. Reads return only the current account's headers;
 * purge drops every header outside the current account and folder.
 */
class MailMessageCacheMap extends SimpleCacheImpl<MailMessage, Integer> {

    private final MailboxContext mContext;

    MailMessageCacheMap(MailboxContext context) {
        mContext = context;
    }

    @Override
    public Uri put(Integer id, MailMessage value) {
        super.put(id, value);
        return MailMessage.getContentUri(value.getAccountName(), value.getFolder());
    }

    @Override
    public Uri remove(Integer id) {
        // The message is fetched first because its account and folder form the URI; an unknown id
        // gets the general message URI.
        MailMessage message = get(id);
        super.remove(id);
        return message == null ? MailMessage.getContentUri() : MailMessage.getContentUri(message.getAccountName(), message.getFolder());
    }

    @Override
    public Uri clear() {
        super.clear();
        return MailMessage.getContentUri();
    }

    /**
     * The current account's headers of the current folder, newest first.
     */
    List<MailMessage> getAll() {
        final long folderId = mContext.getFolderId();
        List<MailMessage> all = getElements(new SelectCondition<MailMessage>() {
            @Override
            public boolean suits(MailMessage candidate) {
                return isCurrentAccount(candidate) && candidate.getFolder() == folderId;
            }
        });
        // Relies on MailMessage's natural order, because getElements returns the map's own
        // unordered sequence.
        Collections.sort(all);
        return all;
    }

    int sizeInFolder(final long folderId) {
        return getElements(new SelectCondition<MailMessage>() {
            @Override
            public boolean suits(MailMessage candidate) {
                return isCurrentAccount(candidate) && candidate.getFolder() == folderId;
            }
        }).size();
    }

    /**
     * Removes and returns the headers that are not of the current account and folder.
     */
    Collection<MailMessage> purge() {
        final long folderId = mContext.getFolderId();
        List<MailMessage> stale = getElements(new SelectCondition<MailMessage>() {
            @Override
            public boolean suits(MailMessage candidate) {
                return !isCurrentAccount(candidate) || candidate.getFolder() != folderId;
            }
        });
        for (MailMessage message : stale) {
            // super.remove skips this class's URI building, and the caller receives the removed
            // headers instead.
            super.remove(message.getGeneratedId());
        }
        return stale;
    }

    private boolean isCurrentAccount(MailMessage message) {
        // The login is compared case-insensitively. With no profile, no header is current, so
        // getAll is empty and purge removes everything.
        return mContext.getProfile() != null && mContext.getProfile().getLogin().equalsIgnoreCase(message.getAccountName());
    }
}
