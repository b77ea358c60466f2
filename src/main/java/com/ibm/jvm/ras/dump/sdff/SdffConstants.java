/*
 * Holds the SDFF section type numbers and eyecatchers used when reading and writing dumps.
 */
package com.ibm.jvm.ras.dump.sdff;

/**
 * Section types and eyecatchers of the SDFF dump format. Every eyecatcher is 8 ASCII bytes.
 */
public class SdffConstants
{
    /**
     * Section types are compared against a header's sectionType; SDFFDump requires the head type
     * at offset 0 and finds the others by walking the headers.
     */
    public static final int SEGMENT_SdffHead = 0;
    public static final int SEGMENT_Sdffprth = 1;
    public static final int SEGMENT_Sdffmmap = 2;
    public static final int SEGMENT_Sdffmem = 3;
    public static final int SEGMENT_SdffRas = 4;

    public static final long VERSION1_0_0 = 1;

    public static final String SEGMENT_Eye_SdffHead = "SDFFHEAD";
    public static final String SEGMENT_Eye_SdffPrth = "SDFFPRTH";
    public static final String SEGMENT_Eye_SdffMmem = "SDFFMMAP";
    public static final String SEGMENT_Eye_SdffMem = "SDFFMEM ";
    public static final String SEGMENT_Eye_SdffRas = "SDFFRAS ";

    /**
     * Shorter names are space-padded to 8 bytes, and checkEye compares all 8, so the spaces are
     * part of the match.
     */
    public static final String SEGMENT_Eye_SdffAs = "ADDRSPC ";
    public static final String SEGMENT_Eye_SdffProc = "PROCESS ";
    public static final String SEGMENT_Eye_SdffThread = "THREAD  ";
    public static final String SEGMENT_Eye_SdffRegister = "REGISTER";
    public static final String SEGMENT_Eye_SdffJstackTr = "JSTACKTR";
    public static final String SEGMENT_Eye_SdffNstackTr = "NSTACKTR";
    public static final String SEGMENT_Eye_SdffEnvData = "ENVDATA ";
    public static final String SEGMENT_Eye_SdffLoaded = "LOADED  ";
    public static final String SEGMENT_Eye_SdffMeta = "METADATA";
}
