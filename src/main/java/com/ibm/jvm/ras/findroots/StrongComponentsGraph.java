/*
 * Computes a reach value for every vertex of the graph inherited from SimpleGraph and stores it in
 * the reach array: either a count of reachable vertices or, when exact or sizeMatters is set, a
 * sum of their vertex sizes. transitiveClosure picks one strategy from configuration flags. Each
 * strategy drives the inherited dfs with a Visitor whose enterNode, visitChild, visitChildAtExit
 * and exitNode callbacks either fill per-vertex rows of a BitSetArray or accumulate running
 * counters. calculateReach turns a row of index ranges into a total and caches the sums of long
 * ranges in a SoftCache. System properties read once at class load set the bitset row limit, gap
 * statistics and row closing.
 */
package com.ibm.jvm.ras.findroots;

import com.ibm.jvm.ras.util.BitSetArray;
import com.ibm.jvm.ras.util.IntEnumeration;
import com.ibm.jvm.ras.util.IntPairEnumeration;
import com.ibm.jvm.ras.util.IntegerArray;
import com.ibm.jvm.ras.util.IntegerMap;
import com.ibm.jvm.ras.util.IntegerStack;
import com.ibm.jvm.ras.util.Interval;
import com.ibm.jvm.ras.util.SvcdumpProperties;

import java.util.BitSet;
import java.util.Stack;

import com.ibm.jvm.ras.util.SoftCache;

/**
 * Computes, for each vertex, its reach (the number or total size of the
 * vertices reachable from it) using one of several transitive closure
 * strategies.
 */
