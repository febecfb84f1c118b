/*
 * Stores a set of longs as sorted, disjoint, inclusive intervals in one flat vector, where low and
 * high bounds alternate. add folds a value into a neighbouring interval where it touches one,
 * merging two intervals when it closes the gap between them. The finally block only logs broken
 * ordering.
 */
package com.pelnelin.chmshelf.utils;

import android.util.Log;

import java.util.Collections;
import java.util.Vector;

public class SetLongs {
	/**
	 * Even indexes hold low bounds and odd indexes hold high bounds; {1,2,3,7} is stored as
	 * [1,3,7,7].
	 */
	Vector<Long> m_range = new Vector<Long>();

	public void clear() {
		m_range.clear();
	}

	public int size() {
		return m_range.size() / 2;
	}

	/**
	 * i is an interval index: interval i occupies vector positions 2i and 2i+1.
	 */
	public Long getHigh(int i) {
		return m_range.get(i * 2 + 1);
	}

	public Long getLow(int i) {
		return m_range.get(i * 2);
	}

	public void add(long lastId) {
		int posBS;
		int range_size = m_range.size();
		// The first value becomes the interval [v,v].
		if (range_size == 0) {
			m_range.insertElementAt(lastId, 0);
			m_range.insertElementAt(lastId, 0);
			return;
		}
		try {
			// Binary search works because all bounds ascend along the vector.
			posBS = Collections.binarySearch(m_range, lastId);
			if (posBS >= 0)// already an interval bound
				return;
			// Converts the result to the insertion point. An odd point falls between a low and a
			// high bound; for example, 2 in [1,3,7,7] gives -1-(-2)=1.
			posBS = -1 - posBS;
			if (posBS % 2 == 1)// already in the set
				return;
			// Past the last bound, the value either extends the last high bound by one or is
			// appended as [v,v].
			if (posBS >= range_size) {
				if (m_range.get(range_size - 1) + 1 == lastId) {
					m_range.set(range_size - 1, lastId);
				} else {
					m_range.add(lastId);
					m_range.add(lastId);
				}
				return;
			}
			// A value one below the next low bound lowers that bound. If the previous high bound
			// then sits right before it, both middle bounds are removed: [1,3][5,8] plus 4 becomes
			// [1,3][4,8], then [1,8].
			if (m_range.get(posBS) - 1 == lastId) {
				m_range.set(posBS, lastId);
				if (posBS > 0
						&& m_range.get(posBS - 1) + 1 == m_range.get(posBS)) {
					m_range.remove(posBS - 1);
					m_range.remove(posBS - 1);
				}
				return;
			}
			// Raise the previous interval's high bound by one. Example: [1,3][6,8] plus 4 gives
			// [1,4][6,8].
			if (posBS > 0 && m_range.get(posBS - 1) + 1 == lastId) {
				m_range.set(posBS - 1, lastId);
				return;
			}
			// A value with no neighbour becomes a new interval [v,v] at the insertion point.
			m_range.insertElementAt(lastId, posBS);
			m_range.insertElementAt(lastId, posBS);
		} finally {
			// These checks run after every add, including the early returns, and only log; they
			// change nothing.
			if (m_range.size() % 2 == 1)
				Log.e("SetLongs", "invalid number of elements");

			for (int i = 0; i < m_range.size(); i += 2) {
				if (m_range.get(i) > m_range.get(i + 1))
					Log.e("SetLongs", "invalid interval");
			}
			for (int i = 2; i < m_range.size(); i += 2) {
				if (m_range.get(i - 2) >= m_range.get(i))
					Log.e("SetLongs", "1.invalid interval start");
				if (m_range.get(i - 1) >= m_range.get(i + 1))
					Log.e("SetLongs", "2.invalid interval start");
			}

		}
	}
}
