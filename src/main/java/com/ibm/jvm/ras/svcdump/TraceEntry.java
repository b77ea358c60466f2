/*
 * Holds one trace record's function name, type string, psw, tcb, tod and offset, storing "unknown"
 * in place of a null name or type.
 */
package com.ibm.jvm.ras.svcdump;

public class TraceEntry extends Base {
    String functionName;
    String typeString;
    int psw;
    int tcb;
    long tod;
    int offset;

    TraceEntry(String name, String typ, int psw, int tcb, long tod, int offset) {
	functionName = name;
	if (functionName == null) functionName = "unknown";
	typeString = typ;
	if (typeString == null) typeString = "unknown";
	this.psw = psw;
	this.tcb = tcb;
	this.tod = tod;
	this.offset = offset;
    }
}
