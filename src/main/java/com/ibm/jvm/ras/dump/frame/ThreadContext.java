package com.ibm.jvm.ras.dump.frame;

/**
 * The registers of one thread that the native frame walker starts from.
 */
public class ThreadContext
{
	public long sp;
	public long pc;
	public long bp;
	public long ee;
	public long tid;

	public ThreadContext(long sp, long pc, long bp, long ee, long tid)
	{
		this.sp = sp;
		this.pc = pc;
		this.bp = bp;
		this.ee = ee;
		this.tid = tid;
	}
}
