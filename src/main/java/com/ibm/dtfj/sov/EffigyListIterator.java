package com.ibm.dtfj.sov;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * Effigies over a linked list of structures in the dump. The head is found by a mapto selector
 * from the owner effigy's structure, and each node is linked to the next by a pointer member.
 * Each node is handed to the effigy class's (DataObject, AddressSpaceProxy) constructor. The list
 * is read once; it ends at a null pointer or at a node seen before, and a node that cannot be
 * read ends it with a CorruptData element.
 */
public class EffigyListIterator implements EffigyIterator {

	private Object owner;
	private String effigyClassName;
	private AddressSpaceProxy context;
	private String mapto;
	private String nextMember;
	private Vector effigies = null;

	/**
	 * @param owner the effigy whose structure the mapto starts from
	 * @param effigyClassName the effigy class for each node (a missing platform class falls back
	 *  to com.ibm.dtfj.sov.imp)
	 * @param context the address space of the list
	 * @param mapto selector of the list head
	 * @param nextMember the pointer member linking a node to the next
	 */
	public EffigyListIterator(Object owner, String effigyClassName, AddressSpaceProxy context, String mapto, String nextMember) {
		this.owner = owner;
		this.effigyClassName = effigyClassName;
		this.context = context;
		this.mapto = mapto;
		this.nextMember = nextMember;
	}

	public Iterator getIterator() {
		if (effigies == null) {
			effigies = new Vector();
			try {
				Class effigyClass = Effigy.forName(effigyClassName);
				DataObject head = new DataObject(((Effigy)owner).getDataObject(), mapto, context);
				String type = head.getDescriptor().getName();
				HashSet seen = new HashSet();
				long address = head.getAddress();
				while (address != 0 && seen.add(new Long(address))) {
					DataObject node = new DataObject(null, type, context);
					node.setAddress(address);
					effigies.add(Effigy.construct(effigyClass, node, context));
					address = node.getMemberAddress(nextMember);
				}
			} catch (CorruptDataException e) {
				effigies.add(e.getCorruptData());
			} catch (Exception e) {
				effigies = null;
				throw Effigy.failure(effigyClassName, e);
			}
		}
		return effigies.iterator();
	}
}
