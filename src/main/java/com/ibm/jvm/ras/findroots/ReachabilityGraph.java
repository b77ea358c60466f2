package com.ibm.jvm.ras.findroots;

import com.ibm.jvm.ras.util.IntegerArray;
import com.ibm.jvm.ras.util.IntegerStack;
import com.ibm.jvm.ras.util.SvcdumpProperties;

import java.util.BitSet;

/**
 * The heap's reference graph with the questions the tools ask of it: reachability, the biggest
 * objects and roots, strong components and dominator trees.
 */
public class ReachabilityGraph extends SimpleGraph {

    int maxroots = SvcdumpProperties.getIntProperty("findroots.maxroots", 10);
    int maxdepth = SvcdumpProperties.getIntProperty("findroots.depth", 100);
    int prune = SvcdumpProperties.getIntProperty("findroots.prune", 0);

    // graph index to component index in the StrongComponentsGraph
    int[] dagIndex;

    // per index, the count (or size) of the tree below it, for printTree
    int[] reach;

    String className() {
        return "ReachabilityGraph";
    }

    public void addToVertex(int id, int amount) {
        int index = idToIndex(id);
        vertexSizes.put(index, vertexSizes.get(index) + amount);
    }

    int weight(int index) {
        return sizeMatters ? vertexSizes.get(index) : 1;
    }

    /**
     * The number of vertices reachable from id, itself included, or their total size when size
     * matters.
     */
    public int reachFrom(int id) {
        Integer r = (Integer) dfs(new Visitor() {
            int total;

            public void enterNode(int node, int depth) {
                total += weight(node);
            }

            public Object result() {
                return new Integer(total);
            }
        }, idToIndex(id));
        return r.intValue();
    }

    /**
     * Every id, biggest size first.
     */
    public IntegerArray biggestIds() {
        IntegerArray ids = new IntegerArray();
        IntegerArray sizes = new IntegerArray();
        for (int i = 0; i < size; i++) {
            ids.add(vertexIds.get(i));
            sizes.add(vertexSizes.get(i));
        }
        sizes.reverseSort(ids);
        return ids;
    }

    /**
     * Tarjan's strong components, without recursion. Returns each index's component number; a
     * component gets its number only after every component it reaches, so numbers fall along
     * the edges between components.
     */
    int[] components() {
        int[] comp = new int[size];
        int[] num = new int[size];
        int[] low = new int[size];
        IntegerStack members = new IntegerStack();
        IntegerStack calls = new IntegerStack();
        int counter = 0;
        int ncomp = 0;
        for (int root = 0; root < size; root++) {
            if (num[root] != 0) continue;
            num[root] = low[root] = ++counter;
            comp[root] = -1;
            members.push(root);
            calls.push(root);
            calls.push(0);
            while (!calls.empty()) {
                int pos = calls.pop();
                int node = calls.peek();
                if (pos < children[node].length) {
                    calls.push(pos + 1);
                    int c = children[node][pos];
                    if (num[c] == 0) {
                        num[c] = low[c] = ++counter;
                        comp[c] = -1;
                        members.push(c);
                        calls.push(c);
                        calls.push(0);
                    } else if (comp[c] == -1) {
                        low[node] = Math.min(low[node], num[c]);
                    }
                    continue;
                }
                calls.pop();
                if (low[node] == num[node]) {
                    int m;
                    do {
                        m = members.pop();
                        comp[m] = ncomp;
                    } while (m != node);
                    ncomp++;
                }
                if (!calls.empty()) {
                    int parentPos = calls.pop();
                    int parent = calls.peek();
                    calls.push(parentPos);
                    low[parent] = Math.min(low[parent], low[node]);
                }
            }
        }
        return comp;
    }

