/*
 * Int-to-int hash map whose slot lookup, key storage and rehashing live in SuperMap; this class
 * holds only the values array parallel to the slots, and the hooks through which SuperMap reads,
 * replaces and refills it. test compares it against a HashMap, and main runs that test and then
 * looks up every enumerated key.
 */
package com.ibm.jvm.ras.util;

import java.util.HashMap;
import java.util.Random;

public final class IntegerMap extends SuperMap {

	int[] values = new int[17];

	public int memoryUsage() {
		return tableSize*(4+5);
	}
	
	Object getValues() {
		return values;
	}

	void allocNewValues(int fieldSize) {
		values = new int[fieldSize];
	}

	void put(int key, Object valueArray, int index) {
		this.put(key, ((int[])valueArray)[index]);
	}

	public int get(int key) {
		int offset = getIndex(key);
		// -1 means getIndex found no slot, which is also what a stored -1 returns.
		return offset == -1 ? -1 : values[offset];
	}

	public void put(int key, int value) {
		int offset = putIndex(key);

		// The value goes into the slot putIndex returned before checkRehash runs.
		values[offset] = value;

		checkRehash();
	}

	boolean doCheck = true;

	void test() {
		// Fixed seed, so every run draws the same keys; only keys not yet present are inserted,
		// and each is read back at once and again at the end.
		Random rand = new Random(23);
		HashMap map = new HashMap();
		for (int i = 0; i < 500000; i++) {
			int nextKey = rand.nextInt();
			int nextData = rand.nextInt();
			if (get(nextKey) == -1) {
				put(nextKey, nextData);
				if (doCheck) {
					map.put(new Integer(nextKey), new Integer(nextData));
					if (get(nextKey) != nextData) {
						throw new Error("found " + get(nextKey) + " expected " + nextData);
					}
				}
			}
		}
		if (doCheck) {
			Integer[] keys = (Integer[])map.keySet().toArray(new Integer[0]);
			for (int i = 0; i < keys.length; i++) {
				int key = keys[i];
				int value = ((Integer)map.get(keys[i])).intValue();
				if (get(key) != value) {
					throw new Error("at " + i + " found " + get(key) + " expected " + value + " key " + key);
				}
			}
		}
	}

	public static void main(String[] argv) {
		IntegerMap im = new IntegerMap();
		im.test();
		IntEnumeration e = im.getKeys();
		for (; e.hasMoreElements(); ) {
			if (im.get(e.nextInt()) == -1) {
				throw new Error("huh");
			}
		}
		System.out.println("finished!");
	}
}
