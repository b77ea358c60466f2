package com.ibm.jvm.ras.svcdump;

public final class StackSegment {
    public int lower, upper;
/* some segments are C stacks that need to be scanned, some are downward Java stacks. */
    public boolean isDownStack;
    public StackSegment(int lower, int upper, boolean isDownStack) {
	this.lower = lower;
	this.upper = upper;
	this.isDownStack = isDownStack;
    }
    /**
     * lower is inclusive and upper is exclusive.
     */
    public boolean contains(int address) {return address >= lower && address < upper;}
}
