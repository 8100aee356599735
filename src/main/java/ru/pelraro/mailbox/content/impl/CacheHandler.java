/*
 * Applies cache operations to a UI-side ORMLite ObjectCache on the thread that owns this Handler's
 * Looper. A sender puts one of the MSG_ codes in Message.what and a CacheOperationInfo in
 * Message.obj. handleMessage then passes both to performCoherence, which runs the matching
 * ObjectCache call. CacheOperationInfo has two constructors: one carries a single item, id and new
 * id for put and id changes, and the other carries a collection of ids for removal.
 */
package ru.pelraro.mailbox.content.impl;

import android.os.Handler;
import android.os.Message;

import com.j256.ormlite.dao.ObjectCache;

import java.util.Collection;

import ru.pelraro.Log;

@Log.LogConfig(level = Log.Level.V, tag = "CacheHandler")
public class CacheHandler extends Handler {

    private static final Log LOG = Log.getLogger(CacheHandler.class);

    /**
     * The MSG_ codes are the only values handled in Message.what; any other value makes
     * performCoherence throw IllegalArgumentException.
     */
    static final int MSG_PUT = 1;

    static final int MSG_REMOVE = 2;

    static final int MSG_CHANGE_ID = 3;

    static final int MSG_CLEAR = 4;

    static final int MSG_CLEAR_ALL = 5;

    final ObjectCache mUiCache;

    public CacheHandler(ObjectCache uiCache) {
        mUiCache = uiCache;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // obj is cast without a check, so a non-null obj of another type throws
        // ClassCastException, even for MSG_CLEAR_ALL, which never reads it.
        CacheOperationInfo cacheOperationInfo = (CacheOperationInfo) msg.obj;
        performCoherence(cacheOperationInfo, msg.what);
    }

    private <T, ID> void performCoherence(CacheOperationInfo<T, ID> info, int what) {
        switch (what){
            case MSG_PUT:
                mUiCache.put(info.getClazz(), info.getId(), info.getItem());
                break;
            case MSG_REMOVE:
                // MSG_REMOVE needs an info built with the collection constructor, because the
                // other constructor sets idsToRemove to null.
                for (ID id : info.idsToRemove) {
                    mUiCache.remove(info.getClazz(), id);
                }
                break;
            case MSG_CHANGE_ID:
                // Re-keys the cached entry of this class from getId() to getNewId().
                mUiCache.updateId(info.getClazz(), info.getId(), info.getNewId());
                break;
            case MSG_CLEAR:
                mUiCache.clear(info.getClazz());
                break;
            case MSG_CLEAR_ALL:
                mUiCache.clearAll();
                break;
            default:
                throw new IllegalArgumentException("Unknown argument " + what + ", "+ info) ;
        }
    }

    static final class CacheOperationInfo<T, ID> {
        private final T item;
        private final ID id;
        private final Class<T> clazz;
        private final ID newId;
        private final Collection<ID> idsToRemove;

        /**
         * Used for put, id-change and clear operations; leaves idsToRemove null.
         */
        public CacheOperationInfo(T item, ID id, ID newId, Class<T> clazz) {
            this.item = item;
            this.id = id;
            this.newId = newId;
            this.clazz = clazz;
            this.idsToRemove = null;
        }

        /**
         * Used for MSG_REMOVE; leaves the item and both single ids null.
         */
        public CacheOperationInfo(Class<T> clazz, Collection<ID> idsToRemove) {
            this.clazz = clazz;
            this.idsToRemove = idsToRemove;
            this.item = null;
            this.id = null;
            this.newId = null;
        }

        public T getItem() {
            return item;
        }

        public ID getId() {
            return id;
        }

        public Class<T> getClazz() {
            return clazz;
        }

        public ID getNewId() {
            return newId;
        }
    }
}
