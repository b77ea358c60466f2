/*
 * Folds the object graph into a class-level graph after parsing: each record adds one to the
 * vertex for its classId, and each resolvable reference becomes an edge between the classIds of
 * the two records. getName is overridden so names are decoded from a classId rather than looked up
 * by heapdump id.
 */
package com.ibm.jvm.ras.findroots;

import com.ibm.jvm.ras.util.IntEnumeration;

public class PrintClassTree extends PrintBase {
    int depth;

    public static void main (String[] args){
       PrintClassTree t = new PrintClassTree();
       System.err.println("do not use for now");
       System.exit(1);
       t.start(args, "PrintClassTree");
    }

    protected void parseEnd(){
        super.parseEnd();

        ReachabilityGraph classGraph = new ReachabilityGraph();

        // dagIndex 0 for root
        classGraph.idToIndex(0);

        for(int i=0; i<ids.size(); i++){
            int ref = ids.get(i);
            int classId = classId(i);
            classGraph.addToVertex(classId, 1);

            IntEnumeration e = graph.getChildren(ref);
            while (e.hasMoreElements()){
                int cref = e.nextInt();
                // References to ids not in the parallel arrays, such as excluded objects, are
                // reported and skipped.
                int index = ids.indexOf(cref);
                if (index==-1){
                    // can still get these!
                    System.out.println("Warning! could not resolve reference 0x"+hex(cref));
                } else {
                    classGraph.addEdge(classId, classId(index));
                }
            }
        }
    }

    public String getName(int i){
       return getClassName(i);
    }
}
