package com.ibm.jvm.ras.dump.plugins;

import com.ibm.jvm.ras.dump.format.ClassDetails;
import com.ibm.jvm.ras.dump.format.Dumpviewer;
import com.ibm.jvm.ras.dump.format.DvClassDetailsDisplay;
import com.ibm.jvm.ras.dump.format.DvMenu;
import com.ibm.jvm.ras.dump.format.DvMenuItem;
import com.ibm.jvm.ras.dump.format.DvUtils;
import com.ibm.jvm.ras.dump.format.SwingWorker;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JInternalFrame;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 *  Implements gui classes support
 *  extends DvClassCommands
 */



public class DvClassCommandsGui extends DvClassCommands {
     private static String thisName = "com.ibm.jvm.ras.dump.plugins.DvClassCommandsGui";
     /**
      * These are shared statics. Starting a second summary replaces both; each worker fills
      * the frame it was started for with its own tree.
      */
     static JInternalFrame classSummaryJif = null;
     static JTree classTree = null;
     /**
      * getCSResults and csDoubleClick use this, so an instance must be constructed before either
      * static method runs.
      */
     public static DvClassCommandsGui that;

   public DvClassCommandsGui()  {
         that = this;    /* Save Instance refn */
    }


    /* -------------------------------------------------------------------------------*/
    /**
    * classes/ Class summary
    */


    public Vector guiMenus()
    {

        // This is a new vector, not the superclass menus. It starts a "Classes" menu with mnemonic
        // C and holds one item.
        Vector guiMenuVector = new Vector();

        guiMenuVector.add(new DvMenu ("Classes", KeyEvent.VK_C, false));

        DvMenuItem menuItem;
        menuItem = new DvMenuItem ("Classes",
                                    "Class Summary (tree)",
                                    -1, null, false, "displayClassSummary", thisName,
                                    null, "csDoubleClick", null, null, true  );

        guiMenuVector.add(menuItem);

        return guiMenuVector;
    }



    /** Displays a class summary
    *
    * This uses the utility displayClasses to display a summary of
    * classes in the dump
    * Has to process first as this generates a tree
    *
    * @param  caption (String)  Window caption to be applied
     */

    public static void displayClassSummary(String caption) {
          DvUtils.writetoTrace("displayClassSummary (gui) entry");
          // The frame is added to the desktop before the worker starts, so the window appears
          // while the classes are gathered.
          classSummaryJif = Dumpviewer.getInternalFrame
              ("Class Summary", DvUtils.getTheIFM().getDefaultProperties(), 6, caption);
          final JInternalFrame thisJif = classSummaryJif;

       // Base display on tree info
           Dumpviewer.addIFrameToDesktop(classSummaryJif, 325, 470, 300, 75);

            //  Set up and start the worker thread
               SwingWorker worker = new SwingWorker() {
                  boolean resultFound = false;
                  JTree resultTree = null;
                  // construct returns null. The tree is passed to finished through the worker's
                  // resultTree field instead.
                  public Object construct() {
                      Object sw = null;
                      resultTree  = getCSResults();
                      if (resultTree == null) {
                      System.out.println("ClassTree is null");
                     }
                    return sw;
                  }
                   public void finished() {
                    // resultTree may be null here; a null result is only printed above and is still
                    // passed on.
                    classTree = resultTree;
                    Dumpviewer.theIFM.addContentToFrame(thisJif, resultTree);

                  Dumpviewer.addMouseListener(thisJif, resultTree);

                    DvUtils.writetoTrace("Finished in displayClassSummary swing worker");
                  }
                };
                   DvUtils.writetoTrace("... about to start worker thread ...");

          //Start the worker thread ...
                worker.start();

       DvUtils.writetoTrace("displayClassSummary (gui) entry");
    }


     /**
    * Processes the results for the Class summary and returns them
    */

      private static JTree getCSResults() {
          String currentStr = "";
          int count = 0;
          JTree classTree = null;
          DvUtils.writetoTrace("GetCSResults entry");

          Vector theirMemory = new Vector();
          // theirMemory ends up holding Strings and ClassDetails. Only the names from ClassDetails
          // entries become tree nodes.
          that.getClasses (theirMemory);
          that.displayClasses (theirMemory);

          // extract classNames
          if (theirMemory instanceof Vector ) {
           // Get list of class names for classes in dump
           // The classes can be used to create the nodes for the tree

             Vector classNames = new Vector();
           for (int i=0; i<theirMemory.size(); i++) {
            Object ob = theirMemory.get(i);
               if (!(ob instanceof String)) {
                if (ob instanceof ClassDetails) {
                   classNames.add (((ClassDetails)ob).name);
                  }
                }
             }
           int numClasses = classNames.size();
           String[] arrayOfNames = new String[numClasses];
           for (int i=0; i<numClasses; i++) {
            arrayOfNames[i] = (String)classNames.get(i);
           }
           // The names are sorted so that fillNamesTree receives them in order under the "Classes"
           // root.
           Arrays.sort(arrayOfNames);


          classTree = DvObjectsCommandsGui.fillNamesTree(arrayOfNames, "Classes", false);
                       // classTree creation ends here
           } else {
             System.out.println("Error for \"dis cls\":");
          }
        Dumpviewer.savedConsoleOutput.clear();

      DvUtils.writetoTrace("GetCSResults exit");
      return classTree;

      }


     /** Manages double click on a class in the summary
      * @param  Frame (JInternalFrame)  Window within which to put output
      */
     public static void csDoubleClick(JInternalFrame Frame, MouseEvent mE) {
         DvUtils.writetoTrace("DvClassCommands:csDoubleClick entry");
         JTree tree = null;
         Object n = mE.getSource();

          int nParts, i;
       if (n instanceof JTree) {
          tree = (JTree) n;

         // Get the path of the double click
         int nRowSelected = tree.getClosestRowForLocation(mE.getX(), mE.getY());
         // JTree returns -1 from getClosestRowForLocation only when the tree has no rows.
         if (nRowSelected != -1) {
             // isCollapsed is also true for a leaf row. The path used is the current selection,
             // not the row under the pointer.
             if (tree.isCollapsed(nRowSelected) && tree.getSelectionPath() != null) { // process if node is at this level
                  TreePath path = tree.getSelectionPath();
                   // Get the selected path
                  String separator = "";
                  StringBuffer fullClassPath = new StringBuffer();
                  Object part;
                  nParts = path.getPathCount();
                 // The path includes the top node, I don't want that for the component
                 // path is built up with alternate separators so we get a proper fullClassPath
                  for (i=1; i<nParts; i++) {
                       part = path.getPathComponent(i);
                       fullClassPath.append(separator);
                       fullClassPath.append(part.toString());
                       separator = "/";
                      }

                JInternalFrame classDetailsJif = Dumpviewer.theIFM.createNewFrame(
                         fullClassPath+" details",
                         Dumpviewer.theIFM.getDefaultProperties(),
                         6);
                   // Base display on tree info

               Dumpviewer.addIFrameToDesktop(classDetailsJif, 400, 420, 250, 150);
               DvClassDetailsDisplay cds = new DvClassDetailsDisplay(classDetailsJif ,
                                                                          Dumpviewer.dvConsole,
                                                                          fullClassPath.toString(),
                                                                          that);
             }
     } else {System.out.println(" getClosestRowForLocation returned -1");
   }
                } else {
                   DvUtils.writetoTrace(
                       " .... event not associated with our JTree  ");
     }
         DvUtils.writetoTrace("DvClassCommands:csDoubleClick exit");
   }
 }
