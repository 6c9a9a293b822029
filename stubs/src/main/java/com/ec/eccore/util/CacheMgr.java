// Stand-in for the host framework's cache registry: keeps each registered object under its name.
package com.ec.eccore.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheMgr {

	private static final Map<String, Object> cache = new ConcurrentHashMap<String, Object>();

	@SuppressWarnings("unchecked")
	public static <T> T registerCacheableObject(T object, String name) {
		return (T) cache.computeIfAbsent(name, n -> object);
	}
}
