/*
 * Maps int keys to objects by keeping values in an array parallel to the inherited slot table. put
 * claims a slot, stores the value, then may grow the table, and rehash copies old values back
 * through the three-argument put.
 */
package com.ibm.jvm.ras.util;

import java.util.Enumeration;

final public class ObjectMap extends SuperMap {

	Object []values = new Object[INITIAL_SIZE];

	public int memoryUsage(){
		return 9*tableSize;
	}

	Object getValues(){
		return values;
	}
	void allocNewValues(int newSize){
		values = new Object[newSize];
	}

	void put(int key, Object values, int index){
		put(key, ((Object []) values)[index]);
	}

	public Object get(int key){
		int index = getIndex(key);
		// A missing key and a key stored with null both yield null.
		return index == -1 ? null : values[index];
	}

	public void put(int key, Object value){
		int k = putIndex(key);
		// The value is stored before checkRehash because a rehash copies values from this array
		// into the new one.
		values[k] = value;
		checkRehash();
	}
	class ValueEnum implements Enumeration {

		int index = 0;
		boolean hasMore = true;

		ValueEnum(){
			next();
		}

		void next(){
			// Skipping empty slots means values come out in slot order, not insertion order.
			while(index < tableSize && !occupied.get(index))
				index++;
			if(index == tableSize) hasMore = false;
		}
		public boolean hasMoreElements(){
			return hasMore;
		}
		public Object nextElement(){
			Object ret = values[index++];
			next();
			return ret;
		}
	}

	public Enumeration elements(){
		return new ValueEnum();
	}
}
