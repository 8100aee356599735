/*
 * Keeps collectors in the map cache and answers each change with the collectors URI of the owning
 * login, so only that account's observers are told.
 */
package ru.pelraro.mailbox.content;

import android.net.Uri;

import ru.pelraro.mailbox.content.impl.SimpleCacheImpl;

/**
 * Collectors keyed by their generated id; changes are reported under the owning account.
 */
public class CollectorCache extends SimpleCacheImpl<Collector, Integer> {

    @Override
    public Uri put(Integer id, Collector value) {
        super.put(id, value);
        return Collector.getContentUri(value.getMailboxProfile().getLogin());
    }

    @Override
    public Uri remove(Integer id) {
        Collector collector = get(id);
        super.remove(id);
        // The collector is read before removal because its login is needed afterwards; an unknown
        // id falls back to the "any" URI.
        return Collector.getContentUri(collector == null ? "any" : collector.getMailboxProfile().getLogin());
    }

    @Override
    public Uri clear() {
        super.clear();
        return Collector.getContentUri("any");
    }
}
