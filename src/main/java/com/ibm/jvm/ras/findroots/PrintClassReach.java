package com.ibm.jvm.ras.findroots;

// This is a sample use of the Base class
// It prints the reachability of objects of a single class

public class PrintClassReach extends PrintBase
{
   public static void main(String args[])
   {
      new PrintClassReach().start(args, "PrintClassReach");
   }

   // redefine to parse options and print usage information

   String[] options()
   {
      return new String[]{
         "-class <classname>"
      };
   }

   String[] optionDescriptions()
   {
      return new String[]{
         "	Specify the class whose reachability is to be printed",
      };
   }

   //

   String className;

   public boolean parseOption(String option, String arg)
   {
      if ("-class".equals(option)){
         // -class, if specified prints only reachability of object of that type
         className = arg;
         return true;
      } else {
         return super.parseOption(option, arg);
      }
   }

   protected void parseStart()
   {
      // -class is mandatory. This check runs after options are parsed and before the dump is read.
      if (className == null) usage();
   }

   // called at end of parsing
   protected void parseEnd()
   {
      // remember to call super.parseEnd() !!
      super.parseEnd();

      int reach = 0;

      for(int i=0; i<ids.size(); i++){
         int id = ids.get(i);
         String name = getName(id);
         // Matched against getName, so instances match the plain dump name, while class objects
         // would carry a "class " prefix.
         if (name.equals(className)){
            int r = graph.reachFrom(id);
            if (verbose) System.out.println("contribution from "+hex(id)+" = "+r);
            // Contributions are summed per instance, so shared reachable objects can be counted
            // more than once.
            reach += r;
         }
      }

      System.out.println("reachability = "+reach);
   }
}
