package com.ibm.jvm.ras.dump.sdff;

import com.ibm.jvm.ras.dump.format.DvEnvData;
import com.ibm.jvm.ras.dump.format.DvUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * The ENVDATA subsection of a process: long length, eyecatcher, long count, then per variable
 * long length and "NAME=VALUE" padded to 8 bytes, and a trailing long -1 (no metadata).
 */
public class SDFFEnvData extends DvEnvData
{
    String[] environment;

    public SDFFEnvData(String[] environment)
    {
        this.environment = environment;
    }

    public String[] getEnvironment()
    {
        return environment;
    }

    /**
     * Reads the subsection at offset; a read error keeps the variables read so far.
     */
    public static SDFFEnvData loadFromFile(long offset, RandomAccessFile raf)
    {
        Vector env = new Vector();
        try {
            raf.seek(offset + 16);
            long count = raf.readLong();
            for (long i = 0; i < count; i++) {
                byte[] b = new byte[(int)raf.readLong()];
                raf.readFully(b);
                env.add(new String(b, "ASCII"));
                raf.skipBytes((8 - b.length % 8) % 8);
            }
        } catch (IOException e) {
            DvUtils.errorMsg("IOException in SDFFEnvData: loadFromFile", 0);
        }
        return new SDFFEnvData((String[])env.toArray(new String[env.size()]));
    }

    /**
     * Writes the subsection with length 0: SDFFProcess.printSdff sets it.
     */
    public void printSdff(Sdff o) throws IOException
    {
        o.writeLong(0L);
        o.write(SdffConstants.SEGMENT_Eye_SdffEnvData.getBytes());
        o.writeLong(environment.length);
        for (int i = 0; i < environment.length; i++) {
            o.writeString(environment[i]);
        }
        o.writeLong(-1L);
    }
}
