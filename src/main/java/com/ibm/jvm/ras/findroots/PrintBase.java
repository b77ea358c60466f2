/*
 * Drives a heapdump analysis run and keeps the per-record tables that subclasses query for names
 * and addresses. start parses the options and checks the dump file, then Heapdump.parse calls back
 * into stringDump and the four object callbacks. Those callbacks drop excluded records, add each
 * remaining record as a vertex of the shared ReachabilityGraph and append it to four parallel
 * arrays. parseEnd then sorts those arrays by id, packs the type codes into bytes and completes
 * the graph. Subclasses override parseStart, parseEnd and reachability for their analysis, and
 * printTree prints a depth-first tree over any SimpleGraph using those hooks.
 */
package com.ibm.jvm.ras.findroots;

import com.ibm.jvm.ras.util.IntegerArray;
import com.ibm.jvm.ras.util.SortListener;
import com.ibm.jvm.ras.util.SvcdumpProperties;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

public class PrintBase extends Base implements HeapdumpListener, PrintClient
{
   String className;

   String className() { return className; }

   void printInfo()
   {
      System.out.println("For more information on FindRoots visit http://findroots.example/findroots.html");
      System.out.println("");
      System.out.println("Properties:");
      System.out.println("findroots.maxroots = "+graph.maxroots);
      System.out.println("findroots.depth = "+graph.maxdepth);
      System.out.println("findroots.prune = "+graph.prune);
      System.out.println("findroots.sizematters = "+graph.sizeMatters);
      System.out.println("");
   }

   public ReachabilityGraph getReachabilityGraph()
   {
      return graph;
   }

   public void setReachabilityGraph(ReachabilityGraph graph)
   {
      this.graph = graph;
   }

   /**
    * parseStart runs before the first callback and parseEnd after the last, so subclasses can
    * prepare and finish around the parse; the dump path is taken from the last argument, and any
    * exception from parsing ends the run as an Error.
    */
   public void start(String args[], String className)
   {
      this.className = className;

      if (args.length == 0) usage();
      parseOptions(args);

      filename = args[args.length-1];

      File f = new File(filename);

      if (!f.canRead()) {
         System.err.println("Could not open: "+filename);
         usage();
      }

      printInfo();

      parseStart();

      try{
         dump.parse(filename, this);
      } catch (Exception e){
         throw new Error("unexpected exception: "+e);
      }

      parseEnd();
   }

   // for sub classes, return true if handled
   public boolean parseOption(String option, String arg)
   {
      // The address is read as hex, so 1a2b excludes id 0x1a2b; a bad number goes to usage.
      if ("-excludeobject".equals(option)) {
         try{
            int id = SvcdumpProperties.parseInt(arg, 16);
            excludeObjects.add(id);
         } catch (Exception e) {
            System.err.println(arg+" is not a valid number");
            usage();
         }
         return true;
      } else
         if ("-excludeclass".equals(option)) {
            excludeClasses.add(arg);
            return true;
         } else
            return false;
   }

   protected void parseStart(){}

   /**
    * Builds one VertexClass per distinct name and sets classes[i] for each record; a class's zero
    * instanceSize is filled from the first plain object seen. It reads type(), so it must run
    * after parseEnd.
    */
   protected void createClasses()
   {
      classes = new VertexClass[ids.size()];
      int classCount = 0;

      for(int i=0; i<ids.size(); i++){
         int type = type(i);
         int id = ids.get(i);
         int size = sizes.get(i);
         String name = getName(id);

         VertexClass vc = (VertexClass)classTable.get(name);
         if (vc == null){
            vc = new VertexClass(name, type, size);
            classTable.put(name, vc);

            if (_debug) System.out.println("added new class "+name+" total "+(++classCount));
         } else {
            if ((vc.instanceSize == 0) && (type == 1)){
               // we have an object instance but no instance size
               vc.instanceSize = size;
            }
         }
         vc.add(id, size);
         classes[i] = vc;
      }
   }

