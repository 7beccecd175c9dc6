/*
 * A map with a fixed size that drops its oldest inserted entry when it is full, and passes the
 * dropped value to onRemoveItem for subclasses. A put with a null key or value is ignored and
 * returns null.
 */
package com.zalnorex.utils;

import java.util.LinkedHashMap;

public class C4MCache<K,V> extends LinkedHashMap<K,V> {
	private static final long serialVersionUID = 5861471103773129982L;

	//the max size of the cache
	private final int mCapacity;

	public C4MCache(final int capacity) {
		super(capacity);

		this.mCapacity = capacity;
	}

	@Override
	public V put(K key, V value) {
		if(key==null  ||  value==null) {
			return null;
		}

		// With capacity 3 and three entries held, the first key inserted is removed before the
		// fourth is added, so the size never goes past mCapacity.
		if (size() > mCapacity - 1) {
			final K oldKey = keySet().iterator().next();
			final V oldValue = get(oldKey);
			remove(oldKey);
			onRemoveItem(oldValue);
		}

		return super.put(key, value);
	}
	
	protected void onRemoveItem(final V value) {
		// do nothing
	}
}
