package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;

/** Test effigy over one Node structure, for the list iterator. */
public class NodeEffigy extends Effigy {

    public NodeEffigy(DataObject node, AddressSpaceProxy context) {
        super(node, context);
    }
}