public
final
class StrongComponentsGraph
extends SimpleGraph
{
    /**
     * Gains one zero entry each time createSlot adds a vertex slot, so it stays index-aligned with
     * the vertex arrays; within this class only printUsage reads it.
     */
    IntegerArray dagSizes = new IntegerArray();

    /**
     * Holds the result of whichever strategy ran, one entry per vertex; each strategy allocates it
     * anew, and in strategies that consult ignoreNode a skipped vertex keeps 0.
     */
    int[] reach;

    PrintClient client;

    /**
     * The interval and complex strategies do not start a DFS from vertices set here, except vertex
     * 0, which they always start from.
     */
    BitSet isNotRoot = new BitSet();

    /**
     * Sets how often progress is logged; with 4096, counters 0, 4096, 8192 and so on trigger a log
     * line.
     */
    static int logFreq = 4096;

    /**
     * Passed as the last argument to every BitSetArray built here; read from findroots.maxmedium
     * with a default of 1024.
     */
    static final int maxmedium = SvcdumpProperties.getIntProperty("findroots.maxmedium", 1024);
    /**
     * When true, calculateReach builds histograms of gaps between successive ranges and of range
     * widths, which transitiveClosureFast prints at the end.
     */
    static final boolean getstats = SvcdumpProperties.getBooleanProperty("findroots.getstats", false);
    /**
     * When true, transitiveClosureFast calls closeSmall on a vertex's row as that vertex exits.
     */
    static final boolean doclose = SvcdumpProperties.getBooleanProperty("findroots.doclose", true);
    /**
     * Histograms that map a gap length to its number of occurrences; calculateReach creates them
     * lazily and only when getstats is on, so otherwise they stay null.
     */
    IntegerMap largeGaps, smallGaps;
    /**
     * Next id for a vertex that is not complex in transitiveClosureReallyFast; it counts down from
     * size - 1.
     */
    int childId;

    public StrongComponentsGraph()
    {
        if (usecomplex)
        {
            // we need stuff from the parents array
            setRecordParents(true);
        }
    }

    /**
     * Reports reach at four bytes per int entry, so 1000 vertices show as 4000.
     */
    void printUsage(String header)
    {
        if (verbose()) 
        {
            super.printUsage(header);
            System.out.println("StrongComponentsGraph usage " + header + ":");
            if (dagSizes != null)
                System.out.println("    dagSizes " + dagSizes.memoryUsage());
            if (reach != null)
                System.out.println("    reach " + (reach.length * 4));
        }
    }

        String className() { return  "StrongComponentsGraph"; }

    /**
     * Appending 0 after the superclass adds a slot keeps dagSizes at one entry per slot.
     */
    void createSlot()
    {
        super.createSlot();
        dagSizes.add(0);
    }
    
    /**
     * The fast, slow and branch strategies consult this hook; because it returns false, every
     * vertex gets a reach value.
     */
    boolean ignoreNode(int v)
    {
        return false;
    }

	/**
	 * Builds every vertex's reachable row by running dfs from each vertex in turn, with one
	 * completed set and stack shared by all calls, then sums each row with calculateReach.
	 */
	void transitiveClosureFast()
	{
		if (doclose)
			log("transitiveClosureFast with close");

		Visitor tcv =
		new Visitor()
		{
			BitSetArray tc = new BitSetArray(size, "transitiveClosure", true, maxmedium);
			int done;

			public void enterNode(int node, int depth)
			{
				// done is tested before it is incremented, so the 1st, 4097th and so on entered
				// vertex log a line.
				if (done++ % logFreq == 0)
				{
					log("done " + done + " at depth " + depth + " memory usage " + tc.totalMemory());
				}
			}

			public void visitChild(int parent, int child, boolean isDownEdge, int weight)
			{
				// Records the child in the parent's row as soon as the edge is seen.
				tc.set(parent, child);
			}

			public void visitChildAtExit(int parent, int child, boolean isDownEdge)
			{
				// Runs after the child has been explored; merging the child's row gives the parent
				// everything the child reaches.
				tc.or(parent, child);
			}

			public void exitNode(int node, int depth)
			{
				// By exit time all children have been merged in, so closeSmall sees the finished
				// row.
				if (doclose)
					tc.closeSmall(node);
			}

			public Object result()
			{
				return tc;
			}
		};

        BitSet completed = new BitSet();
        Stack stack = new Stack();
		IntegerStack txstack = new IntegerStack();
		tcv.init();

        for (int node = 0; node < size; node++)
            dfs(tcv, stack, txstack, completed, node);

		BitSetArray tc = (BitSetArray) tcv.result();
        log("calculate reachability");
        reach = new int[size];
        SoftCache cache = new SoftCache();
        int[] sizes = vertexSizes.toArray();

        for (int node = 0; node < size; node++)
        {
            if (!ignoreNode(node))
            {
                // With exact or sizeMatters the vertex's own size is counted first; otherwise
                // reach is only what calculateReach returns for its row.
                if (exact || sizeMatters)
                    reach[node] = sizes[node];

                reach[node] += calculateReach(node, tc, cache, sizes);

                if (node % logFreq == 0)
                    log("done " + node);
            }
        }

        // largeGaps is non-null only if getstats was on while calculateReach ran with exact or
        // sizeMatters.
        if (getstats && largeGaps != null)
        {
            System.out.println("here are the large gaps:");
            IntEnumeration keys = largeGaps.getKeys();
            while (keys.hasMoreElements())
            {
                int key = keys.nextInt();
                int count = largeGaps.get(key);
                System.out.println("" + key + ": " + count);
            }
            System.out.println("here are the small gaps:");
            keys = smallGaps.getKeys();
            while (keys.hasMoreElements())
            {
                int key = keys.nextInt();
                int count = smallGaps.get(key);
                System.out.println("" + key + ": " + count);
            }
        }
    }

    /**
     * Runs a single DFS from vertex 0 that computes each reach as the vertex exits and clears a
     * row once every parent has merged it, so only the rows still needed are kept.
     */
    void transitiveClosureOnlyMedium()
    {
        log("set up parent counts");
        int[] parentsVisited = new int[size];
        int[] vsizes = vertexSizes.toArray();
        reach = new int[size];
        SoftCache cache = new SoftCache();

        // Each entry starts at the vertex's parent count and drops by one for each processed
        // incoming edge.
        for (int node = 0; node < size; node++)
            parentsVisited[node] = parents.numberOfElements(node);

        log("calculate reachability");
        dfs
        (
         new Visitor()
                {
                    BitSetArray tc = 
                    new BitSetArray(size, "transitiveClosure", true, maxmedium); 
                    int done;

                    int size()
                    {
                        // Memory estimate: four bytes per parentsVisited entry plus the bitset
                        // memory.
                        return parentsVisited.length * 4 + tc.totalMemory();
                    }

                    public void enterNode(int node, int depth)
                    {
                        if (done++ % logFreq == 0)
                        {
                            log("done " + done + 
                                " at depth " + depth + 
                                " memory usage " + size());
                        }
                    }

                    boolean ignoreDownEdges()
                    {
                        return true;
                    }

                    public void visitChildAtExit(int parent, int child, boolean isDownEdge)
                    {
                        tc.set(parent, child);
                        // A down edge only records the child; an edge that is not a down edge also
                        // merges the child's row.
                        if (!isDownEdge)
                            tc.or(parent, child);
                        // The child's reach was already taken in its own exitNode, which runs
                        // before a parent handles the child here, so clearing the row after its
                        // last parent loses nothing.
                        parentsVisited[child]--;
                        if (parentsVisited[child] == 0)
                            tc.clearAll(child);
                        // The count falls below zero only if a child's edges are processed more
                        // times than it has parents.
                        Assert(parentsVisited[child] >= 0);
                    }

                    public void exitNode(int node, int depth)
                    {
                        // Computed at exit because by then every child has been merged into this
                        // row.
                        if (exact || sizeMatters)
                            reach[node] = vsizes[node];
                        reach[node] += calculateReach(node, tc, cache, vsizes);
                    }
                },
                0
        );
        log("finished!");
    }

    /**
     * Returns 0 for an empty row. Otherwise the row is read as inclusive ranges of vertex indices:
     * with exact or sizeMatters the sizes within each range are summed, and without them the row's
     * element count is returned.
     */
    int calculateReach
    (
     int node, BitSetArray tc, SoftCache cache, int[] sizes
    )
    {
        int result = 0;

        if (!tc.isEmpty(node))
        {
            if (exact || sizeMatters)
            {
                int last = 0;
                if (getstats)
                {
                    if (largeGaps == null)
                    {
                        largeGaps = new IntegerMap();
                        smallGaps = new IntegerMap();
                    }
                }

                for
                (
                 IntPairEnumeration p = tc.intPairs(node);
                 p.hasMoreElements();
                )
                {
                    // Each pair is packed into a long, with lower in the high 32 bits and upper in
                    // the low 32 bits; (3L << 32) | 7 decodes to the range 3..7.
                    long l = p.nextIntPair();
                    int lower = (int) (l >> 32);
                    int upper = (int) l;

                    if (node % logFreq == 0)
                        log("calculateReach for v " + node + " lower = " +lower + " upper = " + upper);

                    // largeGaps counts the distance from the previous range's upper end (0 for the
                    // first range) to this lower end, and smallGaps counts range widths; ranges
                    // 3..4 then 10..12 record large gaps 3 and 6 and small gaps 1 and 2.
                    if (getstats)
                    {
                        Assert(lower >= last);
                        int gap = lower - last;
                        int old = largeGaps.get(gap);
                        // A result of -1 is treated as an absent key, so the first occurrence is
                        // stored as 1.
                        if (old == -1)
                        {
                            largeGaps.put(gap, 1);
                        }
                        else
                        {
                            largeGaps.put(gap, old + 1);
                        }

                        gap = upper - lower;
                        old = smallGaps.get(gap);
                        if (old == -1)
                        {
                            smallGaps.put(gap, 1);
                        }
                        else
                        {
                            smallGaps.put(gap, old + 1);
                        }

                        last = upper;
                    }

                    Assert(upper >= lower);

                    // small pairs are always recomputed rather than cached
                    if (upper < lower + pairlimit)
                    {
                        int temp = 0;
                        for (int j = lower; j <= upper; j++)
                            temp += sizes[j];
                        result += temp;
                    }
                    else
                    {
                        // Keyed by the range bounds, so any vertex whose row holds the same range
                        // reuses the stored sum.
                        Interval key = new Interval(lower, upper);
                        Integer r = (Integer) cache.get(key);
                        if (r == null)
                        {
                            int temp = 0;
                            for (int j = lower; j <= upper; j++)
                                temp += sizes[j];
                            r = new Integer(temp);
                            cache.put(key, r);
                        }
                        result += r.intValue();
                    }
                }
            }
            else // !exact && !sizeMatters
            {
                // Without size weighting, reach is just the number of vertices the row holds.
                result += tc.numberOfElements(node);
            }
        }
        return result;
    }

    /**
     * Builds no closure rows: a separate DFS from each vertex counts or sums everything it visits,
     * the start vertex included, so the work is the number of vertices times the size of each
     * reachable subgraph.
     */
    void transitiveClosureSlow()
    {
        reach = new int[size];
        int[] sizes = vertexSizes.toArray();

        for (int node = 0; node < size; node++)
        {
            if (!ignoreNode(node))
            {
                Integer r =
                    (Integer) dfs
                    (
                     new Visitor()
                    {
                        int total;

                        public void enterNode(int node, int depth)
                        {
                            if (exact || sizeMatters)
                                total += sizes[node];
                            else
                                total++;
                        }

                        public Object result()
                        {
                            return new Integer(total);
                        }
                    },
                    node
                    );
                reach[node] = r.intValue();

                if (node % logFreq == 0)
                    log("done " + node);
            }
        }
    }

   /**
    * Works in three passes: a DFS that numbers vertices, a DFS that finds branch vertices (those
    * not marked by isNotBranch) and records their subtree totals, and a DFS per vertex that uses
    * those totals instead of descending into branches.
    */
   void transitiveClosureSlowish()
        {
                int[] before = new int[size];
                int[] sizes = vertexSizes.toArray();
                log("done before alloc");
                int[] after = new int[size];
                int[] touch = new int[size];
                log("done after alloc");
                int[] count = new int[size];
                log("done count alloc");
                boolean[] isNotBranch =  new boolean[size];
                log("done allocs");

                dfs
                (
                        new Visitor()
                        {
                                int cnt = 0;

                                public void enterNode(int node, int depth)
                                {
                                        // before, touch and after draw from one shared counter, so
                                        // their values order events across the whole walk; touch
                                        // keeps the latest time a vertex was reached as a child.
                                        before[node] = ++cnt;
                                }

                                public void visitChild(int parent, int child, boolean isDownEdge, int weight)
                                {
                                        touch[child] = ++cnt;
                                }

                                public void exitNode(int node, int depth)
                                {
                                        after[node] = ++cnt;
                                }
                        },
                        0
                );

                log("done first dfs");

                dfs
                (
                        new Visitor()
                        {
			  int[] enter = new int[size];
                                int cnt = 0;

                                public void enterNode(int node, int depth)
                                {
				  // On exit the difference between the running total and this entry value is what
				  // the subtree added; entry 20 and exit 27 give count 7.
				  enter[node] = cnt;
                                        if (exact || sizeMatters)
						cnt += sizes[node];
                                        else
						cnt++;
                                }

				void visitChild(int parent, int child)
                                {
                                        // A child numbered before the parent was reached outside
                                        // the parent's subtree, so the parent is not a branch and
                                        // takes the earlier number to pass that fact upward.
                                        if (before[child] < before[parent])
                                        {
                                                isNotBranch[parent] = true;
                                                before[parent] = before[child];
                                        }

                                        // A child touched after the parent exited is also reached
                                        // from elsewhere, so the parent is marked the same way and
                                        // inherits the later touch.
                                        if (touch[child] > after[parent])
                                        {
                                                isNotBranch[parent] = true;
                                                touch[parent] = touch[child];
                                        }
                                }

				public void visitChild(int parent, int child, boolean isDownEdge, int weight)
                                {
                                        visitChild(parent, child);
                                }

                                public void visitChildAtExit(int parent, int child, boolean isDownEdge)
                                {
                                        visitChild(parent, child);
                                }

                                public void exitNode(int node, int depth)
                                {
                                        if (!isNotBranch[node])
						count[node] = cnt - enter[node];
                                }
                        },
                        0
                );

                log("done second dfs");

                reach = new int[size];
                for (int node = 0; node < size; node++)
                {
                        if (!ignoreNode(node))
                        {
                                Integer r =
                                        (Integer) dfs
                                        (
                                                new Visitor()
                                                {
                                                        int total = 0;

					     public void enterNode(int node, int depth)
                                                        {
                                                                // A branch adds its precomputed subtree total, and
                                                                // any other vertex adds its own size or 1.
                                                                if (!isNotBranch[node])
                                                                {
                                                                        total += count[node];
                                                                }
                                                                else
                                                                {
                                                                        if (exact || sizeMatters)
						total += sizes[node];
                                                                        else
										total++;
                                                                }
                                                        }

                                                        // Returning false at a branch vertex stops the walk
                                                        // there, which lets count[node] stand for the whole
                                                        // subtree.
                                                        public boolean continueSearch(int node, int depth)
                                                        {
                                                                return isNotBranch[node];
                                                        }

                                                        public Object result()
                                                        {
                                                                return new Integer(total);
                                                        }
							
					     public void exitNode(int node, int depth)
                                                        {
							  // DO NOTHING
                                                        }
                                                },
                                                node
                                        );
                                reach[node] = r.intValue();

                                if (node % logFreq == 0)
                                        log("done " + node);
                                }
                }
        }

	/**
	 * Treats vertices with no parent or several parents as complex; their rows last the whole
	 * walk, while a single-parent vertex's row is merged upward and then cleared.
	 */
	void transitiveClosureReallyFast()
	{
		int[] sizes = vertexSizes.toArray();
		BitSet isComplex = new BitSet();
		IntegerStack complexStack = new IntegerStack();
		IntegerStack complexCountStack = new IntegerStack();
		IntegerArray complexChildren = new IntegerArray();
		IntegerStack childCounts = new IntegerStack();
		SoftCache paircache = new SoftCache();
		BitSetArray tc = new BitSetArray(size, "transitiveClosure", true, maxmedium);
		// All vertices share one tc of size rows: complex vertices take ids 0, 1, 2 and upward,
		// and the others take size - 1, size - 2 and downward.
		int[] id = new int[size];

		reach = new int[size];

		int complexCount = 0;
		for (int n = 0; n < size; n++)
		{
			if (parents.numberOfElements(n) != 1)
			{
				// a node without exactly one parent is complex
				isComplex.set(n);
				complexCount++;
			}
		}

		log("total nodes " + size + " of which " + complexCount + " are complex");

		BitSet completed = new BitSet();
		childId = size - 1;

        class ComplexVisitor extends Visitor
		{
			int lastcomplex;
			int done;
			int size()
			{
				return
					(
						complexStack.size() 
						+ id.length 
						+ complexChildren.size() 
						+ childCounts.size() 
						+ complexCountStack.size() 
						) * 4
					+ tc.totalMemory();
			}

			public void enterNode(int node, int depth)
			{
				if (done++ % logFreq == 0)
					log("done " + done + " at depth " + depth + " memory usage " + size());
				if (isComplex.get(node))
				{
					// A complex vertex opens a new counter frame and becomes the innermost complex
					// ancestor for its descendants.
					id[node] = complexChildren.size();
					complexChildren.add(0);
					complexStack.push(id[node]);
					complexCountStack.push(0);
				}
				else
				{
					id[node] = childId--;
				}

				// The stack is empty only when no complex vertex lies on the current path, for
				// example when the start vertex has exactly one parent.
				if (complexCountStack.size() == 0)
					System.out.println("warning: bad complex count at depth " + depth);

				// The top counter grows by this vertex's weight and its earlier value is saved;
				// with top 10 and size 3 it becomes 13 and 10 is saved, descendants adding 5 make
				// it 18, and exit yields 18 - 10 = 8.
				int temp = complexCountStack.peek();
				int ms = 
					exact || sizeMatters ? sizes[node] : 1;
				complexCountStack.put(temp + ms);
				childCounts.push(temp);

			}

			public void visitChildAtExit(int parent, int child, boolean isDownEdge)
			{
				if (isComplex.get(child))
				{
					// A complex child's row goes into the innermost complex ancestor's row, and
					// also into the parent's own row when the parent is not complex.
					tc.set(complexStack.peek(), id[child]);
					tc.or(complexStack.peek(), id[child]);
					if (!isComplex.get(parent))
					{
						tc.set(id[parent], id[child]);
						tc.or(id[parent], id[child]);
					}
				}
				else
				{
					if (!isComplex.get(parent))
						tc.or(id[parent], id[child]);
					// A single-parent child has now given its row to its only parent, so the row
					// is cleared.
					tc.clearAll(id[child]);
				}
			}

			public void exitNode(int node, int depth)
			{

				int temp = complexCountStack.peek() - childCounts.pop();

				// A complex vertex stores its total in complexChildren at its id and pops its
				// frame, so that total does not flow into the enclosing frame.
				if (isComplex.get(node))
				{
					complexStack.pop();
					complexCountStack.pop();
					lastcomplex = node;
					complexChildren.put(id[node], temp);
				}

				reach[node] = temp;

				throw new Error("if we ever revive this, need to modify previous line");

			}
		}

		// Starts from vertex 0 and from every vertex not flagged in isNotRoot, skipping vertices
		// already in completed.
		for (int node = 0; node < size; node++)
		{
                        if (node != 0 && isNotRoot.get(node))
                                continue;
			else if (completed.get(node))
				continue;
			else
				dfs(new ComplexVisitor(), node, completed);
		}
	}

	/**
	 * Works in two passes. The first gives each vertex a post-order number and an index, the
	 * lowest post number among itself and its down-edge descendants, so its subtree spans
	 * index..post. The second stores that span in the vertex's row and adds the span of each child
	 * that lies outside it.
	 */
	void transitiveClosureInterval()
	{
		BitSetArray tc = new BitSetArray(size, "transitiveClosure", true, maxmedium);
		int[] post = new int[size];
		int[] index = new int[size];
		reach = new int[size];

		BitSet completed = new BitSet();

		// for node in range
		for (int node = 0; node < size; node++)
                {
                        if (node != 0 && isNotRoot.get(node))
                                continue;
			else
				dfs
				(
					new Visitor()
					{
						int done, p;
						int size()
						{
							return 2 * 4 * post.length + tc.totalMemory();
						}

						public void enterNode(int node, int depth)
						{
							// MAX_VALUE makes the first minimum taken always replace it.
							index[node] = Integer.MAX_VALUE;
						}

						public void visitChildAtExit(int parent, int child, boolean isDownEdge)
						{
							// Only down edges lower index, so the span covers the DFS subtree
							// alone.
							if (!isDownEdge)
								return;

							if (index[child] < index[parent])
								index[parent] = index[child];
						}

						public void exitNode(int node, int depth)
						{
							post[node] = ++p; // post visit number is between 1 and size inclusive
							// A vertex that exits as post 7 and whose children have indexes 3 and
							// 5 gets the span 3..7.
							if (post[node] < index[node])
								index[node] = post[node];
						}
					},
					node,
					completed
				);
		}

		log("done first phase");
		// A fresh completed set makes the second pass visit the vertices again.
		completed = new BitSet();

                // for node in range
                for (int node = 0; node < size; node++)
                {
                    if (node != 0 && isNotRoot.get(node))
		      continue;
		    else
                        dfs
			(
				 new Visitor()
						{
							int done, p;
							int size()
							{
								return 2 * 4 * post.length + tc.totalMemory();
							}

							public void enterNode(int node, int depth)
						{
						  if (done++ % logFreq == 0)
									log
										(
												"done "
												+ done
												+ " at depth " + depth
												+ " memory usage " + size()
										);
								// do interval
								tc.set(node, index[node], post[node]);
							}

							public void visitChildAtExit(int parent, int child, boolean isDownEdge)
							{
								// A child span already inside the parent's span adds nothing: with
								// parent 2..7, child 3..5 is skipped and child 8..9 is added.
								if (index[child] >= index[parent] && post[child] <= post[parent])
									return;

								// update tc interval
								tc.set(parent, index[child], post[child]);
							}
						},
						node,
						completed
					);
			}

		log("finished second phase");

	}

    /**
     * The flags are checked in a fixed order, so onlymedium overrides all the others, and
     * transitiveClosureFast runs when none is set.
     */
    void transitiveClosure()
    {
        log("begin transitiveClosure");

        if (onlymedium)
        {
                transitiveClosureOnlyMedium();
        }
        else if (useinterval)
        {
            transitiveClosureInterval();
        }
        else if (usecomplex)
        {
            transitiveClosureReallyFast();
        }
        else if (usebranches)
        {
            transitiveClosureSlowish();
        }
        else if (uselessmemory)
        {
            transitiveClosureSlow();
        }
        else
        {
            transitiveClosureFast();
        }

        log("end transitiveClosure");
    }
}
