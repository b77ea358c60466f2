package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImagePointerProxy;
import com.ibm.dtfj.sov.imp.JavaClassEffigy;
import com.ibm.dtfj.sov.java.JavaClassProxy;
import com.ibm.dtfj.sov.java.JavaObjectProxy;

import java.util.Iterator;

/** We need a synthetic array class so we can ask it for the correct name
 * when resolving a classname. 
 *
 */
public class SyntheticArrayClassProxyImpl implements JavaClassProxy {

	/**
	 * Built from a name and component type alone, so it has no ID, no object, no fields, methods
	 * or interfaces, and class loader 0.
	 */
	private String myName;
	private JavaClassProxy myComponentType;
	JavaClassProxy mySuperClass;
	
	public SyntheticArrayClassProxyImpl(String name, JavaClassProxy componentType, AddressSpaceProxy context) throws CorruptDataException {
		this.myName = name;
		// This is usually the class of the elements, but it could be another array
		this.myComponentType = componentType;
		// We need Object as superclass in this classLoader
		JavaClassLoaderProxyImpl myClassLoader = new JavaClassLoaderProxyImpl(componentType.getClassLoader(), context);
		// Object is resolved once, through a loader built from the component type's loader.
		this.mySuperClass = myClassLoader.findClass("java/lang/Object");
	}

	public String getName() throws CorruptDataException {
		return myName;
	}
	
	public JavaClassProxy getComponentType() {
		return myComponentType;
	}


	public Iterator getInterfaces() {
		return new NullIterator();
	}

	public ImagePointerProxy getID() {
		return null;
	}


	public Iterator getDeclaredFields() {
		return new NullIterator();
	}

	public Iterator getDeclaredMethods() {
		return new NullIterator();
	}

	public Iterator getConstantPoolReferences() {
		return new NullIterator();
	}

	public boolean isArray() {
		return true;
	}

	public JavaObjectProxy getObject() {
		// We have no underlying java.lang.Object (yet)
		return null;
	}

	public JavaClassProxy getSuperclass() {
		return mySuperClass;
	}

	public int getModifiers() throws CorruptDataException {
		// For a public component 0x001 the result is 0x411, otherwise 0x410; only the public bit
		// of the component is kept.
		return  0x10   // final
		     | 0x400   // abstract
		     // Follow the componentType with respect to public
		     | ( myComponentType.getModifiers() & 0x1);
	}
	
	public long getClassLoader() throws CorruptDataException {
		return 0;
	}
	
	public int hashCode() {
		// Reverses the byte order of the component hash: 0x12345678 becomes 0x34127856, then
		// 0x78563412. Arrays with equal component types share a hash.
		int classComponentHash = myComponentType.hashCode();
		// Swap the bytes within each 16-bit half
		int swapped = (classComponentHash & 0x00ff00ff ) << 8 | ( classComponentHash & 0xff00ff00 ) >>> 8 ;
		// then swap the two halves and return
		return swapped >>> 16 | swapped << 16;
	}

	/**
	 * Equality looks only at the component type, never the name, and accepts an effigy or a bare
	 * instance.
	 */
	public boolean equals(Object other) {
		boolean result = false;
		if (other instanceof JavaClassEffigy) {
			JavaClassEffigy otherClassProxy = (JavaClassEffigy)other;
            // Get the actual proxy from the effigy
			JavaClassProxy otherClass = otherClassProxy.getProxy();
            // Now try to cast this to the correct form.
			if (otherClass instanceof SyntheticArrayClassProxyImpl) {
				result = ((SyntheticArrayClassProxyImpl)otherClass).getComponentType().equals(myComponentType);
			}
		} else if (other instanceof SyntheticArrayClassProxyImpl) {
		    // Here we try to cast directly to Synthetic. This allows
		    // us to compare classes from local and virtual maps
		    // without getting confused by the equality methods, used
		    // when adding to maps.
		    result = ((SyntheticArrayClassProxyImpl)other).getComponentType().equals(myComponentType);
		}
			
		return result;
	}

}