   protected void parseEnd()
   {
      // Swapping indexes, types and sizes alongside ids keeps position i describing the same
      // record in all four arrays.
      ids.sort(new SortListener(){
         public void swap(int i, int j){
            indexes.swap(i, j);
            types.swap(i, j);
            sizes.swap(i, j);
         }
      });

      // types is packed into btypes and dropped; type() reads btypes, so it has nothing to read
      // before this point.
      btypes = new byte [ids.size()];
      for(int i=0; i<ids.size(); i++){
         btypes[i] = (byte)types.get(i);
      }
      types = null;

      graph.complete();
   }

   String getString(int index)
   {
      return (String)strings.elementAt(index);
   }

   // heapdump callback
   public void stringDump(String s)
   {
      strings.add(s);
   }

   int totalSize = 0;
   int totalCount = 0;

   /**
    * Appends one record at the same position in all four parallel arrays and logs progress every
    * 262144 (256*1024) records.
    */
   void addObject(int id, int index, int size, int type)
   {
      ids.add(id);
      indexes.add(index);
      types.add(type);
      sizes.add(size);

      totalSize += size;
      totalCount++;

      if ((totalCount % (256*1024)) == 0) log("done "+totalCount+" objects");
   }

   // return true if must exclude
   boolean excludeObject(int id)
   {
      for(int i=0; i<excludeObjects.size(); i++){
         if (excludeObjects.get(i)==id){
            System.out.println("exclude object match found for "+hex(id));
            return true;
         }
      }
      return false;
   }

   // return true if must exclude
   boolean excludeClass(int id, String name)
   {
      for(int i=0; i<excludeClasses.size(); i++){
         if (((String)excludeClasses.elementAt(i)).equals(name)) {
            System.out.println("exclude class match found for "+hex(id));
            return true;
         }
      }
      return false;
   }

   // heapdump callback
   public void objectDump(int id, int index, int extra, int size, int refs[])
   {
      if (excludeObject(id)) return;
      // Only plain objects are checked against -excludeclass, by their string-table name.
      if (excludeClass(id, getString(index))) return;

      graph.addVertex(id, refs, size);

      // Type codes: 1 object, 2 class, 3 primitive array, 4 object array; classId and getName rely
      // on them.
      addObject(id, index, size, 1);
   }

   // heapdump callback
   public void classDump(int id, int index, int extra, int size, int refs[])
   {
      if (excludeObject(id)) return;

      graph.addVertex(id, refs, size);

      addObject(id, index, size, 2);
   }

   // heapdump callback
   public void primitiveArrayDump(int id, int index, int extra, int size)
   {
      if (excludeObject(id)) return;

      graph.addVertex(id, size);

      addObject(id, index, size, 3);
   }

   // heapdump callback
   public void objectArrayDump(int id, int index, int extra, int size, int refs[])
   {
      if (excludeObject(id)) return;

      graph.addVertex(id, refs, size);

      addObject(id, index, size, 4);
   }

   /**
    * Example: index 5 and type 2 give (5<<3)|2 = 42; getClassName splits 42 back into 5 and 2 and
    * returns "class " plus string 5. Type codes must fit in 3 bits.
    */
   public int classId(int i)
   {
      return (indexes.get(i)<<3)|type(i);
   }

   // getClassName returns a name for any object; class, array, instance
   // classId holds the string table index in the upper bits and the type in the low 3 bits

   public String getClassName(int classId)
   {
      int index = classId>>3;
      int type = classId&0x7;
      String s = getName(index, type);
      return s;
   }

   // getName returns a name as for getClassName but operates from heapadump object id

   public String getName(int id)
   {
      // Ids that were excluded or never dumped get a placeholder name rather than an error.
      int i = ids.indexOf(id);
      if (i == -1){
         String s = "(unknown id "+hex(id)+")";
         return s;
      }
      int index = indexes.get(i);
      int type = type(i);
      return getName(index, type);
   }

   // getName from index in string table and type

