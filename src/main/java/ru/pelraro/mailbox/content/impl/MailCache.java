/*
 * Implements ORMLite's ObjectCache by sending each call to a per-entity cache chosen by class,
 * covering the five classes in sClasses, and publishing every change through a ResourceObservable.
 * put and updateId report the URI returned by the per-type cache as changed, while remove and
 * clear report it as invalidated. The map is filled once in the constructor and never altered
 * afterwards, so class lookups depend on sClasses and initCache naming the same classes. Typed
 * getters give the package direct access to the concrete caches.
 */
package ru.pelraro.mailbox.content.impl;

import android.net.Uri;

import com.j256.ormlite.dao.ObjectCache;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.pelraro.mailbox.content.AccountCache;
import ru.pelraro.mailbox.content.Collector;
import ru.pelraro.mailbox.content.CollectorCache;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Session;
import ru.pelraro.mailbox.content.SessionCache;

class MailCache implements ObjectCache {

    private static final Set<Class<?>> sClasses;

    static {
        // Double-brace initialization creates an anonymous HashSet subclass. It declares
        // serialVersionUID because HashSet is Serializable.
        sClasses = new HashSet<Class<?>>() {
            private static final long serialVersionUID = -5900103594866552299L;

            {
                add(MailBoxFolder.class);
                add(MailMessage.class);
                add(MailboxProfile.class);
                add(Session.class);
                add(Collector.class);
            }
        };
    }

    private final MailboxContext mContext;
    private final ConcurrentHashMap<Class<?>, Cache<?, ?>> mObjects;
    private final ResourceObservable mObservable;

    public MailCache(MailboxContext context, ResourceObservable observable) {
        mContext = context;
        mObservable = observable;
        mObjects = new ConcurrentHashMap<>();
        initCache();
    }

    @Override
    public <T> void registerClass(Class<T> clazz) {
        // This only validates the class and stores nothing, because every per-type cache already
        // exists from construction.
        if (!sClasses.contains(clazz)) {
            throw new IllegalArgumentException("Unsupported class for mailbox cache " + clazz);
        }
    }

    private void initCache() {
        mObjects.put(MailBoxFolder.class, new FoldersCache(mContext));
        mObjects.put(MailMessage.class, new MailMessageCacheMap(mContext));
        mObjects.put(MailboxProfile.class, new AccountCache());
        mObjects.put(Session.class, new SessionCache(mContext));
        mObjects.put(Collector.class, new CollectorCache());
    }

    @Override
    public <T, ID> T get(Class<T> clazz, ID id) {
        // For a class missing from the map, mObjects.get returns null and this line throws
        // NullPointerException. The raw Cache cast removes the generic checks.
        return (T) ((Cache) mObjects.get(clazz)).get(id);
    }

    @Override
    public <T, ID> void put(Class<T> clazz, ID id, T cout) {
        Uri changedUri = ((Cache) mObjects.get(clazz)).put(id, cout);
        // The notification is sent after the store, so observers that react to the URI read the
        // new value.
        mObservable.notifyResourceChanged(changedUri);
    }

    @Override
    public <T, ID> void remove(Class<T> clazz, ID id) {
        Uri invalidedUri = ((Cache) mObjects.get(clazz)).remove(id);
        mObservable.notifyResourceInvalidated(invalidedUri);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T, ID> T updateId(Class<T> clazz, ID oldId, ID newId) {
        Cache<T, ID> cache = (Cache<T, ID>) mObjects.get(clazz);
        T t = cache.get(oldId);
        if (t != null) {
            cache.remove(oldId);
            Uri changedUri = cache.put(newId, t);
            mObservable.notifyResourceChanged(changedUri);
        }
        return t;
    }

    @Override
    public <T> void clear(Class<T> clazz) {
        Uri changedUri = mObjects.get(clazz).clear();
        mObservable.notifyResourceInvalidated(changedUri);
    }

    @Override
    public void clearAll() {
        // Sends one invalidation per class, so a single clearAll produces five notifications.
        for (Class<?> clazz : sClasses) {
            Uri changedUri = mObjects.get(clazz).clear();
            mObservable.notifyResourceInvalidated(changedUri);
        }
    }

    @Override
    public <T> int size(Class<T> clazz) {
        return mObjects.get(clazz).size();
    }

    @Override
    public int sizeAll() {
        int size = 0;
        for (Class<?> clazz : sClasses) {
            // The total is the sum of the five per-class sizes.
            size += mObjects.get(clazz).size();
        }
        return size;
    }

    MailMessageCacheMap getMailHeadersCache() {
        return (MailMessageCacheMap) getTypeCache(MailMessage.class);
    }

    FoldersCache getFoldersCache() {
        return (FoldersCache) getTypeCache(MailBoxFolder.class);
    }

    AccountCache getAccountsCache() {
        return (AccountCache) getTypeCache(MailboxProfile.class);
    }

    SessionCache getSessionsCache() {
        return (SessionCache) getTypeCache(Session.class);
    }

    CollectorCache getCollectorsCache() {
        return (CollectorCache) getTypeCache(Collector.class);
    }

    /**
     * This cast is unchecked: the caller's declared return type decides D. A mismatched type fails
     * with ClassCastException at the call site, not here.
     */
    private <D extends Cache<T, ?>, T> D getTypeCache(Class<T> type) {
        return (D) mObjects.get(type);
    }
}
