// Stand-in for the support library's SparseArrayCompat (android.support.v4.util), which the served
// support-v4 r7 does not have and TwoWayView 0.1.4 uses: the members it calls, on the platform's
// android.util.SparseArray.
package android.support.v4.util;

import android.util.SparseArray;

public class SparseArrayCompat<E> {
	private final SparseArray<E> mArray = new SparseArray<E>();

	public void put(int key, E value) {
		mArray.put(key, value);
	}

	public int indexOfKey(int key) {
		return mArray.indexOfKey(key);
	}

	public void removeAt(int index) {
		mArray.removeAt(index);
	}

	public int size() {
		return mArray.size();
	}

	public E valueAt(int index) {
		return mArray.valueAt(index);
	}

	public void clear() {
		mArray.clear();
	}
}
