package com.ibm.dtfj.sov.sdffReader;

/**
 * Section types and eyecatchers of SDFF files: the ones the dump viewer's SDFF reader and writer
 * use.
 */
public class SdffConstants extends com.ibm.jvm.ras.dump.sdff.SdffConstants
{
}
