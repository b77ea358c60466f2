/*
 * Int stack over an IntegerArray whose slots are reused: push appends only when depth has reached
 * the array's size, while pop and reset just lower depth. So size reports the highest depth
 * reached, not the current one.
 */
package com.ibm.jvm.ras.util;

public final class IntegerStack {

	IntegerArray stack;
	int depth;

	public IntegerStack() {
		this.stack = new IntegerArray();
	}

	public void push(int value) {		
		if (depth == stack.size()) {
			stack.add(value);
			depth++;
		} else {
			stack.put(depth++, value);
		}
	}

	public int pop() {
		return stack.get(--depth);
	}

	public int peek() {
		return stack.get(depth-1);
	}

	public void put(int value) {
		stack.put(depth-1, value);
	}

	public boolean empty() {
		return depth == 0;
	}

	public int size() {
		return stack.size();
	}

	public int depth() {
		return depth;
	}

	public void reset() {
		depth = 0;
	}
}
