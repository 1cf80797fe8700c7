package com.evnenex.mtk;

import java.util.Hashtable;

/**
 * Int array cache class. <p>
 * Arrays holding values of 19000 or more are stored under a key
 * and handed out as clones.
 */
public final class ArrayCache {
	/**
	 * Owning component.
	 */
	final UiComponent owner;

	/**
	 * Cache of stored arrays, created on first use.
	 */
	public Hashtable cache;

	/**
	 * Constructor Function.
	 */
	public ArrayCache(UiComponent owner) {
		this.owner = owner;
		this.cache = null;
	}

	/**
	 * Stores the array under key if any element is 19000 or more and returns a clone. Otherwise it
	 * returns a clone of what is cached under key, or else the array itself, so null stays null.
	 */
	public final int[] cacheLargeArray(int key, int[] array) {
		if (array != null) {
			for ( int i = 0; i < array.length; i++)
				if (array[i] >= 19000) {
					if (cache == null)
						cache = new Hashtable();
					// The caller's own array is stored, so later changes to it show in the cache.
					cache.put(key, array);
					return (int[]) array.clone();
				}
		}

		if (cache != null) {
			Object obj = cache.get(key);
			// An entry of the other array type is ignored.
			if (obj != null && obj instanceof int[])
				return (int[]) ((int[]) obj).clone();
		}
		return array;
	}

	/**
	 * Caches a 2d int array holding a value of 19000 or more.
	 * @param key Cache key.
	 * @param array The source 2d array
	 * @return A clone of the array if it was stored, else a clone of the
	 *         array cached under the key, else the array itself
	 */
	public final int[][] cacheLargeMatrix(int key, int[][] array) {

		if (array != null) {
			for ( int i = 0; i < array.length; i++)
				if (array[i] != null) {
					for ( int j = 0; j < array[i].length; j++) {
						if (array[i][j] >= 19000) {
							if (cache == null)
								cache = new Hashtable();
							cache.put(key, array);
							// The clone is shallow, so its rows are shared with the cached matrix.
							return (int[][]) array.clone();
						}
					}
				}
		}

		if (cache != null) {
			Object obj = cache.get(key);
			if (obj != null && obj instanceof int[][])
				return (int[][]) ((int[][]) obj).clone();
		}

		return array;
	}
}