    /**
     * The condensation of this graph. Component k (id and index k) holds dagSizes[k] vertices and
     * their count, or total size, as its size; index 0 is a pseudo-root with an edge to every
     * component that has no parent. Components are numbered from the roots down. dagIndex maps
     * each index of this graph to its component.
     */
    public StrongComponentsGraph findStrongComponents() {
        int[] comp = components();
        int n = 0;
        for (int i = 0; i < size; i++) n = Math.max(n, comp[i] + 1);
        int[] counts = new int[n + 1];
        int[] sizes = new int[n + 1];
        dagIndex = new int[size];
        for (int i = 0; i < size; i++) {
            int k = n - comp[i];
            dagIndex[i] = k;
            counts[k]++;
            sizes[k] += weight(i);
        }
        StrongComponentsGraph sc = new StrongComponentsGraph();
        sc.idToIndex(0);
        for (int k = 1; k <= n; k++) {
            sc.addVertex(k, sizes[k]);
            sc.dagSizes.put(k, counts[k]);
        }
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < children[i].length; j++) {
                int k = dagIndex[children[i][j]];
                if (k != dagIndex[i]) {
                    sc.addEdge(dagIndex[i], k);
                    sc.isNotRoot.set(k);
                }
            }
        }
        for (int k = 1; k <= n; k++) {
            if (!sc.isNotRoot.get(k)) sc.addEdge(0, k);
        }
        sc.complete();
        return sc;
    }

    /**
     * The id of the root with the largest reach. Roots are the vertices of components that no
     * other component refers to; the pseudo-root id 0 is passed over.
     */
    public int getBiggestRoot() {
        int[] comp = components();
        BitSet hasParent = new BitSet();
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < children[i].length; j++) {
                if (comp[children[i][j]] != comp[i]) hasParent.set(comp[children[i][j]]);
            }
        }
        int best = 0;
        int bestReach = -1;
        for (int i = 0; i < size; i++) {
            int id = vertexIds.get(i);
            if (id == 0 || hasParent.get(comp[i])) continue;
            // one vertex stands for its whole component
            hasParent.set(comp[i]);
            int r = reachFrom(id);
            if (r > bestReach) {
                best = id;
                bestReach = r;
            }
        }
        return best;
    }

    /**
     * A new graph of the vertices reachable from rootId, with their refs.
     */
    public SimpleGraph getSubgraph(int rootId) {
        final ReachabilityGraph g = new ReachabilityGraph();
        dfs(new Visitor() {
            public void enterNode(int node, int depth) {
                g.addVertex(vertexIds.get(node), refs[node], vertexSizes.get(node));
            }
        }, idToIndex(rootId));
        g.complete();
        return g;
    }

    /**
     * Replaces the edges of the vertices reachable from rootId by the edges of their dominator
     * tree (Cooper, Harvey and Kennedy's iteration over reverse post order).
     */
    public void findDominatorEdges(int rootId) {
        int root = idToIndex(rootId);
        final IntegerArray post = new IntegerArray();
        dfs(new Visitor() {
            public void exitNode(int node, int depth) {
                post.add(node);
            }
        }, root);
        int n = post.size();
        int[] order = new int[size];
        java.util.Arrays.fill(order, -1);
        for (int k = 0; k < n; k++) order[post.get(k)] = k;

        // predecessors among the reachable vertices
        int[][] preds = new int[size][];
        int[] counts = new int[size];
        for (int k = 0; k < n; k++) {
            int[] c = children[post.get(k)];
            for (int j = 0; j < c.length; j++) counts[c[j]]++;
        }
        for (int k = 0; k < n; k++) preds[post.get(k)] = new int[counts[post.get(k)]];
        java.util.Arrays.fill(counts, 0);
        for (int k = 0; k < n; k++) {
            int p = post.get(k);
            int[] c = children[p];
            for (int j = 0; j < c.length; j++) preds[c[j]][counts[c[j]]++] = p;
        }

        int[] idom = new int[size];
        java.util.Arrays.fill(idom, -1);
        idom[root] = root;
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int k = n - 2; k >= 0; k--) {
                int node = post.get(k);
                int newIdom = -1;
                for (int j = 0; j < preds[node].length; j++) {
                    int p = preds[node][j];
                    if (idom[p] == -1) continue;
                    if (newIdom == -1) {
                        newIdom = p;
                        continue;
                    }
                    // walk both up the current tree to their common dominator
                    int a = p;
                    while (a != newIdom) {
                        while (order[a] < order[newIdom]) a = idom[a];
                        while (order[newIdom] < order[a]) newIdom = idom[newIdom];
                    }
                }
                if (idom[node] != newIdom) {
                    idom[node] = newIdom;
                    changed = true;
                }
            }
        }

        for (int k = 0; k < n; k++) refs[post.get(k)] = none;
        for (int k = 0; k < n; k++) {
            int node = post.get(k);
            if (node != root) addEdge(vertexIds.get(idom[node]), vertexIds.get(node));
        }
        complete();
    }

    /**
     * A new graph of the vertices reachable from rootId whose edges form their dominator tree.
     */
    public ReachabilityGraph findDominators(int rootId) {
        ReachabilityGraph g = (ReachabilityGraph) getSubgraph(rootId);
        g.findDominatorEdges(rootId);
        return g;
    }

    /**
     * Sums the count (or size) of each vertex's tree below start into reach.
     */
    void sumTree(int start, BitSet completed) {
        dfs(new Visitor() {
            public void enterNode(int node, int depth) {
                reach[node] = weight(node);
            }

            public void visitChildAtExit(int parent, int child, boolean down) {
                if (down) reach[parent] += reach[child];
            }
        }, start, completed);
    }

    /**
     * Prints the tree below rootId, one line per vertex: three spaces per level, the count (or
     * size) of its tree, its address and name. Vertices below prune are left out, and the tree is
     * cut at maxdepth.
     */
    public void printTree(final PrintClient c, int rootId) {
        int start = idToIndex(rootId);
        reach = new int[size];
        sumTree(start, new BitSet());
        printLine(c, start, 0, true);
        dfs(new Visitor() {
            public void visitChild(int id, int child, boolean down, int level) {
                if (reach[child] < prune) return;
                printLine(c, child, level, down);
            }

            public boolean continueSearch(int id, int level) {
                return level < maxdepth && reach[id] > prune;
            }

            public int getCount(int i) {
                return reach[i];
            }

            public boolean sort() {
                return true;
            }
        }, start);
    }

    void printLine(PrintClient c, int index, int level, boolean down) {
        int id = vertexIds.get(index);
        for (int i = 0; i < level; i++) System.out.print("   ");
        System.out.println(reach[index] + " 0x" + c.getAddress(id) + " " + c.getName(id) + (down ? "" : " (already visited)"));
    }

    /**
     * Prints up to maxroots trees, biggest first, each headed "*** doing root r ***". A printed
     * tree is deleted before the next is looked for.
     */
    public void print(PrintClient c) {
        BitSet hasParent = new BitSet();
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < children[i].length; j++) hasParent.set(children[i][j]);
        }
        for (int r = 0; r < maxroots; r++) {
            if (r > 0) System.out.println("");
            System.out.println("*** doing root " + r + " ***");
            System.out.println("");
            reach = new int[size];
            BitSet completed = new BitSet();
            int best = -1;
            for (int i = 0; i < size; i++) {
                if (hasParent.get(i) || deleted.get(i)) continue;
                sumTree(i, completed);
                if (best == -1 || reach[i] > reach[best]) best = i;
            }
            if (best == -1) {
                log("no more roots!");
                break;
            }
            printTree(c, vertexIds.get(best));
            deleteTree(best);
        }
    }
}
