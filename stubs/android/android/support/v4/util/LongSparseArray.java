// Stand-in for the support library's LongSparseArray (android.support.v4.util), which the served
// support-v4 r7 does not have and TwoWayView 0.1.4 uses: the members it calls, on the platform's
// android.util.LongSparseArray.
package android.support.v4.util;

public class LongSparseArray<E> {
	private final android.util.LongSparseArray<E> mArray = new android.util.LongSparseArray<E>();

	public void put(long key, E value) {
		mArray.put(key, value);
	}

	public void delete(long key) {
		mArray.delete(key);
	}

	public int size() {
		return mArray.size();
	}

	public long keyAt(int index) {
		return mArray.keyAt(index);
	}

	public E valueAt(int index) {
		return mArray.valueAt(index);
	}

	public void setValueAt(int index, E value) {
		mArray.setValueAt(index, value);
	}

	public void clear() {
		mArray.clear();
	}
}
