/*
 * Adds a Swing front end to the inherited object and lock commands of a dump viewer. guiMenus
 * describes Objects and Locks menus whose items name static methods here, and each of those
 * methods receives the item label as its command string. The lock views put a fresh
 * CommandPluginResponse on the shared instance `that`, call an inherited command that fills its
 * vector, and then either convert the result to text or parse its lines into a JTree shown in a
 * new internal frame. The object tree is built from class names in the names index file, and
 * clicks on it open a memory view or a popup whose items actionPerformed handles. Every static
 * method goes through `that`, so the constructor must have run first.
 */
package com.ibm.jvm.ras.dump.plugins;

import com.ibm.jvm.ras.dump.format.Dumpviewer;
import com.ibm.jvm.ras.dump.format.DvAddress;
import com.ibm.jvm.ras.dump.format.DvClassDetailsDisplay;
import com.ibm.jvm.ras.dump.format.DvClassObjects;
import com.ibm.jvm.ras.dump.format.DvMenu;
import com.ibm.jvm.ras.dump.format.DvMenuItem;
import com.ibm.jvm.ras.dump.format.DvNamesIndexFile;
import com.ibm.jvm.ras.dump.format.DvUtils;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

/**
 * Static entry points reach inherited instance commands through the last constructed instance, and
 * that instance also listens for the popup menu items.
 */
