package com.ibm.jvm.ras.dump.format;

import com.ibm.jvm.ras.dump.plugins.DvClassCommands;
import com.ibm.jvm.ras.dump.plugins.DvObjectsCommands;
import com.ibm.jvm.ras.dump.plugins.HeapVisitor;

import java.util.Vector;

/**
 * This is a utility class provided for heap traversal.
 * visitAllObjects( HeapVisitor hv ) is provided as a way for plugins to easily traverse the heap
 * by invoking the appropriate methods from the visitor (as required) for every object found
 * on the heap
 *
 */
public class HeapUtil
{
    
    private HeapUtil() {}
    
    /**
     * Calls the visitor for every instance recorded in the names index, class by class in the
     * index's order.
     */
    public static void visitAllObjects( HeapVisitor hv ) {
        //walk entire heap...
        Vector allKnownHeapClasses = DvObjectsCommands.namesIndexFile.getAllClassNames();
        
        String currentClass = "";
        
        int[] classRefOffsets = null;

        for( int ii = 0; ii < allKnownHeapClasses.size(); ii++ ) {
            String theClassName = (String) allKnownHeapClasses.get(ii);
            
            long instanceSize = 0;
            long[] addresses = DvObjectsCommands.namesIndexFile.getInstancesForClass(theClassName);
            
            
            if ( ! theClassName.startsWith("array ") ) {
                // Size and reference offsets are looked up again only when the class name differs
                // from the previous one.
                if ( ! theClassName.equals(currentClass) ) {
                    instanceSize = DvObjectsCommands.namesIndexFile.getInstanceSizeForClass(theClassName);
                    classRefOffsets =  DvClassCommands.getClassRefOfsets(theClassName, DvConsole.theDump);
                    currentClass = theClassName;
                }
            } else {
                // Names starting with "array " get no offsets, so they reach neither visitObject
                // nor visitArray.
                classRefOffsets = null;
            }
            
            // A class with no recorded instances is skipped.
            if ( null != addresses )
            {
                for( int kk = 0; kk < addresses.length; kk++ ) {
                    if ( theClassName.startsWith("arrObj ") || theClassName.startsWith("array ") ) {
                        instanceSize = DvObjectsCommands.getObjectLength( addresses[kk] );
                    }
                    // objects with reference offsets are visited as objects, object arrays as arrays
                    if ( null != classRefOffsets ) {
                        hv.visitObject(theClassName, addresses[kk], classRefOffsets);
                    }
                    else if ( theClassName.startsWith("arrObj ") ) {
                        hv.visitArray(theClassName, addresses[kk] );
                    }
                }
               
            }
        }
    }
}
