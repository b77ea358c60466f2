package com.ibm.jvm.ras.zseries;

/**
 * Base for RR forms that overwrite r1: the constructor clears r15PointsToEntry when r1 is 15, then
 * kills r1.
 */
public abstract class RRAssignInstruction extends RRInstruction {
	
	RRAssignInstruction(Engine engine, int word) {
        super(engine, word);
        if (r1() == 15) engine.r15PointsToEntry = false;
        engine.killRegister(r1());
    }

}
