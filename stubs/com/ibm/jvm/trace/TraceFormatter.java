package com.ibm.jvm.trace;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the JVM's trace formatter, the program the dump viewer pipes extracted trace
 * through. It reads a trace file as the viewer extracts it (the TraceFileHeader: eyecatcher
 * "UTTH", int length, int bufferSize, in the dump's byte order; then trace records of bufferSize
 * bytes each: long sequence, int nextEntry, 4 bytes padding, then the trace points as
 * NUL-terminated texts) and writes one line per record: its sequence number and its trace points.
 * Usage: java com.ibm.jvm.trace.TraceFormatter &lt;extracted.trc&gt; &lt;formatted file&gt;
 */
public class TraceFormatter
{
	public static void main(String[] args) throws IOException
	{
		if (args.length != 2) {
			System.err.println("Usage: java com.ibm.jvm.trace.TraceFormatter <trace file> <formatted file>");
			System.exit(1);
		}
		format(args[0], args[1], System.out);
	}

	/**
	 * Writes the formatted lines to the file out and to echo.
	 * @return the number of records
	 */
	public static int format(String in, String out, PrintStream echo) throws IOException
	{
		DataInputStream dis = new DataInputStream(new FileInputStream(in));
		byte[] b = dis.readAllBytes();
		dis.close();
		ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
		int length = bb.getInt(4);
		if (length <= 0 || length > b.length) {
			bb.order(ByteOrder.BIG_ENDIAN);
			length = bb.getInt(4);
		}
		int bufferSize = bb.getInt(8);
		PrintWriter pw = new PrintWriter(new FileWriter(out));
		int records = 0;
		for (int pos = length; pos + bufferSize <= b.length; pos += bufferSize) {
			StringBuffer line = new StringBuffer("0x" + Long.toHexString(bb.getLong(pos)));
			for (int p = pos + 16, end = pos + bufferSize; p < end && b[p] != 0;) {
				int e = p;
				while (e < end && b[e] != 0) {
					e++;
				}
				line.append(' ').append(new String(b, p, e - p));
				p = e + 1;
			}
			pw.println(line);
			echo.println(line);
			records++;
		}
		pw.close();
		echo.flush();
		return records;
	}
}
