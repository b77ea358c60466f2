package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.sov.SovJavaObject;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.data.StructuredDataLocator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaObjectProxy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Effigy for {@link com.ibm.dtfj.sov.java.JavaObjectProxy}
 */
public class JavaObjectEffigy extends Effigy implements SovJavaObject {

	/**
	 * Fully qualified name of the proxy class this effigy wraps, kept as a string.
	 */
	public static final String ProxyClassName = "com.ibm.dtfj.sov.java.JavaObjectProxy";

	protected JavaObjectProxy myproxy;

	protected StructuredDataLocator MyDataLocator = null;

	/**
	 * get proxy
	 * 
	 * @return proxy associated with this object
	 */
	public JavaObjectProxy getProxy() {
		return myproxy;
	}

	/**
	 * Constructor
	 * 
	 * @param p
	 *            proxy
	 * @param context
	 *            AddressSpaceProxy
	 */
	public JavaObjectEffigy(JavaObjectProxy p, AddressSpaceProxy context) {
		super(context);
		this.myproxy = p;
		// super(context) has to run first, so the null check follows it. A null proxy fails here
		// rather than on a later getter call.
		if (myproxy == null) {
			throw new NullPointerException("JavaObjectEffigy Constructor: proxy is null.");
		}
	}

	/**
	 * Get hashcode representing this JavaObject. This is the proxy's hashcode.
	 */
	public int hashCode() {
		return myproxy.hashCode();
	}

	/**
	 * Are two JavaObjects equal? This is determined by comparing JavaObjects'
	 * Proxies
	 */
	public boolean equals(Object obj) {
		return myproxy.equals(obj);
	}

	/**
	 * implements
	 * {@link com.ibm.dtfj.java.sov.SovJavaObject#arraycopy(int, Object, int, int)}
	 * @throws MemoryAccessException 
	 * @throws CorruptDataException 
	 */	
	public void arraycopy(int srcPos, Object dst, int dstPos, int length) throws MemoryAccessException, CorruptDataException {
		myproxy.arraycopy(srcPos, dst, dstPos, length);
	}
	
	private int myArraySize;
	/**
	 * An int has no unset value, so this flag records whether the size was read. A size of zero is
	 * cached like any other value.
	 */
	private boolean isSetArraySize = false;

	/**
	 * implements
	 * {@link com.ibm.dtfj.java.JavaObject#getArraySize()}
	 * @throws CorruptDataException 
	 * @see com.ibm.dtfj.sov.java.JavaObjectProxy#getArraySize()
	 */
	public int getArraySize() throws CorruptDataException {
		// The flag is set only after the proxy returns. If the proxy throws CorruptDataException,
		// nothing is cached and the next call asks the proxy again.
		if (!isSetArraySize) {
			myArraySize = myproxy.getArraySize();
			isSetArraySize = true;
		}
		return myArraySize;
	}
	
	private long myHashcode;
	private boolean isSetHashcode = false;

	/**
	 * implements
	 * {@link com.ibm.dtfj.java.JavaObject#getHashcode()}
	 * @see com.ibm.dtfj.sov.java.JavaObjectProxy#getHashcode()
	 */
	public long getHashcode() throws DataUnavailable, CorruptDataException {
		// If the proxy throws DataUnavailable or CorruptDataException, the flag stays false, so
		// the read is tried again on the next call.
		if (!isSetHashcode) {
			myHashcode = myproxy.getHashcode();
			isSetHashcode = true;
		}
		return myHashcode;
	}
	
	private ImagePointerEffigy myID = null;

	/**
	 * implements
	 * {@link com.ibm.dtfj.java.JavaObject#getID()}
	 * @see com.ibm.dtfj.sov.java.JavaObjectProxy#getID()
	 */
	public ImagePointer getID() {
		// Reference caches use null to mean not yet fetched. A null result from create is not
		// remembered, so the lookup repeats on every call.
		if (myID == null) {
			// The effigy class is chosen by name and the context's platform name. The cast throws
			// ClassCastException if the created object is not an ImagePointerEffigy.
			myID = (ImagePointerEffigy) Effigy.create("ImagePointerEffigy", myproxy.getID(), context, context.getPlatformName());
		}
		return myID;
	}
	
	private JavaClassEffigy myJavaClass = null;

