package com.ibm.dtfj.image.sov;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.Image;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.image.ImageProxy;
import com.ibm.dtfj.sov.image.ImageProxyImpl;
import com.ibm.dtfj.sov.image.UnsupportedFormatException;
import com.ibm.dtfj.sov.sdffReader.SDFFDump;
import com.ibm.zebedee.image.SvcImageImpl;

import java.io.File;
import java.io.IOException;

/**
 * Opens a dump as an Image: an SDFF file (flat or archive) or else a z/OS svcdump.
 */
public class ImageFactory
{
	public Image getImage(File file) throws IOException
	{
		ImageProxyImpl proxy;
		Exception reason = null;
		try {
			proxy = new SDFFDump(file);
		} catch (UnsupportedFormatException e) {
			proxy = null;
			reason = e;
		} catch (CorruptDataException e) {
			throw (IOException)new IOException(file + " is a corrupt SDFF dump").initCause(e);
		} catch (RuntimeException e) {
			// an archive whose manifest is not an SDFF one
			proxy = null;
			reason = e;
		}
		if (proxy == null) {
			try {
				proxy = new SvcImageImpl(file);
			} catch (UnsupportedFormatException e) {
				// the SDFF reader's reason is the cause, the svcdump reader's is kept beside it
				IOException ioe = (IOException)new IOException(file + " is neither an SDFF dump nor an svcdump").initCause(reason);
				ioe.addSuppressed(e);
				throw ioe;
			}
		}
		File xml = File.createTempFile("sov", ".xml");
		xml.deleteOnExit();
		proxy.initStructures(xml);
		String platform = ((ImageProxy)proxy).getSystemType().toLowerCase();
		if (platform.equals("os390")) {
			platform = "zos";
		}
		return (Image)Effigy.create("ImageEffigy", proxy, null, platform);
	}
}
