package com.ibm.jvm.ras.findroots;

import com.ibm.jvm.ras.util.BitSetArray;
import com.ibm.jvm.ras.util.IntEnumeration;
import com.ibm.jvm.ras.util.IntegerArray;
import com.ibm.jvm.ras.util.IntegerMap;
import com.ibm.jvm.ras.util.IntegerStack;
import com.ibm.jvm.ras.util.SortedIntEnumeration;
import com.ibm.jvm.ras.util.SvcdumpProperties;

import java.util.BitSet;
import java.util.Stack;

/**
 * A directed graph of vertices known by id (a heap address). Each vertex also has an index, 0 to
 * size-1, in the order its id was first seen. The public accessors take ids; the traversals and
 * their visitors work on indexes.
 */
public class SimpleGraph extends Base {

    // closure strategies of StrongComponentsGraph; with none set it uses transitiveClosureFast
    static final boolean onlymedium = SvcdumpProperties.getBooleanProperty("findroots.onlymedium", false);
    static final boolean useinterval = SvcdumpProperties.getBooleanProperty("findroots.useinterval", false);
    static final boolean usecomplex = SvcdumpProperties.getBooleanProperty("findroots.usecomplex", false);
    static final boolean usebranches = SvcdumpProperties.getBooleanProperty("findroots.usebranches", false);
    static final boolean uselessmemory = SvcdumpProperties.getBooleanProperty("findroots.uselessmemory", false);

    // runs of set bits narrower than this are summed again rather than cached
    static int pairlimit = SvcdumpProperties.getIntProperty("findroots.pairlimit", 16);

    static boolean nosubgraph = SvcdumpProperties.getBooleanProperty("findroots.nosubgraph", false);

    static final int[] none = new int[0];

    int size;

    // index to id, and index to size
    IntegerArray vertexIds = new IntegerArray();
    IntegerArray vertexSizes = new IntegerArray();

    // id to index
    IntegerMap indexes = new IntegerMap();

    // per index the ids it refers to, as given, and the child indexes that complete() resolves
    int[][] refs = new int[16][];
    int[][] children = new int[16][];

    BitSet deleted = new BitSet();

    boolean recordParents;
    BitSetArray parents;

    PrintClient client;

    boolean exact = SvcdumpProperties.getBooleanProperty("findroots.exact", true);
    boolean sizeMatters = SvcdumpProperties.getBooleanProperty("findroots.sizematters", false);

    String className() {
        return "SimpleGraph";
    }

    void printUsage(String header) {
        if (verbose()) {
            System.out.println("SimpleGraph usage " + header + ":");
            System.out.println("    vertexIds " + vertexIds.memoryUsage());
            System.out.println("    vertexSizes " + vertexSizes.memoryUsage());
            System.out.println("    indexes " + indexes.memoryUsage());
        }
    }

    void setRecordParents(boolean b) {
        recordParents = b;
    }

    public void setPrintClient(PrintClient client) {
        this.client = client;
    }

    /**
     * Appends one vertex slot.
     */
    void createSlot() {
        if (size == refs.length) {
            int[][] r = new int[size * 2][];
            int[][] c = new int[size * 2][];
            System.arraycopy(refs, 0, r, 0, size);
            System.arraycopy(children, 0, c, 0, size);
            refs = r;
            children = c;
        }
        refs[size] = none;
        children[size] = none;
        vertexIds.add(0);
        vertexSizes.add(0);
        size++;
    }

    /**
     * The index of id; a new vertex is made if id has none.
     */
    public int idToIndex(int id) {
        int index = indexes.get(id);
        if (index == -1) {
            index = size;
            createSlot();
            vertexIds.put(index, id);
            indexes.put(id, index);
        }
        return index;
    }

    /**
     * The refs are copied, because the caller may reuse the array.
     */
    public void addVertex(int id, int[] refs, int size) {
        int index = idToIndex(id);
        vertexSizes.put(index, size);
        this.refs[index] = (int[]) refs.clone();
    }

    public void addVertex(int id, int size) {
        vertexSizes.put(idToIndex(id), size);
    }

    /**
     * An edge already present is not added again.
     */
    public void addEdge(int fromId, int toId) {
        int index = idToIndex(fromId);
        int[] r = refs[index];
        for (int i = 0; i < r.length; i++) {
            if (r[i] == toId) return;
        }
        int[] n = new int[r.length + 1];
        System.arraycopy(r, 0, n, 0, r.length);
        n[r.length] = toId;
        refs[index] = n;
    }

    /**
     * Resolves the refs to child indexes. Null refs (0) and refs to ids that have no vertex are
     * left out. It may be called again after more vertices or edges are added.
     */
    public void complete() {
        for (int i = 0; i < size; i++) {
            int[] r = refs[i];
            int[] c = new int[r.length];
            int n = 0;
            for (int j = 0; j < r.length; j++) {
                int index = r[j] == 0 ? -1 : indexes.get(r[j]);
                if (index != -1) c[n++] = index;
            }
            children[i] = c;
            if (n != r.length) {
                children[i] = new int[n];
                System.arraycopy(c, 0, children[i], 0, n);
            }
        }
        if (recordParents) {
            parents = new BitSetArray(size, "parents", true, StrongComponentsGraph.maxmedium);
            for (int i = 0; i < size; i++) {
                for (int j = 0; j < children[i].length; j++) parents.set(children[i][j], i);
            }
        }
    }

    public int getSize(int id) {
        return vertexSizes.get(idToIndex(id));
    }

    public void setSize(int id, int size) {
        vertexSizes.put(idToIndex(id), size);
    }

