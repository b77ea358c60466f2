package com.ibm.jvm.ras.dump.plugins;

import com.ibm.jvm.ras.dump.format.CTypeObject;
import com.ibm.jvm.ras.dump.format.DvAddress;
import com.ibm.jvm.ras.dump.format.DvAddressException;
import com.ibm.jvm.ras.dump.format.DvAddressSpace;

// This class has been written to model the 'closed' structure 'chunk' in the DV plugin.

public class Chunk {

  static STGlobalData sTGlobalData;
private Chunk(){
				 }
				 
  static CTypeObject chunkCTO = null;
 
  

  //Gets the header address given the chunk pointer as a long;
  public static long getHeader(long chunkPtr){

     return getField("header", chunkPtr);	 
  }
  
  //Gets the next address given the chunk pointer as a long;
  public static long getNext(long chunkPtr){
     return getField("next", chunkPtr);	 
  }   

 /**
  * Reads the pointer stored in the named field of the 'chunk' structure at chunkPtr in the current
  * address space. Returns 0 when the field is missing or unreadable.
  */
 private static long getField(String fieldName,long chunkPtr){
   // Fetched on every call so the address space in use right now is the one read.
   sTGlobalData = STGlobalData.getSTGlobalData();
   //Initialise
   DvAddressSpace dvAS = sTGlobalData.getCurrentAddressSpace();

	//Create a CTO of type 'chunk'
	chunkCTO = new CTypeObject("chunk",dvAS.createAddress(chunkPtr),dvAS);

	//Get the relevant field
	CTypeObject headerCTO = null;
	if (null != chunkCTO){
	      headerCTO = chunkCTO.getField(fieldName);
	}
	DvAddress headerAddr = null;
	long returnLong = 0;
	if (null != headerCTO){
		try{
		     // The field holds a pointer, so its contents are read rather than its own address.
		     headerAddr = dvAS.readPointer(dvAS.createAddress(headerCTO.getAddr()));
		}catch (DvAddressException dvae){}				//An unreadable field yields 0
        }	
	if (null != headerAddr){
	
	   returnLong = headerAddr.getAddressAsLong();  
	}
	
	return returnLong;
			     
 }

}
