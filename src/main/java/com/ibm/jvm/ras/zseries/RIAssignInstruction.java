package com.ibm.jvm.ras.zseries;

/**
 * Base for RI forms that overwrite r1: the constructor clears r15PointsToEntry when r1 is 15, then
 * kills r1.
 */
public abstract class RIAssignInstruction extends RIInstruction {
    
	RIAssignInstruction(Engine engine, int word) {
	    this.engine = engine;
	    this.word = word;
		if (r1() == 15) engine.r15PointsToEntry = false;
		engine.killRegister(r1());
	}

}