    /**
     * The ids the vertex refers to, as given.
     */
    public int[] getReferences(int id) {
        return refs[idToIndex(id)];
    }

    /**
     * The ids of the vertex's children.
     */
    public IntEnumeration getChildren(int id) {
        final int[] c = children[idToIndex(id)];
        return new IntEnumeration() {
            int next;

            public boolean hasMoreElements() {
                return next < c.length;
            }

            public Object nextElement() {
                return new Integer(nextInt());
            }

            public int nextInt() {
                return vertexIds.get(c[next++]);
            }

            public void reset() {
                next = 0;
            }
        };
    }

    public int getChildCount(int id) {
        return children[idToIndex(id)].length;
    }

    public boolean isLeaf(int id) {
        return getChildCount(id) == 0;
    }

    public Vertex getVertex(int id) {
        return new Vertex(this, idToIndex(id));
    }

    public Object dfs(Visitor v, int start) {
        return dfs(v, start, new BitSet());
    }

    /**
     * completed may be shared by several searches; vertices in it are not entered again.
     */
    public Object dfs(Visitor v, int start, BitSet completed) {
        dfs(v, new Stack(), new IntegerStack(), completed, start);
        return v.result();
    }

    /**
     * Depth-first search from start without recursion. A vertex is marked completed, then
     * entered; if the visitor continues the search there, each child not deleted is offered with
     * visitChild (down when not yet completed, depth one more) and, when down, entered in turn.
     * visitChildAtExit follows once the child is done, or at once when not down. exitNode ends
     * each vertex. With ignoreDownEdges every edge is reported as not down. A deleted or completed
     * start is not entered.
     *
     * stack holds each open vertex's child order; tx holds its index and next child position.
     */
    void dfs(Visitor v, Stack stack, IntegerStack tx, BitSet completed, int start) {
        if (deleted.get(start) || completed.get(start)) return;
        int base = tx.depth();
        enter(v, stack, tx, completed, start, 0);
        while (tx.depth() > base) {
            int depth = (tx.depth() - base) / 2 - 1;
            int pos = tx.pop();
            int node = tx.peek();
            int[] order = (int[]) stack.peek();
            if (pos == order.length) {
                tx.pop();
                stack.pop();
                v.exitNode(node, depth);
                if (tx.depth() > base) {
                    int parentPos = tx.pop();
                    int parent = tx.peek();
                    tx.push(parentPos);
                    v.visitChildAtExit(parent, node, !v.ignoreDownEdges());
                }
                continue;
            }
            tx.push(pos + 1);
            int child = order[pos];
            if (deleted.get(child)) continue;
            boolean down = !completed.get(child);
            v.visitChild(node, child, down && !v.ignoreDownEdges(), depth + 1);
            if (down) {
                enter(v, stack, tx, completed, child, depth + 1);
            } else {
                v.visitChildAtExit(node, child, false);
            }
        }
    }

    void enter(Visitor v, Stack stack, IntegerStack tx, BitSet completed, int node, int depth) {
        completed.set(node);
        v.enterNode(node, depth);
        int[] order = v.continueSearch(node, depth) ? children[node] : none;
        if (v.sort() && order.length > 1) {
            // biggest count first
            SortedIntEnumeration sorted = new SortedIntEnumeration();
            for (int i = 0; i < order.length; i++) sorted.add(order[i], v.getCount(order[i]));
            sorted.sort();
            order = new int[order.length];
            for (int i = 0; i < order.length; i++) order[i] = sorted.nextInt();
        }
        stack.push(order);
        tx.push(node);
        tx.push(0);
    }

    /**
     * Walks the graphs below id1 and id2 in step. Each pair of vertices at the same place is
     * given to v.compare (as indexes), and an edge is followed only where v.continueSearch
     * allows it on both sides. A differing child count or a failed compare gives false.
     */
    public boolean dfsCompare(CompareVisitor v, int id1, int id2) {
        IntegerStack todo = new IntegerStack();
        BitSet seen = new BitSet();
        todo.push(idToIndex(id1));
        todo.push(idToIndex(id2));
        while (!todo.empty()) {
            int b = todo.pop();
            int a = todo.pop();
            if (seen.get(a)) continue;
            seen.set(a);
            if (!v.compare(a, b)) return false;
            int[] ca = children[a];
            int[] cb = children[b];
            if (ca.length != cb.length) return false;
            for (int i = 0; i < ca.length; i++) {
                if (v.continueSearch(a, ca[i]) && v.continueSearch(b, cb[i])) {
                    todo.push(ca[i]);
                    todo.push(cb[i]);
                }
            }
        }
        return true;
    }

    /**
     * Fills target, an empty graph, with this graph's vertices in the same index order and every
     * edge reversed.
     */
    public SimpleGraph inverse(SimpleGraph target) {
        int[] counts = new int[size];
        for (int i = 0; i < size; i++) {
            target.addVertex(vertexIds.get(i), vertexSizes.get(i));
            for (int j = 0; j < children[i].length; j++) counts[children[i][j]]++;
        }
        for (int i = 0; i < size; i++) {
            target.refs[i] = new int[counts[i]];
            counts[i] = 0;
        }
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < children[i].length; j++) {
                int c = children[i][j];
                target.refs[c][counts[c]++] = vertexIds.get(i);
            }
        }
        target.complete();
        return target;
    }

    /**
     * Marks the vertex at index and every descendant not yet deleted as deleted. Their sizes go to
     * 0, so a later closure that sizes each vertex gives them no reach.
     */
    public void deleteTree(int index) {
        dfs(new Visitor() {
            public void enterNode(int node, int depth) {
                deleted.set(node);
                vertexSizes.put(node, 0);
            }
        }, index);
    }
}
