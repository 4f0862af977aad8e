/*
 * A synchronized hash set of primitive ints that uses separate chaining: each bucket is a linked
 * list of IntSetry nodes. A key's bucket is the key with the sign bit cleared, modulo the table
 * length. add grows the table through rehash once count reaches threshold. Enumeration walks the
 * buckets from last to first and each chain from its head, so the order is unspecified.
 */
package com.quavilix.j2ee.agent.util;

import java.util.NoSuchElementException;

public class IntSet {
	private static final int INITIAL_CAPACITY = 101;
	private static final float LOAD_FACTOR = 0.75f;

	private IntSetry table[];
	private int count;
	private int threshold;
	private float loadFactor;

	/**
	 * Capacity 0 becomes 1 so the modulo never divides by zero; threshold is capacity times load
	 * factor, e.g. 101 * 0.75 truncates to 75.
	 */
	public IntSet(int initialCapacity, float loadFactor) {
		if (initialCapacity < 0)
			throw new RuntimeException("Capacity Error: " + initialCapacity);
		if (loadFactor <= 0)
			throw new RuntimeException("Load Count Error: " + loadFactor);
		if (initialCapacity == 0) {
			initialCapacity = 1;
		}
		this.loadFactor = loadFactor;
		table = new IntSetry[initialCapacity];
		threshold = (int) (initialCapacity * loadFactor);
	}

	public IntSet() {
		this(INITIAL_CAPACITY, LOAD_FACTOR);
	}

	public int size() {
		return count;
	}

	public synchronized IntEnumer values() {
		return new Enumer();
	}

	public synchronized boolean contains(int key) {
		IntSetry tab[] = table;
		int hash = key;
		// Clearing the sign bit keeps negative keys from producing a negative index.
		int index = (hash & 0x7FFFFFFF) % tab.length;
		for (IntSetry e = tab[index]; e != null; e = e.next) {
			if (e.key == key) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the key when present and 0 otherwise, so a stored 0 can't be told apart from
	 * absence; contains answers that.
	 */
	public synchronized int get(int key) {
		IntSetry tab[] = table;
		int hash = key;
		int index = (hash & 0x7FFFFFFF) % tab.length;
		for (IntSetry e = tab[index]; e != null; e = e.next) {
			if (e.key == key) {
				return e.key;
			}
		}
		return 0;
	}

	protected void rehash() {
		int oldCapacity = table.length;
		IntSetry oldMap[] = table;
		// Capacity grows to 2n+1, e.g. 101 becomes 203. Nodes are moved, not copied, and pushed
		// onto the head of their new bucket; rehash is only called from the synchronized add here.
		int newCapacity = oldCapacity * 2 + 1;
		IntSetry newMap[] = new IntSetry[newCapacity];
		threshold = (int) (newCapacity * loadFactor);
		table = newMap;
		for (int i = oldCapacity; i-- > 0;) {
			for (IntSetry old = oldMap[i]; old != null;) {
				IntSetry e = old;
				old = old.next;
				int index = (e.key & 0x7FFFFFFF) % newCapacity;
				e.next = newMap[index];
				newMap[index] = e;
			}
		}
	}

	public synchronized boolean add(int key) {
		IntSetry tab[] = table;
		int hash = key;
		int index = (hash & 0x7FFFFFFF) % tab.length;
		for (IntSetry e = tab[index]; e != null; e = e.next) {
			if (e.key == key) {
				return false;
			}
		}
		// The duplicate check runs first, so an existing key never triggers growth; after a rehash
		// the index is recomputed for the new length.
		if (count >= threshold) {
			rehash();
			tab = table;
			index = (hash & 0x7FFFFFFF) % tab.length;
		}
		IntSetry e = tab[index];
		tab[index] = new IntSetry(key, e);
		count++;
		return true;
	}

	/**
	 * Like get, returns the key on removal and 0 if absent, so removing 0 gives 0 either way.
	 */
	public synchronized int remove(int key) {
		IntSetry tab[] = table;
		int hash = key;
		int index = (hash & 0x7FFFFFFF) % tab.length;
		IntSetry e = tab[index];
		for (IntSetry prev = null; e != null; prev = e, e = e.next) {
			if (e.key == key) {
				if (prev != null) {
					prev.next = e.next;
				} else {
					tab[index] = e.next;
				}
				count--;
				return key;
			}
		}
		return 0;
	}

	public synchronized void clear() {
		IntSetry tab[] = table;
		// The table keeps its grown length; only the buckets are emptied.
		for (int index = tab.length; --index >= 0;)
			tab[index] = null;
		count = 0;
	}

	public synchronized String toString() {
		// Takes exactly size() items from a fresh enumerator; the held lock keeps add and remove
		// out during the walk.
		int max = size() - 1;
		StringBuffer buf = new StringBuffer();
		IntEnumer i = values();
		buf.append("{");
		for (int j = 0; j <= max; j++) {
			int e = i.nextInt();
			buf.append(e);
			if (j < max)
				buf.append(", ");
		}
		buf.append("}");
		return buf.toString();
	}

	public int[] toArray() {
		int[] arr = new int[size()];
		IntEnumer i = values();
		for (int j = 0; j < arr.length; j++) {
			arr[j] = i.nextInt();
		}
		return arr;
	}

	/**
	 * Shared enumerator for an empty result: it reports no elements and nextInt returns 0.
	 */
	public static IntEnumer emptyEnumer = new IntEnumer() {
		public int nextInt() {
			return 0;
		}

		@Override
		public boolean hasMoreElements() {
			return false;
		}
	};

	private static class IntSetry {
		int key;
		IntSetry next;

		protected IntSetry(int key, IntSetry next) {
			this.key = key;
			this.next = next;
		}

		protected Object clone() {
			return new IntSetry(key, (next == null ? null : (IntSetry) next.clone()));
		}

		public int getKey() {
			return key;
		}

		public boolean equals(Object o) {
			if (!(o instanceof IntSetry)) {
				return false;
			}
			IntSetry e = (IntSetry) o;
			if (key == e.getKey()) {
				return true;
			}
			return false;
		}

		public int hashCode() {
			return key;
		}

		public String toString() {
			return Integer.toString(key);
		}
	}

	private class Enumer implements IntEnumer {
		/**
		 * Captures the table array at creation and walks it from its last bucket down to index 0.
		 */
		IntSetry[] table = IntSet.this.table;
		int index = table.length;
		IntSetry nextEntry;
		IntSetry current;

		public boolean hasMoreElements() {
			// Skips empty buckets until a node is found or index reaches 0; nextInt repeats the
			// same scan, so it also works without a prior hasMoreElements call.
			while (nextEntry == null && index > 0) {
				nextEntry = table[--index];
			}
			if (nextEntry != null)
				return true;
			return false;
		}

		public int nextInt() {
			while (nextEntry == null && index > 0) {
				nextEntry = table[--index];
			}
			if (nextEntry != null) {
				IntSetry e = nextEntry;
				current = e;
				nextEntry = e.next;
				return e.key;
			}
			throw new NoSuchElementException("no more next");
		}
	}

}
