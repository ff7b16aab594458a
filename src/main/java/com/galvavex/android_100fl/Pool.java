package com.galvavex.android_100fl;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps up to max freed objects for reuse. Synchronized because the snow views free flakes while
 * drawing and take new ones on their own thread.
 */
public class Pool<T> {

	public interface PoolObjectFactory<T> {
		T createObject();
	}

	private final List<T> freeObjects;
	private final PoolObjectFactory<T> factory;
	private final int maxSize;

	public Pool(PoolObjectFactory<T> factory, int maxSize) {
		this.factory = factory;
		this.maxSize = maxSize;
		this.freeObjects = new ArrayList<T>(maxSize);
	}

	/**
	 * A freed object if there is one, else a new one from the factory.
	 */
	public synchronized T newObject() {
		if (freeObjects.isEmpty()) {
			return factory.createObject();
		}
		return freeObjects.remove(freeObjects.size() - 1);
	}

	public synchronized void free(T object) {
		if (freeObjects.size() < maxSize) {
			freeObjects.add(object);
		}
	}
}