   public String getName(int index, int type)
   {
      switch(type){
         case 1 : return getString(index);
         case 2 : return "class "+getString(index);
         // For primitive arrays, index is an element type code, not a string table index: 0 to 7
         // into arrayName from version 4 on, the JVM's codes before.
         case 3: return dump.version >= 4 ? arrayName[index] : Heapdump.primitiveArrayName(index);
         case 4: return "array of "+getString(index);
      }
      Assert(false);
      return null;
   }

   String arrayName[] = {
      "array of boolean",
      "array of char",
      "array of float",
      "array of double",
      "array of byte",
      "array of short",
      "array of int",
      "array of long"};

   int type(int i)
   {
      return btypes[i];
   }

   public String getAddress(int id)
   {
		// On 64-bit dumps the int id is mapped to the full address by the dump; otherwise the id
		// is printed as the address.
		if (dump.is64Bit()) return hex(dump.getLongAddress(id));
      else return hex(id);
   }

   //-----------------------------------------------------
   //
   // data
   //
   //-----------------------------------------------------

   Heapdump dump = new Heapdump();
   /**
    * Callbacks pass positions in this string table as their index.
    */
   Vector strings = new Vector();

   ReachabilityGraph graph = new ReachabilityGraph();

   SimpleGraph printGraph;

   /**
    * Parallel arrays: position i holds one record's id, index, type code and size.
    */
   IntegerArray ids = new IntegerArray();
   IntegerArray indexes = new IntegerArray();
   IntegerArray types = new IntegerArray();
   IntegerArray sizes = new IntegerArray();

   // options

   IntegerArray excludeObjects = new IntegerArray();
   Vector excludeClasses = new Vector();

   // classes

   Hashtable classTable = new Hashtable();
   VertexClass classes[];

   String filename;

   // optimisations

   byte btypes[];

   boolean _debug = false;

   // overridden in sub class
   int maxroots(){ return graph.maxroots; }
   int maxdepth(){ return graph.maxdepth; }
   int prune(){ return graph.prune; }

   // overridden in sub class
   // return reachability of object at vertex id
   int reachability(int id)
   {
      return 0;
   }

   /**
    * printGraph must be set first, since it maps the vertex to a heapdump id; each level indents
    * three spaces.
    */
   void printNode(int vertex, int level, boolean subcount)
   {
      int idx = printGraph.vertexIds.get(vertex);
      int vertexCount = reachability(vertex);
      for(int i=0; i<level; i++) System.out.print("   ");
      System.out.println(vertexCount+" "+getName(idx)+(subcount?"":" (already visited)"));
   }

   void printTree(SimpleGraph g, int start)
   {
      printGraph = g;
      g.complete();
      log("begin printTree");

      printNode(start, 0, true);
      g.dfs(new Visitor(){
         int count = 0;

         public void visitChild(int id, int childId, boolean subcount, int level)
         {
            // A child whose reach equals prune is printed, but continueSearch only goes on below a
            // vertex whose reach is above prune and whose level is below maxdepth; with prune 10,
            // a child of reach 10 passes this test but fails continueSearch.
            if (reachability(childId)<prune()) return;

            printNode(childId, level, subcount);
         }

         public boolean continueSearch(int id, int level) {
            return (level < maxdepth()) && (reachability(id) > prune());
         }

         public int getCount(int i){ return reachability(i); }

         public boolean sort(){ return true; }

      }, start);
      log("end printTree");
   }

   // save memory

   void freeze()
   {
      // Each table is handed to freeze under a fixed key and nulled; until unfreeze restores them
      // under the same keys, names cannot be looked up.
      freeze(strings, "base strings");
      strings = null;

      freeze(ids, "base ids");
      ids = null;

      freeze(indexes, "base indexes");
      indexes = null;

      freeze(types, "base types");
      types = null;

      freeze(sizes, "base sizes");
      sizes = null;
   }

   void unfreeze()
   {
      strings = (Vector)unfreeze("base strings");
      ids = (IntegerArray)unfreeze("base ids");
      indexes = (IntegerArray)unfreeze("base indexes");
      types = (IntegerArray)unfreeze("base types");
      sizes = (IntegerArray)unfreeze("base sizes");
   }
}
