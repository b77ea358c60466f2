/*
 * Describes one field of a dumped class by reading its field block, at address fb in the owning
 * class's address space, at fixed offsets: signature at +4, name at +8, access flags at +12, type
 * flags at +14, shared class id at +16 and static value offset at +20.
 */
package com.ibm.jvm.ras.svcdump;

public class HeapField extends Base {
	char type;
	int offset;
	HeapClass cl;
	int fb;

	/**
	 * Caches the type as the first signature character; offset comes from
	 * HeapClass.fbStaticValueAddress, which falls back to the word at fb+20 if the shared mirror
	 * lookup throws.
	 */
	HeapField(HeapClass cl,int fb){
		this.cl = cl;
		this.fb = fb;
		try {
			this.type = cl.fbFieldType(fb);
			this.offset = cl.fbStaticValueAddress(fb);
		}
		catch (Exception e){
			throw new Error("Unexpected exception: " + e);
		}
	}


	public String fbName() throws Exception {
		int name = cl.space.readInt(fb+8);
		return cl.space.readString(name);
	}
	public String fbSignature() throws Exception {
		int sig = cl.space.readInt(fb+4);
		return cl.space.readString( sig);
	}
	public boolean fbIsStatic() throws Exception {
		return (cl.space.readUnsignedShort(fb+12) & 8) != 0;
	}
	public boolean fbIsReference() throws Exception {
		return (cl.space.readUnsignedShort(fb+14) & 2) != 0;
	}

	public int fbSharedClassID() throws Exception {
		return cl.space.readInt(fb+16);
	}
	public boolean fbIsShared() throws Exception {
		return fbSharedClassID() != 0;
	}
	public boolean fbIsFinal() throws Exception {
		return (cl.space.readUnsignedShort(fb+12) & 0x10) != 0;
	}

	public int fbSharedStaticValueAddress() throws Exception {
	   	return cl.eeClStaticMirrorsSlot(fbSharedClassID(),fbStaticValueOffset());
	}
	public int fbStaticValueOffset() throws Exception {
		return cl.space.readInt(fb+20);
	}

   	/**
   	 * A nonzero shared class id resolves through the class's static mirror table; unlike the
   	 * HeapClass version, lookup failures propagate.
   	 */
   	public int fbStaticValueAddress() throws Exception {
		if (fbIsShared())
			return fbSharedStaticValueAddress();
		else
			return cl.space.readInt(fb+20);
	}



	public String toString(){
		try {
			String s = fbName() + " " + fbSignature();
			// Only static reference fields get their stored value appended.
			if (fbIsStatic() && fbIsReference()){
				int u_value_addr = fbStaticValueAddress();
				int u_value = cl.space.readInt(u_value_addr);
				s += " (value = 0x" + hex(u_value) + ")";
			}
			return s;
		}
		catch (Exception e){
			e.printStackTrace(System.out);
			throw new Error("error getting fbName: " + e);
		}
	}
}
