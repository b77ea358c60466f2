/*
 * Holds one int field, set to 1, and nothing else.
 */
package com.ibm.jvm.ras.dumpviewer;

public class MemRange
{
   int i = 1;
}
