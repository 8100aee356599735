/*
 * Keeps ORMLite's object cache as one map per entity class and reports most changes to a Handler
 * for the UI side. Per-class maps live in a ConcurrentHashMap and are synchronized HashMaps
 * created on first use. put, remove, updateId, clear and clearAll each post a Message whose what
 * code names the operation and whose obj is a CacheHandler.CacheOperationInfo. The package-private
 * bulk remove changes the maps without posting, and clearAllUiMessages drops queued put, remove
 * and id-update messages.
 */
package ru.pelraro.mailbox.content.impl;

import android.os.Handler;
import android.os.Message;

import com.j256.ormlite.dao.ObjectCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.pelraro.Log;
import ru.pelraro.mailbox.content.RawId;

@Log.LogConfig(level = Log.Level.V, tag = "DoubledObjectCache")
public class DoubledObjectCache implements ObjectCache {

	private static final Log LOG = Log.getLog(DoubledObjectCache.class);

	private final Handler mUiCacheHandler;

	/**
	 * Keyed by entity class; each value maps ids to objects of that class.
	 */
	private final ConcurrentHashMap<Class<?>, Map<?, ?>> mObjects;

	public DoubledObjectCache(Handler uiCacheHandler) {
		mUiCacheHandler = uiCacheHandler;
		mObjects = new ConcurrentHashMap<Class<?>, Map<?, ?>>();
	}

	@Override
	public <T> void registerClass(Class<T> clazz) {
		getTypeCache(clazz);
	}

	/**
	 * Returns the values view of the class map, a live view rather than a copy, so later puts and
	 * removes show through it.
	 */
	public <T, ID> Collection<T> getAll(Class<T> clazz) {
		Map<ID, T> collection = getTypeCache(clazz);
		return collection.values();
	}

	@Override
	public <T, ID> T get(Class<T> clazz, ID id) {
		return getTypeCache(clazz).get(id);
	}

	// Message codes sent to the UI handler: 1 put, 2 remove, 3 id update, 4 clear type, 5 clear all.
	@Override
	public <T, ID> void put(Class<T> clazz, ID id, T data) {
		getTypeCache(clazz).put(id, data);
		sendMessage(clazz, data, id, null, 1);
	}

	@Override
	public <T, ID> void remove(Class<T> clazz, ID id) {
		getTypeCache(clazz).remove(id);
		sendBulkMessage(clazz, Arrays.asList(id), 2);
	}

	@Override
	public <T, ID> T updateId(Class<T> clazz, ID oldId, ID newId) {
		Map<ID, T> cache = getTypeCache(clazz);
		// The value moves from oldId to newId; a missing oldId leaves the cache as it was.
		T val = cache.remove(oldId);
		if (val != null) {
			cache.put(newId, val);
		}
		// The id-update message is posted even when oldId was absent and nothing moved.
		sendMessage(clazz, null, oldId, newId, 3);
		return val;
	}

	@Override
	public <T> void clear(Class<T> clazz) {
		getTypeCache(clazz).clear();
		sendMessage(clazz, null, null, null, 4);
	}

	@Override
	public void clearAll() {
		for (Map<?, ?> v : mObjects.values()) {
			v.clear();
		}
		sendMessage(null, null, null, null, 5);
	}

	@Override
	public <T> int size(Class<T> clazz) {
		return getTypeCache(clazz).size();
	}

	@Override
	public int sizeAll() {
		// Each map is counted on its own, so with concurrent writers the total is not one
		// snapshot.
		int count = 0;
		for (Map<?, ?> v : mObjects.values()) {
			count += v.size();
		}
		return count;
	}

	private <T, ID> Map<ID, T> getTypeCache(Class<T> clazz) {
        // Locking on this makes the lookup and insert one step, so two threads asking for a new
        // class get the same map rather than each putting its own.
        synchronized (this) {
			Map<ID, T> collection = (Map<ID, T>) mObjects.get(clazz);
			if (collection == null) {
				collection = Collections.synchronizedMap(new HashMap<ID, T>());
				mObjects.put(clazz, collection);
			}
			return collection;
		}
	}

	<T extends RawId<ID>, ID> void remove(Class<T> clazz, Collection<T> itemList) {
		// Ids are gathered first from getGeneratedId, then removed under the lock; unlike remove
		// by id, no message is posted to the UI handler.
		List<ID> idList = new ArrayList<ID>();
		for (T val : itemList) {
			idList.add(val.getGeneratedId());
		}
		synchronized (this) {
			Map<ID, T> cache = getTypeCache(clazz);
			for (Object id : idList) {
				cache.remove(id);
			}
		}
	}

	private <T, ID> void sendMessage(Class<T> clazz, T item, ID id, ID newId, int what) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = new CacheHandler.CacheOperationInfo<T, ID>(item, id, newId, clazz);
		mUiCacheHandler.sendMessage(msg);
	}

	private <T, ID> void sendBulkMessage(Class<T> clazz, Collection<ID> idList, int what) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = new CacheHandler.CacheOperationInfo<T, ID>(clazz, idList);
		mUiCacheHandler.sendMessage(msg);
	}

	/**
	 * Drops pending put, id-update and remove messages; queued clear-type and clear-all messages
	 * stay in the handler's queue.
	 */
	void clearAllUiMessages() {
		mUiCacheHandler.removeMessages(1);
		mUiCacheHandler.removeMessages(3);
		mUiCacheHandler.removeMessages(2);
	}
}
