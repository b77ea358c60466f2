package com.ibm.jvm.ras.findroots;

import com.ibm.jvm.ras.findroots.explorer.TextHeapDumpListener;
import com.ibm.jvm.ras.findroots.explorer.TextHeapDumpReader;
import com.ibm.jvm.ras.svcdump.Dump;
import com.ibm.jvm.ras.svcdump.Jvm;
import com.ibm.jvm.ras.util.IntegerArray;
import com.ibm.jvm.ras.util.MutableString;
import com.ibm.jvm.ras.util.NumberStream;
import com.ibm.jvm.ras.util.SvcdumpProperties;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Converts several dump formats to a .phd file named after the input plus ".phd". The input file
 * is always the last argument.
 */
public
class Convert extends Base
   implements HeapdumpContentHandler
   {

  Hashtable classNames = new Hashtable();
  int currentClassId;
  Heapdump dumpWriter;
  HeapdumpWriter newDumpWriter;

  /**
   * -1 means no JVM was chosen with -jvm.
   */
  int jvmIndex       = -1;
  boolean includeDead = false;
  boolean newFormat   = true;

  String className() {
    return "Convert";
    }

  String[] options() {
    return new String[] {"-old", "-verbose", "-jvm <jvm index>"};
    }

  String[] optionDescriptions() {
    return new String[] {"\tUse old format (version 3)", "\tPrint extra debugging info", "\tSpecify which jvm to use"};
    }

  /**
   * -includedead is accepted here even though options() does not list it, so usage never shows it.
   * A bad number calls usage, which exits.
   */
  public boolean parseOption(String name, String value) {
    if ("-jvm".equals(name)) {
      int tmpIndex;

      try {
        tmpIndex = Integer.parseInt(value);
        }
      catch (Exception e) {
        System.err.println(value + " is not a valid number");
        usage();
        return true;
        }

      jvmIndex = tmpIndex;
      return true;
      }
    else if ("-includedead".equals(name)) {
      includeDead = true;
      return true;
      }
    else if ("-old".equals(name)) {
      newFormat = false;
      return true;
      }

    return false;
    }

  public static void main(String[] args)
      throws Exception
      {
      new Convert(args);
      }

   /**
    * Read once at class load. When false, instances whose class name starts with java/lang/ref/
    * are left out of old-format output.
    */
   static final boolean includeReferences =
      SvcdumpProperties.getBooleanProperty("findroots.include.references", true);


   void printChoicesAndExit(Jvm[] jvms) {
     System.err.println("Choose a jvm from the following list:");
     for (int i = 0; i < jvms.length; i++) {
        System.err.println("\tjvm index = " + i + " asid = " + hex(jvms[i].asid()) + " jvmp = " + hex(jvms[i].jvmp));
        }

     System.exit(1);
     }

  /**
   * Creates exactly one writer; the other stays null. Every callback tests newFormat to pick the
   * one that exists.
   */
  void createDumpWriter(String fileName)
     throws Exception
     {
     if (newFormat) {
       newDumpWriter = new HeapdumpWriter(fileName + ".phd");
       }
     else {
       dumpWriter = new Heapdump(fileName + ".phd", true);
       }
     }

   Convert(String[] args)
      throws Exception
      {
     this.parseOptions(args);

     String fileName = args[args.length - 1];

     if (fileName.endsWith(".digraph")) {
       // Like the other name-based sources, a digraph has no class addresses for the new format.
       newFormat = false;
       createDumpWriter(fileName);
       new DigraphParser(this, fileName);
       writeVertices();
       }

     else if (Dump.isSupportedSource(fileName)) {
         Dump dump  = new Dump(fileName);
         if (verbose) {
            Dump.verbose = true;
            }

         Jvm jvm = null;
         Jvm[] jvms = dump.jvms();
         // With several JVMs in the dump, -jvm is required and must be below the number found.
         if (jvms.length > 1) {
           if (jvmIndex == -1) {
             System.err.println("More than one JVM found, please use the -jvm");
             System.err.println("option to specify which one you want.");
             printChoicesAndExit(jvms);
             }

           if (jvmIndex >= jvms.length) {
              System.err.println("Error - maximum value for jvm index = " + (jvms.length - 1));
              System.exit(1);
              }

           jvm = jvms[jvmIndex];
           }
         else if (jvms.length == 0) {
           System.err.println("No JVM's were found in this dump!");
           System.exit(1);
           }
         else jvm = jvms[0];

         // The writer is created only after JVM selection succeeds, so an early exit leaves no
         // output file.
         createDumpWriter(fileName);
         jvm.scanHeap(this, includeDead, true);
         }
      else {
         // The input format is chosen from its first three bytes. read returns -1 past the end, so
         // a short file matches no signature.
         FileInputStream fis = new FileInputStream(fileName);
         int b1 = fis.read();
         int b2 = fis.read();
         int b3 = fis.read();
         fis.close();

         // This three-byte signature selects the hprof parser.
         if (b1 == 74 && b2 == 65 && b3 == 86) {
           // hprof names its classes, so it is written in the old format.
           newFormat = false;
           createDumpWriter(fileName);
           new HprofParseFile(this, fileName);
           }
         else if (b1 == 47 && b2 == 47 || b1 == 48 && b2 == 120) {
            newFormat = false;
            createDumpWriter(fileName);
            try {
               new HeapdumpParser(this, fileName);
               }
            catch (IOException e) {
               // If HeapdumpParser throws IOException, the text reader takes over and writes into
               // the same old-format writer.
               new TextHeapDumpReader(
                  new TextHeapDumpListener() {
                     public void instanceDump(long address, MutableString className,
                                              NumberStream referenceAddresses,
                                              int referenceCount, int size)
                        {
                        if (includeReferences || !className.toString().startsWith("java/lang/ref/")) {
                          // The (int) cast keeps only the low 32 bits of the address.
                          dumpWriter.objectDump((int)address, classNameIndex(className.toString()), 0, size, referenceAddresses.toIntArray());
                          }
                        }

                     public void classDump(long address, MutableString className,
                                           NumberStream referenceAddresses,
                                           int referenceCount, int size)
                        {
                        dumpWriter.classDump((int)address, classNameIndex(className.toString()), 0, size, referenceAddresses.toIntArray());
                        }

                     public void objectArrayDump(long address, MutableString componentTypeName,
                                                 NumberStream referenceAddresses,
                                                 int referenceCount, int size)
                        {
                        dumpWriter.objectArrayDump((int)address, classNameIndex(componentTypeName.toString()), 0, size, referenceAddresses.toIntArray());
                        }

                     public void primitiveArrayDump(long address, int itemsType, int itemCount)
                        {
                        // (itemsType - 4 & 3) is ((itemsType - 4) & 3). For example, itemsType 6
                        // with 10 items gives (10 << 2) + 8 = 48.
                        dumpWriter.primitiveArrayDump((int)address, itemsType, 0, (itemCount << (itemsType - 4 & 3)) + 8);
                        }
                     }, fileName, null);
               }
            }
         else {
            // The charset depends on which marker the file starts with. serror throws, so r is
            // never null when JavatraceParser runs.
            FileInputStream is = new FileInputStream(fileName);
            BufferedInputStream bis = new BufferedInputStream(is);
            InputStreamReader r = null;

            if (b1 == 42 && b2 == 42 && b3 == 42)         // ***
                r = new InputStreamReader(bis, "8859_1");

            else if (b1 == 92 && b2 == 92 && b3 == 92)     // \\\
                r = new InputStreamReader(bis, "Cp1047");

            else if (b1 == 110 && b2 == 99 && b3 == 32)    // "nc "
                r = new InputStreamReader(bis, "8859_1");

            else
                serror("Unknown data format: " + fileName);

            // Parse the file; javatrace names its classes, so it is written in the old format.
            newFormat = false;
            createDumpWriter(fileName);
            new JavatraceParser(this, r);
            r.close();
            }
         }
      // Closes whichever writer createDumpWriter made.
      if (newFormat) {
        newDumpWriter.close();
        }
      else {
        dumpWriter.close();
        }
      }

   /**
    * Gives ids 0, 1, 2, ... in first-seen order and writes each name exactly once, on first sight,
    * so an id equals the name's position among the written strings. This uses dumpWriter, so it
    * only works in old format.
    */
   int classNameIndex(String className) {
     Integer id = (Integer)classNames.get(className);
     if (id == null) {
       id = new Integer(currentClassId++);
       classNames.put(className, id);
       dumpWriter.stringDump(className);
       }
     return id.intValue();
     }

   /**
    * Callback interface that reports object instance data
    * found during parsing of the heapdump.
    *
    * @param address The base address of the object.
    * @param className The classname of the object.
    * @param references The addresses of objects referenced by this object.
    * @param size The size of the object.
    */
   public void instanceDump(int address, String className, int[] references, int size) {
     // Old-format path only. The new format is fed by the overload that takes a classId.
     if (!newFormat && (includeReferences || !className.startsWith("java/lang/ref/"))) {
       dumpWriter.objectDump(address, classNameIndex(className), 0, size, references);
       }
     }

   public void instanceDump(int address, int classId, int[] references) {
     if (newFormat) {
       newDumpWriter.objectDump(address, classId, references);
       }
     }


   /**
    * Callback interface that reports java.lang.Class instance data
    * found during parsing of the data.
    *
    * @param address The base address of the instance.
    * @param className The classname of the object.
    * @param references The addresses of java.lang.class objects referenced by this instance.
    * @param size The size of the instance.
    */
   public void classDump(int address, String className, int[] references, int size) {
     if (!newFormat) {
       dumpWriter.classDump(address, classNameIndex(className), 0, size, references);
       }
     }

   public void classDump(int address, int classId, String className, int size, int[] references) {
     if (newFormat) {
       newDumpWriter.classDump(address, classId, className, size, references);
       }
     }

   /**
    * Callback interface that reports object array instance data
    * found during parsing of the data.
    *
    * @param address The base address of the array.
    * @param className The classname of the object array.
    * @param references The addresses of objects referenced by this array.
    * @param size The size of the array.
    */
   public void objectArrayDump(int address, String className, int[] references, int size) {
     if (!newFormat) {
       dumpWriter.objectArrayDump(address, classNameIndex(className), 0, size, references);
       }
     }

   public void objectArrayDump(int address, int classId, int[] references) {
     if (newFormat) {
       newDumpWriter.objectArrayDump(address, classId, references);
       }
     }


   /**
    * Callback interface that reports primitive type array data
    * found during parsing of the data.
    *
    * @param address The base address of the array.
    * @param type The element type of the array.
    * @param length The length of the array.
    */
   public void primitiveArrayDump(int address, int type, int length) {
     if (newFormat) {
       // Types below 4 are treated as 10, so the new writer receives 6 for them.
       if (type < 4) type = 10;
       newDumpWriter.primitiveArrayDump(address, type - 4, length);
       }
     else {
       // Same size rule as the text reader. For example, type 5 with length 3 gives (3 << 1) + 8 =
       // 14.
       dumpWriter.primitiveArrayDump(address, type, 0, (length << (type - 4 & 3)) + 8);
       }
     }

   /**
    * The edges of a .digraph file: the targets of each vertex, and the vertices in first-seen
    * order.
    */
   Hashtable edges = new Hashtable();
   IntegerArray vertices = new IntegerArray();

   IntegerArray targets(int vertex) {
     IntegerArray t = (IntegerArray)edges.get(new Integer(vertex));
     if (t == null) {
       t = new IntegerArray();
       edges.put(new Integer(vertex), t);
       vertices.add(vertex);
       }
     return t;
     }

   public void addEdge(int fromAddress, int toAddress) {
     IntegerArray from = targets(fromAddress);
     targets(toAddress);
     from.add(toAddress);
     }

   /**
    * Writes each vertex as an object of class "vertex" that refers to its targets, sized as
    * javatrace objects are.
    */
   void writeVertices() {
     for (int i = 0; i < vertices.size(); i++) {
       int[] refs = targets(vertices.get(i)).toArray();
       instanceDump(vertices.get(i), "vertex", refs, 4 * refs.length + 8);
       }
     }

   /**
    * Callback interface that reports errors found during
    * parsing of the data.
    *
    * @param error The error message.
    */
   public void error(String error) {
     System.err.println("Error: " + error);
     }

   /**
    * Always throws, so the caller never continues past it.
    */
   static void serror(String msg)
      {
      throw new Error(msg);
      }
   }