public class DvObjectsCommandsGui extends DvObjectsCommands 
    implements ActionListener {

    /**
     * Set only by the constructor; the static display methods and popup listeners dereference it,
     * so it must not be null when a menu item runs.
     */
    public static DvObjectsCommandsGui that = null;
    
    /**
     * Created on the first right click that shows a popup and then reused; its text is rewritten
     * on every popup because actionPerformed reads the class name back out of it.
     */
    private static JMenuItem disObjects = null;
    /**
     * Created lazily, but only when the clicked name is not an array, so it can still be null
     * after popups shown only for arrays; actionPerformed compares event sources against it, which
     * is harmless while it is null.
     */
    private static JMenuItem disClass = null;
    /**
     * Passed to every DvMenuItem in guiMenus together with a method name, so the menu entries
     * point at the static methods of this class.
     */
    private static String thisName =
        "com.ibm.jvm.ras.dump.plugins.DvObjectsCommandsGui";
    
    // JTree with the object root node
    static JTree objTree = null;
    // JTree with the Locked Threads
    static JTree ltTree = null;
    
    static JInternalFrame lockedThreadsJif = null;
    
    /**
     * Records this instance in the static field so the static handlers can reach inherited state
     * such as cpr.
     */
    public DvObjectsCommandsGui() {
        that = this;
    }
    
    // This method allows the superclass to print out using a given
    // method. In this case we want to send our output to a gui (or in
    // this case an InternalFrame.)
    public static void append(String str, Object obj) {
        ((JTextArea)obj).append(str);
    }   // end append
    
    //---------------------------------------------------------------------- 
    // fillNamesTree()
    // Builds a tree from the slash separated class names, optionally
    // adding the instance count and total size under each class.
    //---------------------------------------------------------------------- 
    static JTree fillNamesTree(String[] classNames, 
                               String treeName, boolean doCount) {
        
        // Builds the tree by comparing each name only with the path of the name processed just
        // before it. Shared prefixes are merged only for consecutive names, so an unsorted input
        // such as "java/lang/A", "javax/B", "java/lang/C" produces two separate "java" branches.
        DvUtils.writetoTrace("fillNamesTree entry: " + treeName);

        DefaultMutableTreeNode base = new DefaultMutableTreeNode(treeName);
        DefaultMutableTreeNode root = base;         
      
        DvNamesIndexFile nif = namesIndexFile;
        
        // prevName and prevNode hold, per depth, the component and node of the previous path; slot
        // 0 is the root, so the first component of a name is compared at index 1.
        Vector       prevName  = new Vector();
        Vector       prevNode  = new Vector();
        int          nextNodePos = 0;
        
        prevName.add(0, treeName);
        prevNode.add(0, root);
        
        for (String name : classNames) {
            
            // Drops array entries: names starting "arr" that contain a space, and descriptor-style
            // names starting "[", such as "[C".
            if ((name.startsWith("arr") && name.indexOf(' ') > -1) || name.startsWith("[")) {
               
               // filter out arrays, first for arrays of a class: arr: ...
               // The second check is to capture arrays of base types, e.g
               // [C
               continue; // to the next
            }
            // index is the depth of the current component; its parent node sits at index - 1 in
            // prevNode.
            int index = 1;
            DefaultMutableTreeNode node = null;
            StringTokenizer token = new StringTokenizer(name, "/");
           
            // go through each part of the path name and compare it with the last
            // name at the same level. If the names match then go down to the next
            // level. If the names don't match then create a new node 
            // at the new level 
            while (token.hasMoreElements()) {
                String newName = (String)token.nextElement();
                String tmp = "";
                
                // A component matching the previous path at the same depth reuses the existing
                // node. Example: after "java/lang/Object", the name "java/lang/String" matches
                // "java" at 1 and "lang" at 2, then adds "String" under the "lang" node at 3.
                if (prevNode.size()  > index 
                    && (tmp = (String)prevName.elementAt(index)) != null
                    && newName.equals(tmp)) {
                       //stay on the same node (if they are the same)
                } else {
                    //drop to the next level because the names are different
                    node = new DefaultMutableTreeNode(newName);
                    ((DefaultMutableTreeNode)prevNode.elementAt(index - 
                                                                1)).add(node);
                    // remove all the elements up to this and then add the
                    // new one to the end.
                    prevNode.setSize(index); 
                    // Truncating both vectors to index discards the deeper part of the old path.
                    // Every later component of this name then finds prevNode.size() equal to index
                    // and always creates a new node.
                    prevName.setSize(index); 
                    prevNode.add(index, node);
                    prevName.add(index, newName);
                }
                index++;
            }
            // The count leaf goes under node, which is the deepest node created for this name.
            // Example: 3 instances of size 16 give the label "3: 48 bytes".
            if (doCount) {
                String leaf = nif.getInstanceCountForClass(name) + ": "
                              + nif.getInstanceCountForClass(name)
                                * nif.getInstanceSizeForClass(name)
                               + " bytes";
                DefaultMutableTreeNode child = null;
                child = new DefaultMutableTreeNode(leaf);
                node.add(child);
            }                                                                                                                                                
        } 
            
        JTree tree = new JTree(base);
        // Single selection matters because the click handlers read getLastSelectedPathComponent to
        // find the node to act on.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
                                                                                                                                                              
        // A null icon for leaf, open and closed nodes removes the folder and file icons, leaving
        // only the monospaced text.
        javax.swing.Icon nullIcon = null;
        tree.setFont(new java.awt.Font("Monospaced", Font.BOLD, 14));
        DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
        renderer.setLeafIcon(nullIcon);
        renderer.setClosedIcon(nullIcon);
        renderer.setOpenIcon(nullIcon);
        tree.setCellRenderer(renderer);
        
        DvUtils.writetoTrace("fillNamesTree exit: " + treeName);

        return tree;                                                                                                                                                             
    }                                                                                                                                                              

    /**
     * Shows 512 bytes of memory for a hex address found in the label of the selected tree node. It
     * only acts when the row nearest the click is collapsed, which includes leaf rows.
     */
    public static void osDoubleClick(JInternalFrame frame,
                                     MouseEvent e) {
        
        DvUtils.writetoTrace("DVObjectsCommands:osDoubleClick entry");        

        Object eventObj;
        if ((eventObj = e.getSource()) instanceof JTree) {
        
            //this is a double click on a JTree, get the row that it 
            //happened on and get the data on that row.
            int xCoord = e.getX();
            int yCoord = e.getY();
            int Row = -1;
            // getClosestRowForLocation returns -1 only when the tree has no visible rows.
            if(-1 != (Row = ((JTree)eventObj).getClosestRowForLocation(xCoord, yCoord))) {                                                                                                                                           
                if(((JTree)eventObj).isCollapsed(Row)) {
                    // Reads the current selection rather than the clicked row, unlike
                    // osRightClick, which selects the row before reading it.
                    String data = ((JTree)eventObj).getLastSelectedPathComponent().toString();
                    int startAddr = 4;
                    int idx = -1;
                
                    // " @ 0x" is tried first with an offset of 4 past the match, then " 0x" with
                    // an offset of 3. Example: "Foo @ 0x1a2b" yields "1a2b", which parses as
                    // 0x1a2b.
                    idx = data.indexOf("@ 0x");
                    
                    if (-1 == idx) {
                        idx = data.indexOf(" 0x");
                        startAddr = 3;
                    }
                    
                    if(-1 != idx) {
                        // Everything after the prefix must be hex digits. Any trailing text makes
                        // parseLong throw, and nothing is displayed.
                        String addr = data.substring(idx + startAddr);
                        try {
                            long ladd = Long.parseLong(addr, 16);
                            
                            DvBaseCommandsGui.displayMemory(
                            new DvAddress(ladd), (long) 512);
                        } catch (NumberFormatException exp) {
                            // not an address, nothing to display
                        }
                    }
                }
            } else { 
               System.out.println(" getClosestRowForLocation returned -1");
            }  
        } else {
            //unexpected, event not associated with our tree
            DvUtils.writetoTrace(" .... event not associated with our JTree !!! ");
            
        }
        DvUtils.writetoTrace("DVObjectsCommands:osDoubleClick exit");
    }   // end osDoubleClick
    
    //--------------------------------------------------------------------------
    // Name: DisplayLockedThreads
    // Function:  Display Threads, Objects, Monitors and Locking Info
    //--------------------------------------------------------------------------
    public static void displayLockedThreads(String command) {

        DvUtils.writetoTrace(" displayLockedThreads entry: " + command);

        String currString = null;
        int    squat = 0;

        Vector responseVector = new Vector();
        // Swapping in a response bound to responseVector makes the inherited command write into
        // this local vector instead of its usual output.
        that.cpr = new CommandPluginResponse(responseVector);
        boolean isRegistered = false;
        boolean isLockedObjects = false;
        
        if (command.equals("Registered Monitor Locks")) {
            that.displayLockedReg();
            isRegistered = true;
        } else if (command.equals("Locked Objects")) {
            that.displayLockedObjects();
            isLockedObjects = true;
        } else {
            that.displayThreads();
        }
        
        // The code expects the first element to be a Vector holding the output entries; the loop
        // below walks that inner vector.
        responseVector = (Vector)responseVector.get(0);
               
        boolean finished_locks = false;

        Object objResponse = null;
        DefaultMutableTreeNode nextBranch = null;
        DefaultMutableTreeNode threadBase = null;
        if(isRegistered) {
            threadBase = new DefaultMutableTreeNode("Registered Monitors");   
        } else if (isLockedObjects) {
        	threadBase = new DefaultMutableTreeNode("Objects");
        } else {
            threadBase = new DefaultMutableTreeNode("Threads");
        }
        DefaultMutableTreeNode threadRoot = threadBase;         
        
        for (int i = 0; i < responseVector.size(); i++) {
            objResponse = responseVector.get(i);
            // In thread and object modes, a header is a line containing ` "` for threads, or one
            // starting with "    (0x" for locked objects. The lines after it, up to the next
            // header, are sorted into lock links and waiting entries.
            if(!isRegistered && (objResponse instanceof String)) {
                String thread = null;
                Vector theLinks = new Vector();
                Vector waitingOn = new Vector();
                if ((!isLockedObjects && -1 != ((String)objResponse).indexOf(" \"")) 
                    || (isLockedObjects && ((String)objResponse).startsWith("    (0x"))) {
                    thread = (String)objResponse;
                    int k = 0;
                    // Scans forward from the header. When the next header is found, k is stepped
                    // back and i set to it, so the outer loop's i++ lands on that header and it is
                    // processed next.
                    for (k = i + 1, finished_locks = false; !finished_locks &&  
                         k < responseVector.size(); k++) {                                                     
                        objResponse = responseVector.get(k);
                        if (objResponse instanceof String) {
                            //if we hit the start of another thread while we
                            //are processing, then loop back and process that.
                            if (!isLockedObjects && -1 != ((String)objResponse).indexOf(" \"")) {
                                finished_locks = true;
                                k--;
                                i = k;
                            }
                            if (isLockedObjects && ((String)objResponse).startsWith("    (0x")) {
                                finished_locks = true;
                                k--;
                                i = k;
                            }
                            
                            // Lines about held or owned locks are collected first, so they appear
                            // above the waiting entries under the thread node.
                            if (-1 != ((String)objResponse).indexOf("lock on") 
                                    || -1 != ((String)objResponse).indexOf("locked by")) {
                                theLinks.add(objResponse);
                            }
                            if (-1 != ((String)objResponse).indexOf("Owns Objects") 
                                    || -1 != ((String)objResponse).indexOf("Owns Registered Monitors")) {
                                theLinks.add(objResponse);
                            }
                            if (-1 != ((String)objResponse).indexOf("Waiting to be notified") 
                                    || -1 != ((String)objResponse).indexOf("waiting on")
                                    || -1 != ((String)objResponse).indexOf("Waiting to enter")
                                    || -1 != ((String)objResponse).indexOf("<unowned>")) {
                                waitingOn.add(objResponse);
                            }
                            // In thread mode any line containing ` "` already ended the scan
                            // above, so this branch only adds lines in locked-objects mode, where
                            // thread names listed under an object become its children.
                            if (-1 != ((String)objResponse).indexOf(" \"") 
                               && -1 == ((String)objResponse).indexOf("locked by") && !finished_locks) {
                                waitingOn.add(objResponse);
                            }
                        }
                    }
                    
                    // Headers with neither links nor waiting entries get no node, so the tree
                    // shows only threads or objects involved in locking.
                    if (0 != theLinks.size() || 0 != waitingOn.size()) {
                        nextBranch = threadRoot;
                        
                        //Create a node for the thread                                                            
                        DefaultMutableTreeNode branch = new DefaultMutableTreeNode(thread);
                        nextBranch.add(branch);
                   
                        if (0 != theLinks.size()) {    
                            for (int t = 0; t < theLinks.size(); t++) {
                                String nextNode = (String)theLinks.get(t);
                                DefaultMutableTreeNode child = 
                                    new DefaultMutableTreeNode(nextNode);                                                                   
                                branch.add(child);
                            }
                        }
                        if (0 != waitingOn.size()) {
                            for (int t = 0; t < waitingOn.size(); t++) {
                                String nextNode = (String)waitingOn.get(t);
                                DefaultMutableTreeNode child = 
                                    new DefaultMutableTreeNode(nextNode);                                                                   
                                branch.add(child);
                            }
                        }
                    }   
                
                }                                                                                                                                                                                               
            } else if (isRegistered && (objResponse instanceof Vector)) {
                // In registered-monitor mode the entries are nested vectors. A string starting
                // with "(" opens a monitor, and the strings after it, up to the next "(", become
                // its children; unlike thread mode, a monitor gets a node even with no children.
                int max = ((Vector)objResponse).size();
                for (int j = 0; j< max; j++) {
                    String regmon = (String)((Vector)objResponse).get(j);
                    Vector theLinks = new Vector();
                    if (regmon.startsWith("(")) {
                        String regMonName = regmon;
                        //collect all the links until we find the next monitor
                        int k = 0;
                        for (k = j + 1, finished_locks = false; !finished_locks && k < max; k++) {                                                     
                            Object link = ((Vector)objResponse).get(k);
                            if (link instanceof String) {
                                if (((String)link).startsWith("(")) {
                                    finished_locks = true;
                                    k--;
                                } else {
                                    theLinks.add(link);
                                }
                            }
                        } // end for                 
                        nextBranch = threadRoot;    
              
                        //Create a node for the Monitor                                                            
                        DefaultMutableTreeNode branch = new DefaultMutableTreeNode(regMonName);
                        nextBranch.add(branch);
                   
                        if (0 != theLinks.size()) {    
                            for (int t = 0; t < theLinks.size(); t++) {
                                String nextNode = (String)theLinks.get(t);
                                branch.add(new DefaultMutableTreeNode(nextNode));
                            }

                        }                                                                                                                                                                                               
                    } // end if
                }// end for                 
            }// end else if
        }// end for
    
        Dumpviewer.savedConsoleOutput.clear(); 
        JInternalFrame jif = 
        Dumpviewer.theIFM.createNewFrame(command, 
                        Dumpviewer.theIFM.getDefaultProperties(),
                        0);
        // Uses the same size and placement values as the other lock frames, with the vertical
        // position taken from the main window's height minus 530.
        Dumpviewer.addIFrameToDesktop(jif, 430, 
            450, 5, Dumpviewer.selfRef.getHeight() - 530); 
         
        // The static field is replaced on every call, so it refers only to the most recently built
        // lock tree.
        ltTree = new JTree(threadBase);
        ltTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
            
        Icon nullIcon = null;
       
        ltTree.setFont(new java.awt.Font("Monospaced",Font.PLAIN, 12));
        DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
        renderer.setLeafIcon(nullIcon);
        renderer.setClosedIcon(nullIcon);
        renderer.setOpenIcon(nullIcon);                            
        ltTree.setCellRenderer(renderer);                                                                                                                                                                                                                     
        /* Add tree into internal frame */                                                                                                         
        Dumpviewer.theIFM.addContentToFrame(jif, ltTree);
                                                                                                                                                           
        DvUtils.writetoTrace(" displayLockedThreads exit");
    }    //end of displayLockedThreads
    
    //--------------------------------------------------------------------------
    // Name: DisplayLockSummary
    // Function:  Display the lock summary as text
    //--------------------------------------------------------------------------
    public static void displayLockSummary(String command) {

        DvUtils.writetoTrace(" displayLockSummary entry: " + command);

        Vector responseVector = new Vector();
        that.cpr = new CommandPluginResponse(responseVector);
        that.displayLockSummary();
        String lockSummary = DvUtils.convertResponse((Vector)responseVector, true);
                
        JInternalFrame jif = 
        Dumpviewer.theIFM.createNewFrame(command, 
                        Dumpviewer.theIFM.getDefaultProperties(),
                        0);
        Dumpviewer.addIFrameToDesktop(jif, 430, 450, 5, 
            Dumpviewer.selfRef.getHeight() - 530);
                      
        JTextArea summary = new JTextArea(lockSummary, 8, 25) ;
        summary.setEditable(false);
        
        Dumpviewer.theIFM.addContentToFrame(jif, summary);
        
        DvUtils.writetoTrace(" displayLockSummary exit");
    }
    
   
    /**
     * Follows the same capture pattern as displayLockSummary, but runs the verbose deadlock
     * search.
     */
    public static void displayDeadLocks(String command) {
    
        DvUtils.writetoTrace(" displayDeadLocks entry");
        Vector responseVector = new Vector();
        that.cpr = new CommandPluginResponse(responseVector);
        that.findDeadlockVerbose();
        String deadlocks = DvUtils.convertResponse((Vector)responseVector, true);
        
        JInternalFrame jif = 
        Dumpviewer.theIFM.createNewFrame(command, 
                        Dumpviewer.theIFM.getDefaultProperties(),
                        0);
        Dumpviewer.addIFrameToDesktop(jif, 430, 450, 5, 
            Dumpviewer.selfRef.getHeight() - 530);
                      
        JTextArea deadlocksTA = new JTextArea(deadlocks, 8, 25) ;
        deadlocksTA.setEditable(false);
        
        Dumpviewer.theIFM.addContentToFrame(jif, deadlocksTA);
        
        DvUtils.writetoTrace(" displayDeadLocks exit");
    } // end displayDeadLocks
    
    /**
     * Selects the row nearest the click so the node label can be read, then offers a popup only
     * for names the class table knows or for labels containing "array ".
     */
    static public void osRightClick(JInternalFrame frame,  
                                    MouseEvent mout) {
       DvUtils.writetoTrace("DVObjectsCommands:osRightClick entry");

       Object eventObj;
       if ( (eventObj = mout.getSource()) instanceof JTree) {
        
            //this is a right click on a JTree, get the row that it 
            //happened on and get the data on that row.
            int xCoord = mout.getX();
            int yCoord = mout.getY();
            int Row = -1;
            
            if (-1 != 
                (Row = ((JTree)eventObj).getClosestRowForLocation(xCoord, yCoord))) {                                                                                                                                           
                ((JTree)eventObj).setSelectionRow(Row); //set the row
                
                String data = 
                ((JTree)eventObj).getLastSelectedPathComponent().toString();

                int idx = -1;
                // Cuts the label at "  : " so that only the name before that separator is looked
                // up.
                idx = data.indexOf("  : ");
                if(-1 != idx) {
                    data = data.substring(0, idx);
                }
                
                Vector classNames = new Vector();
                DvClassCommands.that.getClasses(classNames);

                // The lookup key is the upper-cased name, so the match in classHashByName ignores
                // case. Arrays skip the lookup entirely.
                if ((null != (Integer)DvClassCommands.classHashByName.get(data.toUpperCase()))
                    || (-1 != data.indexOf("array "))) {
                    //display pop up menu                           
                    
                    DvUtils.writetoTrace("   ... popup menu displayed");
                    if (null == disObjects) {
                        disObjects = new javax.swing.JMenuItem();
                        disObjects.setText("Display objects for ");
                        disObjects.addActionListener(that);
                    }
                    
                    if ((null == disClass) && (-1 == data.indexOf("array "))) {
                        disClass = new javax.swing.JMenuItem();
                        disClass.setText("Display class details for ");
                        disClass.addActionListener(that);
                    }
                    
                    // The name is appended after " for ". Example: "Display objects for
                    // java/lang/String" is later split at " for " plus 5 characters to recover
                    // "java/lang/String".
                    disObjects.setText("Display objects for " + data);
                    if (-1 == data.indexOf("array ")) {
                        disClass.setText("Display class details for " + data);                                      
                    }
                    
                    JPopupMenu popupMenu = new JPopupMenu(data);
                    popupMenu.add(disObjects);    
                    
                    // Arrays get only the objects item, because no class-details item is added for
                    // them.
                    if (-1 == data.indexOf("array ")) {
                        popupMenu.add(disClass);    
                    }
                    popupMenu.setVisible(true);
                    // Shown 10 pixels below the click point inside the tree.
                    popupMenu.show((JTree)eventObj, 
                                 mout.getX(), mout.getY() + 10); 
                }                                                                                                                                                             
            }
        }
        
        DvUtils.writetoTrace("DVObjectsCommands:osRightClick exit");
    }
    
    /**
     * Both branches recover the class name from the menu item's own text, so the text set in
     * osRightClick is the only channel carrying the name.
     */
    public void actionPerformed(ActionEvent e) {

        if (e.getSource() == disObjects) {
            DvUtils.writetoTrace("   ....Display objects selected from popup ");
            String txt = disObjects.getText();
            String data;

            int idx = -1;
            idx = txt.indexOf(" for ");
            if(-1 != idx) {
                data = txt.substring(idx + 5);
                // Only the constructor of DvClassObjects is called here, with the recovered name.
                DvClassObjects objects = new DvClassObjects(data);    
            }

        }
        if (e.getSource() == disClass) {
            DvUtils.writetoTrace("   ....Display class details selected from popup ");
            String txt = disClass.getText();
            String data;

            // The frame is created and placed on the desktop before the name is parsed, so it
            // exists even if " for " were not found.
            JInternalFrame jif = 
            Dumpviewer.theIFM.createNewFrame(txt + " details",                 
                             Dumpviewer.theIFM.getDefaultProperties(),
                             6);
            Dumpviewer.addIFrameToDesktop(jif, 400, 420, 250, 150);      
            
            
            int idx = -1;
            idx = txt.indexOf(" for ");
            if(-1 != idx) {
                data = txt.substring(idx + 5);
                
                // The name is passed through paramString on the shared class-command instance. The
                // enhancers list is emptied when present, and displayClasses then fills a local
                // vector that is converted to text for the details display.
                DvClassCommands.that.paramString = data;
                if (null != DvClassCommands.that.enhancers) {
                    DvClassCommands.that.enhancers.clear();
                }
                Vector jvmResponse = new Vector();
                
                DvClassCommands.that.displayClasses(jvmResponse);
                String classDetails = 
                DvUtils.convertResponse((Vector)jvmResponse, 
                                        true);
    
                DvClassDetailsDisplay details = new DvClassDetailsDisplay(jif,
                                                Dumpviewer.dvConsole, 
                                                data, 
                                                DvClassCommands.that,
                                                classDetails);
            } //end if index != -1 
        }
    }
    
    /**
     * Each DvMenu is followed by the items that name it as their menu. Every item names a static
     * method of this class, and that method receives the item label as its command.
     */
    public Vector guiMenus() {
        
        Vector v = new Vector();

        v.add(new DvMenu("Objects", 'O', false));   

        /* Specific object dump*/
        v.add(new DvMenuItem("Objects", "Object Summary (text)", 
                             -1, null, false,  
                             "displayObjectSummary", thisName, 
                             null, null, null, null, true));

        // The label contains "tree", which makes displayObjectSummary build the tree. The extra
        // method names register osDoubleClick and osRightClick as this view's click handlers.
        v.add(new DvMenuItem("Objects", "Object tree", 
        -1, null, false,  
                             "displayObjectSummary", 
                             thisName, 
                             null, "osDoubleClick", "osRightClick", 
                             null, true));
        
        v.add(new DvMenuItem("Objects", "Heap Analysis", 
                             -1, null, false,  
                             "heapAnalyse", thisName, 
                             null, null, null, null, true));

        v.add(new DvMenu("Locks", 'L', false));                                                                      

        v.add(new DvMenuItem("Locks", "Lock Summary (text)", 
                             -1, null, false,  
                             "displayLockSummary", thisName, 
                             null, null, null, null, true));  
        
        // "Locked Objects" and "Registered Monitor Locks" match literal comparisons in
        // displayLockedThreads, so renaming either label changes which branch runs there; "Locked
        // Threads" reaches the fallback branch.
        v.add(new DvMenuItem("Locks", "Locked Objects", 
                             -1, null, false,  
                             "displayLockedThreads", thisName,
                             null, null, null, null, true)); 
        
        v.add(new DvMenuItem("Locks", "Locked Threads", 
                             -1, null, false,  
                             "displayLockedThreads", thisName,
                             null, null, null, null, true));    

        v.add(new DvMenuItem("Locks", "Registered Monitor Locks", 
                             -1, null, false,  
                             "displayLockedThreads", thisName, 
                             null, null, null, null, true));

        v.add(new DvMenuItem("Locks", "Deadlock detection", 
                             -1, null, false,  
                             "displayDeadLocks", thisName, 
                             null, null, null, null, true));

        return v;

    } // end guiMenus
    
    /**
     * "Heap Analysis": traverses the heap, then shows the object summary as text.
     */
    public static void heapAnalyse(String command) {
        // Runs the inherited heap traversal first. The label "Heap Analysis" contains no "tree",
        // so displayObjectSummary then shows the text view.
        traverseHeap();
        displayObjectSummary(command);
    }

    public static void displayObjectSummary(String command) {
        
        DvUtils.writetoTrace(" displayObjectSummary (gui) entry: " + command);
        
        Vector jvmResp = new Vector();
        
        boolean isPopulated = false;
        boolean isObjectTree = false;
                       
        // The view is chosen only by whether the command contains the substring "tree".
        if (-1 != command.indexOf("tree")) {
            isObjectTree = true;
        }
 
        if (isObjectTree) {

        	JInternalFrame jif =  Dumpviewer.getInternalFrame(command, 
        			Dumpviewer.theIFM.getDefaultProperties(),
        			0, 
        			command);
        	Dumpviewer.addIFrameToDesktop(jif, 430, 450, 5, 
        				Dumpviewer.selfRef.getHeight() - 530);
        		
        	// derive the class names from the names index file
        	Vector classNames = namesIndexFile.getAllClassNames();
        	try {
        		String[] cnames = new String[1];
        		// toArray fills cnames in place when the list has at most one name and otherwise
        		// returns a new array.
        		String[] s = (String[])classNames.toArray(cnames);
        		if (s != null) {
        			objTree = fillNamesTree(s, "Objects", true);
        		} else {
        			objTree = fillNamesTree(cnames, "Objects", true);
        		}
        	}
        	catch (Exception e)
        	{
        		System.out.println(e.toString());
        		e.printStackTrace();
        		objTree = null;
        		return;
        	}
               
	       /* Add tree into internal frame */                                                                                                         
	       Dumpviewer.theIFM.addContentToFrame(jif, objTree);

	       // Registers the tree for mouse events on this frame, after the tree has been added as
	       // the frame's content.
	       Dumpviewer.addMouseListener(jif, objTree);
        } else {

               JInternalFrame jif =  Dumpviewer.getInternalFrame(command, 
                           Dumpviewer.theIFM.getDefaultProperties(),
                           0, 
                           command);
               // The text frame passes 230 in place of the 430 used for the tree and lock frames.
               Dumpviewer.addIFrameToDesktop(jif, 230, 
                        450, 5, Dumpviewer.selfRef.getHeight() - 530);
            
               // objSummary is the summary text held by the inherited command class, shown
               // read-only at 8 rows by 25 columns.
               JTextArea objSummaryTA = new JTextArea(objSummary, 8, 25) ;
               objSummaryTA.setEditable(false);
            
               Dumpviewer.theIFM.addContentToFrame(jif, objSummaryTA);
        }
               

        
        DvUtils.writetoTrace(" displayObjectSummary (gui) exit");
    }
    
}
