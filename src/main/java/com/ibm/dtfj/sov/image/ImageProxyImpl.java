/*
 * Base for dump images that keeps a DescriptorManager of native structure layouts and answers
 * getDescriptor from it. initStructures fills the manager from the dump, and
 * loadExternalStructures adds definitions from another file to the same manager.
 */
package com.ibm.dtfj.sov.image;

import com.ibm.dtfj.sov.data.DataObjectDescriptor;
import com.ibm.dtfj.sov.data.DescriptorManager;
import com.ibm.dtfj.sov.nativeXML.Generator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

public abstract class ImageProxyImpl  {

	DescriptorManager myDescriptorManager;
	
	File nativeStructureFile = null;

	
	public ImageProxyImpl(){
		myDescriptorManager = new DescriptorManager();
	}
	
	/**
	 * Order matters: the structures are first written from the dump into nativeFile, then read
	 * back, and only then checked for ClassCacheEntry and ClassLoaderShadow, falling back to the
	 * clData.xml resource. The cast in the generator call means a subclass must also implement
	 * ImageProxy, or a ClassCastException follows.
	 */
	public void initStructures(File nativeFile) throws FileNotFoundException, IOException{

		nativeStructureFile = nativeFile;
		Generator.extractFromDump((ImageProxy) this, new PrintStream( new FileOutputStream(nativeStructureFile)));
		// read from external file
		myDescriptorManager.loadConfiguration(nativeStructureFile);
		
		// if ClassCacheEntry or ClassLoaderShadow are not in the list of 
		// native structures from the dump then read from clData.xml in the jar
		if (myDescriptorManager.getDescriptor("ClassCacheEntry") == null ||
				myDescriptorManager.getDescriptor("ClassLoaderShadow") == null){
			InputStream coreDataDefs = getClass().getResourceAsStream("/clData.xml");
			if(coreDataDefs != null){
				getClass().getResource("/clData.xml");

				myDescriptorManager.loadConfiguration(coreDataDefs);
			} else {
				System.err.println("WARNING: No ClassLoader structure definitions found in dump.\n" + 
						"         No default definitions found in jar file.\n" + 
				"         ClassLoader data will not be reported");
			}
		
		} 
	}
	
	
	public void loadExternalStructures(File nativeFile){
		myDescriptorManager.loadConfiguration(nativeFile);
	}
	
	public DataObjectDescriptor getDescriptor(String structureName){
		return(myDescriptorManager.getDescriptor(structureName));
	}
	
}
