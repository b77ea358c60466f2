/*
 * Builds small ReachabilityGraphs from edge lists and checks strong components, the DAG of
 * components with its reach counts, the deletion of printed trees, and dominator trees. graph adds
 * every vertex before the edges and calls complete before any query is made. Component numbers are
 * read through dag, which maps a vertex id to its DAG node.
 */
package com.ibm.jvm.ras.findroots;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GraphTest {

    /** Vertices 1..n of size 1; edges as from, to pairs. */
    static ReachabilityGraph graph(int n, int... edges) {
        ReachabilityGraph g = new ReachabilityGraph();
        // Each vertex has size 1, so reach counts equal object counts.
        for (int i = 1; i <= n; i++) g.addVertex(i, 1);
        for (int i = 0; i < edges.length; i += 2) g.addEdge(edges[i], edges[i + 1]);
        g.complete();
        return g;
    }

    static int dag(ReachabilityGraph g, int id) {
        return g.dagIndex[g.idToIndex(id)];
    }

    @Test
    void strongComponentsCondenseCyclesIntoADag() {
        // 1 -> 2 -> 3 -> 2, 3 -> 4, 5 -> 5, 5 -> 4, and the edge 1 -> 2 given twice
        ReachabilityGraph g = graph(5, 1, 2, 2, 3, 3, 2, 3, 4, 5, 5, 5, 4, 1, 2);
        // The components are {1}, {2, 3}, {4} and {5}, whatever the repeated edge and the
        // self-loop on 5.
        StrongComponentsGraph sc = g.findStrongComponents();
        assertEquals(5, sc.size);    // pseudo-root and four components
        assertEquals(dag(g, 2), dag(g, 3));
        assertNotEquals(dag(g, 1), dag(g, 2));
        // The cycle 2-3 makes a component of size 2; the self-loop leaves 5 alone.
        assertEquals(2, sc.dagSizes.get(dag(g, 2)));
        assertEquals(1, sc.dagSizes.get(dag(g, 5)));
        assertEquals(2, sc.getChildCount(0));    // roots {1} and {5}
        assertFalse(sc.isNotRoot.get(dag(g, 1)));
        // Component {4} has incoming edges, from {2, 3} and {5}, so it is not a root.
        assertTrue(sc.isNotRoot.get(dag(g, 4)));

        sc.deleted.set(0);
        sc.transitiveClosure();
        assertEquals(4, sc.reach[dag(g, 1)]);    // objects: itself, {2,3} and {4}
        // {5} reaches itself and {4}: 2.
        assertEquals(2, sc.reach[dag(g, 5)]);
        assertEquals(1, sc.reach[dag(g, 4)]);

        // a printed tree is deleted and weighs nothing in the next round
        sc.deleteTree(dag(g, 1));
        sc.sizeMatters = true;
        sc.transitiveClosure();
        assertEquals(0, sc.reach[dag(g, 1)]);
        assertEquals(1, sc.reach[dag(g, 5)]);    // itself: {4} went with the tree of 1

        // On the graph itself, 1 reaches 1, 2, 3 and 4, and 3 reaches 3, 2 and 4; 1 is the biggest
        // root because it reaches 4 objects against 2 for 5.
        assertEquals(4, g.reachFrom(1));
        assertEquals(3, g.reachFrom(3));
        assertEquals(1, g.getBiggestRoot());
    }

    @Test
    void dominatorsOfADiamondWithALoop() {
        // 1 -> 2, 1 -> 3, 2 -> 4, 3 -> 4, 4 -> 5, 5 -> 4, 5 -> 6
        ReachabilityGraph g = graph(6, 1, 2, 1, 3, 2, 4, 3, 4, 4, 5, 5, 4, 5, 6);
        // 2 and 3 are each entered only from 1, and 4 is entered from both, so 1 is the immediate
        // dominator of all three; 5 hangs under 4 and 6 under 5, which gives 6 reached from 1 and
        // 3 from 4.
        ReachabilityGraph d = g.findDominators(1);
        assertEquals(3, d.getChildCount(1));    // 2, 3 and 4
        assertTrue(d.isLeaf(2));
        assertEquals(5, d.getChildren(4).nextInt());
        assertEquals(6, d.getChildren(5).nextInt());
        assertEquals(6, d.reachFrom(1));
        assertEquals(3, d.reachFrom(4));
        // the graph it came from keeps its edges
        assertEquals(2, g.getChildCount(1));
    }
}
