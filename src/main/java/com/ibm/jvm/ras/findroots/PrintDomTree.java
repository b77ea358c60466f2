/*
 * Prints a dominator tree of the object graph from one root, given in hex with -root or else the
 * graph's biggest root. After the base parseEnd, the name tables are frozen to save memory while
 * dominators are computed. They are unfrozen just before printing, because printing resolves names
 * through getName. Vertex index 0 is reserved before parsing.
 */
package com.ibm.jvm.ras.findroots;

import com.ibm.jvm.ras.util.SvcdumpProperties;

public class PrintDomTree extends PrintBase
{
   public static void main(String args[])
   {
      new PrintDomTree().start(args, "PrintDomTree");
   }

   String[] options()
   {
      return new String[]{
         "-root <id>"
      };
   }

   String[] optionDescriptions()
   {
      return new String[]{
         "	Specify the id to use as the root",
      };
   }

   int rootId;
	boolean test;

   public boolean parseOption(String option, String arg)
   {
      if ("-root".equals(option)){
         try{
            rootId = SvcdumpProperties.parseInt(arg, 16);
         } catch (Exception e){
            System.err.println(arg+" is not a valid number");
            usage();
         }
         return true;
      } else
			if ("-test".equals(option)){
				test = true;
				return true;
			} else {
         return super.parseOption(option, arg);
      }
   }

   protected void parseStart()
   {
      graph.idToIndex(0);
   }

	void clear()
	{
      dump = null;
      strings = null;
		printGraph = null;
		ids = null;
		indexes = null;
		types = null;
		sizes = null;
		excludeObjects = null;
		excludeClasses = null;
		classTable = null;
		classes = null;
		btypes = null;
	}

   protected void parseEnd()
   {
      super.parseEnd();

      graph.printUsage("at parseEnd");

		freeze();

		// free up unwanted memory

		if (test) clear();

      // rootId stays 0 when -root was not given, so -root 0 also asks for the biggest root.
      if (rootId==0){
         log("go find the biggest root");
         rootId = graph.getBiggestRoot();

         graph.printUsage("after getBiggestRoot");

         log("biggest root = "+hex(rootId));
      }

		// With nosubgraph set, dominator edges are found on the whole graph; otherwise the
		// subgraph reachable from rootId is copied out first and dominators are computed on that
		// copy.
		if (SimpleGraph.nosubgraph){
			graph.findDominatorEdges(rootId);

         graph.printUsage("after findDominatorEdges");

			unfreeze();
			graph.printTree(this, rootId);
		} else {

			// constructs "subgraph" records
			ReachabilityGraph g = (ReachabilityGraph)graph.getSubgraph(rootId);

			// now we add the doms to this new sub graph (rootId becomes rootId)
			g = g.findDominators(rootId);

			unfreeze();

			g.print(this);
		}
   }
}