	/**
	 * implements
	 * {@link com.ibm.dtfj.java.JavaObject#getJavaClass()}
	 * @see com.ibm.dtfj.sov.java.JavaObjectProxy#getJavaClass()
	 */
	public JavaClass getJavaClass() throws CorruptDataException {
		if (myJavaClass == null) {
			// If the proxy throws CorruptDataException, myJavaClass stays null and the next call
			// tries again.
			myJavaClass = (JavaClassEffigy) Effigy.create("JavaClassEffigy", myproxy.getJavaClass(), context, context.getPlatformName());
		}
		return myJavaClass;
	}
	
	private long myPersistentHashcode;
	private boolean isSetPersistentHashcode = false;

	/**
	 * implements
	 * {@link com.ibm.dtfj.java.JavaObject#getPersistentHashcode()}
	 * @see com.ibm.dtfj.sov.java.JavaObjectProxy#getPersistentHashcode()
	 */
	public long getPersistentHashcode() throws DataUnavailable, CorruptDataException {
		if (!isSetPersistentHashcode) {
			myPersistentHashcode = myproxy.getPersistentHashcode();
			isSetPersistentHashcode = true;
		}
		return myPersistentHashcode;
	}
	
	private Iterator mySections = null;
	private List mySectionList = null;

	/**
	 * implements
	 * {@link com.ibm.dtfj.java.JavaObject#getSections()}
	 * @see com.ibm.dtfj.sov.java.JavaObjectProxy#getSections()
	 */
	public Iterator getSections() {
		// The sections are read from the proxy once and kept in a list. Each call returns a new
		// iterator over that list, so callers do not share a position.
		if (mySectionList == null) {
			mySections = myproxy.getSections();
			mySectionList = new ArrayList();
			while (mySections.hasNext()) {
				mySectionList.add(mySections.next());
			}
		}
		return mySectionList.iterator();
	}
	
	private long mySize;
	private boolean isSetSize = false;

	/**
	 * implements
	 * {@link com.ibm.dtfj.java.JavaObject#getSize()}
	 * @see com.ibm.dtfj.sov.java.JavaObjectProxy#getSize()
	 */
	public long getSize() {
		if (!isSetSize) {
			mySize = myproxy.getSize();
			isSetSize = true;
		}
		return mySize;
	}
	
	private boolean myisArray;
	private boolean isSetisArray = false;

	/**
	 * implements
	 * {@link com.ibm.dtfj.java.JavaObject#isArray()}
	 * @throws CorruptDataException 
	 * @see com.ibm.dtfj.sov.java.JavaObjectProxy#isArray()
	 */
	public boolean isArray() throws CorruptDataException {
		if (!isSetisArray) {
			myisArray = myproxy.isArray();
			isSetisArray = true;
		}
		return myisArray;
	}
	
	private String myHeapAttributes = null;

	/**
	 * implements
	 * {@link com.ibm.dtfj.java.JavaObject#getHeapAttributes()}
	 * @throws CorruptDataException 
	 * @see com.ibm.dtfj.sov.java.JavaObjectProxy#getHeapAttributes()
	 */
	public String getHeapAttributes() throws CorruptDataException {
		// A null result from the proxy is not cached, so each call asks the proxy again until it
		// returns a non-null string.
		if (myHeapAttributes == null) {
			myHeapAttributes = myproxy.getHeapAttributes();
		}
		return myHeapAttributes;
	}
	
	/**
	 * Boolean results need a separate flag because false is a valid cached answer. The same
	 * pattern is used for every is... method below.
	 */
	private boolean myisPinned;
	private boolean isSetisPinned = false;

	/**
	 * implements
	 * {@link com.ibm.dtfj.java.JavaObject#isPinned()}
	 * @see com.ibm.dtfj.sov.java.JavaObjectProxy#isPinned()
	 */
	public boolean isPinned() {
		if (!isSetisPinned) {
			myisPinned = myproxy.isPinned();
			isSetisPinned = true;
		}
		return myisPinned;
	}
	
	private boolean myisDosed;
	private boolean isSetisDosed = false;

	/**
	 * implements
	 * {@link com.ibm.dtfj.java.JavaObject#isDosed()}
	 * @see com.ibm.dtfj.sov.java.JavaObjectProxy#isDosed()
	 */
	public boolean isDosed() {
		if (!isSetisDosed) {
			myisDosed = myproxy.isDosed();
			isSetisDosed = true;
		}
		return myisDosed;
	}
	
