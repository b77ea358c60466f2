/*
 * Merges objects of the same class whose reference structure matches, and writes the remaining
 * objects to a new version 3 heapdump. After the inherited parse ends, parseEnd builds an inverse
 * graph and compares objects pairwise within each class. Each matched object's size is added to
 * the first object of the pair, and mergedInto records the redirect. Every kept object is then
 * written with its references redirected. The -o option is required; parseStart stops with usage
 * when it is missing.
 */
package com.ibm.jvm.ras.findroots;

import com.ibm.jvm.ras.util.IntegerMap;

import java.util.BitSet;
import java.util.Enumeration;

public class Condense extends PrintBase {

  SimpleGraph inverse = new SimpleGraph();

  String outputFilename;
  
  public static void main(String[] args) {
    Condense c = new Condense();
    verbose = true;
    c.start(args, "Condense");
    }
    
  String[] options() {
    return new String[] {"-o <filename>"};
    }
    
  String[] optionDescriptions() {
    return new String[] {"\tSpecify filename for the new .phd file"};
    }
    
  public boolean parseOption(String name, String value) {
    if ("-o".equals(name)) {
      outputFilename = value;
      return true;
      }
    else {
      return super.parseOption(name, value);
      }
    }
    
  void printInfo() {
    log("about to parse file");
    }

  protected void parseStart() {
    if (outputFilename == null) {
      System.err.println("you must supply the -o option");
      usage();
      }
    }
    
  protected void parseEnd() {
    super.parseEnd();
    createClasses();
    log("finished parsing");    
    inverse = graph.inverse(inverse);
    log("done inverse");
    BitSet deleteSet = new BitSet();
    // each merged object's id, mapped to the id of the object it was merged into
    IntegerMap mergedInto = new IntegerMap();
    
    for (Enumeration e = classTable.elements(); e.hasMoreElements();) {
      VertexClass vc = (VertexClass)e.nextElement();
      // Only class type 1 is condensed, which is the kind written below by objectDump.
      if (vc.type != 1) continue;
      log("found class " + vc.name + " with " + vc.ids().size() + " objects");
      BitSet matchedIds = new BitSet();
      for (int i = 0; i < vc.ids().size(); i++) {
        // Each unmatched object in turn absorbs every later object that matches it. For example,
        // if A matches both B and C, A's size becomes the sum of all three and B and C are
        // deleted. An object that has been absorbed never absorbs others.
        if (matchedIds.get(i)) continue;
        int i1 = vc.ids().get(i);
        for (int j = i + 1; j < vc.ids().size(); j++) {
          if (matchedIds.get(j)) continue;
          int i2 = vc.ids().get(j);
          Assert(i1 != i2);
          if (compare(i1, i2)) {
            matchedIds.set(j);
            int size1 = graph.getSize(i1);
            int size2 = graph.getSize(i2);
            graph.setSize(i1, size1 + size2);
            log("found match between " + hex(i1) + " and " + hex(i2) + " adding " + size2 + " gives " + (size1 + size2));
            // deleteSet holds positions in ids, the same positions that the writing loop walks.
            deleteSet.set(ids.indexOf(i2));
            mergedInto.put(i2, i1);
            }
          }
        }
      }
      
    // write the objects that were not merged away
    log("create new .phd file");
    // The output is version 3, whose primitive arrays carry the JVM type codes (version 4 codes + 4).
    int arrayTypeBase = (dump.version >= 4) ? 4 : 0;
    try {
      // dump can only be replaced by the writer here because its version has already been read
      // above.
      dump = new Heapdump(outputFilename, true);
      }
    catch (Exception ex) {
      throw new Error("uh oh");
      }
    // Strings are written first, in index order, before any object.
    for (int i = 0; i < strings.size(); i++) {
      dump.stringDump(getString(i));
      }
    for (int i = 0; i < ids.size(); i++) {
      // Merged objects are skipped. References to them go to the object they were merged into.
      if (deleteSet.get(i)) {
        continue;
        }
      int id = ids.get(i);
      int[] refs = graph.getReferences(id);
      for (int k = 0; k < refs.length; k++) {
        int kept = mergedInto.get(refs[k]);
        if (kept != -1) refs[k] = kept;
        }
      int classId = indexes.get(i);
      switch (type(i)) {
        case 1:
          dump.objectDump(id, classId, 0, graph.getSize(id), graph.getReferences(id));
          break;
        case 2:
          dump.classDump(id, classId, 0, graph.getSize(id), graph.getReferences(id));
          break;
        case 3:
          dump.primitiveArrayDump(id, classId + arrayTypeBase, 0, graph.getSize(id));
          break;
        case 4:
          dump.objectArrayDump(id, classId, 0, graph.getSize(id), graph.getReferences(id));
          break;
        default:
          Assert(false);
        }
      }
    dump.close();
    log("finished!");
    }

  VertexClass getVertexClass(int i) {
    // The id must be known and must have a class, or the assertions fail.
    int index = ids.indexOf(i);
    Assert(index != -1);
    VertexClass vc = classes[index];
    Assert(vc != null);
    return vc;
    }

  /**
   * Two objects match when dfsCompare succeeds over both the reference graph and its inverse. This
   * visitor skips self edges and requires each pair of vertices to share the same VertexClass.
   */
  boolean compare(int i1, int i2) {
    CompareVisitor v = new CompareVisitor() {
      public boolean continueSearch(int fromId, int toId) {
          // skip edges from a vertex to itself
        return (fromId != toId);
        }
      public boolean compare(int id1, int id2) {
          // get vertex ids
        int vertexId1 = Condense.this.graph.vertexIds.get(id1);
        int vertexId2 = Condense.this.graph.vertexIds.get(id2);
        return (getVertexClass(vertexId1) == getVertexClass(vertexId2));
        }
      };
    boolean matches1 = graph.dfsCompare(v, i1, i2);
    boolean matches2 = inverse.dfsCompare(v, i1, i2);
    return (matches1 && matches2);
    }   
  }
