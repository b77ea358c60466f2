package com.ibm.jvm.ras.findroots;

/**
 * A Visitor that compares two subtrees of a graph during the traversal.
 */
public abstract class CompareVisitor extends Visitor {

   /**
    * Compare the subtrees of the graph that start at the two given vertex id's.
    *
    * @param id1 vertex id of a vertex in the graph
    * @param id2 vertex id of a vertex at the same relative position as id1
    * @returns   whether the two subtrees rooted at id1 and id2 are the same
    */
   public boolean compare(int id1, int id2) {
     // By default every pair of vertices counts as matching. Subclasses narrow this.
     return true;
     }

   /**
    * Return whether we should continue traversing from fromId to toId.
    *
    * @param fromId the vertex id the path starts from
    * @param toId   the vertex id the path leads to
    * @returns      whether to continue the traversal along the path
    */
   public boolean continueSearch(int fromId, int toId) {
     // By default every edge is followed.
     return true;
     }

   }
