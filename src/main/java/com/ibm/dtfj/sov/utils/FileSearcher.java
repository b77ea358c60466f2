package com.ibm.dtfj.sov.utils;

import java.io.IOException;
import java.io.RandomAccessFile;

public class FileSearcher
{
	private static final int BUFSIZE = 4096;

	// Returns the file offset of b between startpoint and endpoint, testing
	// candidate offsets in steps of maxOffset, or -1 if not found
	public static long findNextInFile(RandomAccessFile core, byte[] b, long startpoint, long endpoint, int maxOffset) throws IOException
	{
		Trace.writeToTrace("findNextInFile entry what=" + new String(b) + " startpoint=0x" + Long.toHexString(startpoint) + " endpoint=0x" + Long.toHexString(endpoint));
		// maxOffset 0 tests every offset; otherwise only every maxOffset-th offset is tested.
		int next = (0 == maxOffset) ? 1 : maxOffset;

		// Example: startpoint 10 with step 8 starts at 10 + 6 = 16.
		long filepos = startpoint + (next - startpoint % next) % next;

		try
		{
			while (filepos <= endpoint)
			{
				Trace.writeToTrace(" Reading from file at offset 0x" + Long.toHexString(filepos));
				byte buf[] = new byte[BUFSIZE];
				core.seek(filepos);
				int i = core.read(buf);

				if (-1 == i)
					return -1;

				int j = 0;

				// Last start in this buffer that leaves room for the whole pattern and stays
				// within endpoint; 4096 bytes read with a 4-byte pattern gives 4092.
				int check = (int)Math.min(i - b.length, endpoint - filepos);

				while (j <= check)
				{
					boolean bigO = false;
					for (int k = 0; k != b.length; ++k)
					{
						if (b[k] != buf[k + j])
						{
							bigO = true;
							break;
						}
					}

					if (false == bigO)
					{
						return filepos + j;
					}
					j += next;
				}
				// continue from the first offset not yet tested, always moving on
				filepos += Math.max(j, next);

			}
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			// Any index past the buffer ends the search as not found.
			Trace.writeToTrace("findNextInFile caught ArrayIndexOutOfBoundsException");
			return -1;
		}
		return -1;
	}

}