	private boolean myisSwapped;
	private boolean isSetisSwapped = false;

	/**
	 * implements
	 * {@link com.ibm.dtfj.java.JavaObject#isSwapped()}
	 * @see com.ibm.dtfj.sov.java.JavaObjectProxy#isSwapped()
	 */
	public boolean isSwapped() {
		if (!isSetisSwapped) {
			myisSwapped = myproxy.isSwapped();
			isSetisSwapped = true;
		}
		return myisSwapped;
	}
	
	private boolean myisHashed;
	private boolean isSetisHashed = false;

	/**
	 * implements
	 * {@link com.ibm.dtfj.java.JavaObject#isHashed()}
	 * @see com.ibm.dtfj.sov.java.JavaObjectProxy#isHashed()
	 */
	public boolean isHashed() {
		if (!isSetisHashed) {
			myisHashed = myproxy.isHashed();
			isSetisHashed = true;
		}
		return myisHashed;
	}
	
	private boolean myisMoved;
	private boolean isSetisMoved = false;

	/**
	 * implements
	 * {@link com.ibm.dtfj.java.JavaObject#isMoved()}
	 * @see com.ibm.dtfj.sov.java.JavaObjectProxy#isMoved()
	 */
	public boolean isMoved() {
		if (!isSetisMoved) {
			myisMoved = myproxy.isMoved();
			isSetisMoved = true;
		}
		return myisMoved;
	}
	
	private boolean myisMarked;
	private boolean isSetisMarked = false;

	/**
	 * implements
	 * {@link com.ibm.dtfj.java.JavaObject#isMarked()}
	 * @throws CorruptDataException 
	 * @see com.ibm.dtfj.sov.java.JavaObjectProxy#isMarked()
	 */
	public boolean isMarked() throws CorruptDataException {
		if (!isSetisMarked) {
			// If the proxy throws CorruptDataException, isSetisMarked stays false and the next
			// call asks the proxy again.
			myisMarked = myproxy.isMarked();
			isSetisMarked = true;
		}
		return myisMarked;
	}
	
	private String myLockAttributes = null;

	/**
	 * implements
	 * {@link com.ibm.dtfj.java.JavaObject#getLockAttributes()}
	 * @see com.ibm.dtfj.sov.java.JavaObjectProxy#getLockAttributes()
	 */
	public String getLockAttributes() {
		if (myLockAttributes == null) {
			// As with the heap attributes, the lock attributes string is cached only once it is
			// non-null.
			myLockAttributes = myproxy.getLockAttributes();
		}
		return myLockAttributes;
	}
	
	private boolean myisFlatLocked;
	private boolean isSetisFlatLocked = false;

	/**
	 * implements
	 * {@link com.ibm.dtfj.java.JavaObject#isFlatLocked()}
	 * @see com.ibm.dtfj.sov.java.JavaObjectProxy#isFlatLocked()
	 */
	public boolean isFlatLocked() {
		if (!isSetisFlatLocked) {
			myisFlatLocked = myproxy.isFlatLocked();
			isSetisFlatLocked = true;
		}
		return myisFlatLocked;
	}
	
	private boolean myisContendedFor;
	private boolean isSetisContendedFor = false;

	/**
	 * implements
	 * {@link com.ibm.dtfj.java.JavaObject#isContendedFor()}
	 * @see com.ibm.dtfj.sov.java.JavaObjectProxy#isContendedFor()
	 */
	public boolean isContendedFor() {
		if (!isSetisContendedFor) {
			myisContendedFor = myproxy.isContendedFor();
			isSetisContendedFor = true;
		}
		return myisContendedFor;
	}
	
	private boolean myisInflatedLocked;
	private boolean isSetisInflatedLocked = false;

	/**
	 * implements
	 * {@link com.ibm.dtfj.java.JavaObject#isInflatedLocked()}
	 * @see com.ibm.dtfj.sov.java.JavaObjectProxy#isInflatedLocked()
	 */
	public boolean isInflatedLocked() {
		if (!isSetisInflatedLocked) {
			myisInflatedLocked = myproxy.isInflatedLocked();
			isSetisInflatedLocked = true;
		}
		return myisInflatedLocked;
	}

}
