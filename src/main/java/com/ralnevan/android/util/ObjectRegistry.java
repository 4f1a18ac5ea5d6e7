/*
 * Keeps objects under generated numeric ids in one process-wide instance, so code can hand out an
 * id and look the object up later.
 */
package com.ralnevan.android.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ObjectRegistry {
	private static ObjectRegistry instance = null;
	private int counter = 0;
	private Map<String, Object> objects = Collections.synchronizedMap(new HashMap<String, Object>());

	public static ObjectRegistry getInstance() {

		if (null == instance) {
			try {
				// Locks on this class, so concurrent first calls create a single instance.
				synchronized(ObjectRegistry.class){
					if(null == instance){
						instance = new ObjectRegistry();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return instance;
	}

	private ObjectRegistry() {
		//singleton, use getInstance
	}

	/**
	 * The counter is bumped first, so ids start at 1: if add returns 3, get("3") finds the object.
	 * Removed ids are not reused.
	 */
	public final synchronized int add(Object object) {
		counter++;
		objects.put(Integer.toString(counter), object);
		return counter;
	}

	public final synchronized Object remove(String id) {
		return objects.remove(id);
	}

	public final synchronized Object get(String id) {
		return objects.get(id);
	}
}
