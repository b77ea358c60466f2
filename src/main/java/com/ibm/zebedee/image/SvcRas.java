package com.ibm.zebedee.image;

import com.ibm.dtfj.sov.java.Ras;
import com.ibm.jvm.ras.dump.format.DvRas;

/**
 * The RAS anchor of an svcdump, as the svcdump reader found it.
 */
class SvcRas extends Ras
{
	SvcRas(SvcImageImpl image, DvRas ras)
	{
		jvmRas = ras.jvmRas;
	}
}
