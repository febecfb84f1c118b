/*
 * Keeps one counter per string key in a map. Every access locks the instance, so inc, dec and
 * getCount can run on several threads.
 */
package com.pelnelin.chmshelf.utils;

import java.util.HashMap;

public class RefCount {

	private final HashMap<String, Long> m_refs = new HashMap<String, Long>();

	public final long getCount(String p) {
		synchronized (this) {
			return m_refs.containsKey(p) ? m_refs.get(p) : 0;
		}
	}

	public final void inc(String p) {
		synchronized (this) {
			m_refs.put(p, getCount(p) + 1);
		}
	}

	public final void dec(String p) {
		synchronized (this) {
			final long c = getCount(p);
			// Decrementing a missing key or a zero count stores 0, so counts never go below zero.
			// No method removes keys.
			m_refs.put(p, c > 0 ? (c - 1) : 0);
		}
	}
}
