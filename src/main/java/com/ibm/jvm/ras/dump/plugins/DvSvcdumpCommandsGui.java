package com.ibm.jvm.ras.dump.plugins;

import com.ibm.jvm.ras.dump.format.Dumpviewer;
import com.ibm.jvm.ras.dump.format.DvUtils;

import java.util.Vector;

import javax.swing.JInternalFrame;
import javax.swing.JTextArea;
import javax.swing.JTree;

/**
 * GUI wrapper for the svcdump commands. It adds no menu entries, and every display method here
 * except displayDefault only writes a message to standard error.
 */
public class DvSvcdumpCommandsGui extends DvSvcdumpCommands {

    private static JTree javaCoreTree = null;
    private static JInternalFrame javaCoreJif = null;
    private static String thisName =
        "com.ibm.jvm.ras.dump.plugins.DvSvcdumpCommandsGui";
    /**
     * The most recently created instance of this class.
     */
    public static DvSvcdumpCommandsGui that = null;

    /**
     * Standard constructor.
     */
    public DvSvcdumpCommandsGui() {
        super();
        // Assigned after super(), so any superclass constructor work finishes before static
        // callers can see this instance.
        that = this;
    }

    //---------------------------------------------------------------------- 
    // guiMenus()
    //---------------------------------------------------------------------- 
    public Vector guiMenus() {
        // The empty vector means this plugin contributes no menu items.
        Vector v = new Vector();

        return v;
    
    }

    //--------------------------------------------------------------------------//
    //-------- Nothing at the object level implements these yet. ---------------//
    //--------------------------------------------------------------------------//


    //***********************************************************/
    //* Displays:      Disassembly                               */
    //* Name:          dis/disassemble                           */
    //* Description:   Disassmble a given range of memory        */
    //***********************************************************/
    public static void displayDisassemble(String command)
    {
        // Prints to standard error and shows nothing in the GUI. The command argument is ignored.
        // The same holds for every display method in this class up to displayDefault.
        System.err.println("Not implemented yet");
    }

    //***********************************************************/
    //* Name:          D[halfword,word,float,double]             */
    //* Use:           D                                         */
    //* Description:   Display storage in formats eg hex/real   */
    //***********************************************************/
    public static void displayStorage(String s)
    {
        System.err.println("Not implemented yet");
    }
    
    //***********************************************************/
    //* Name:          The native stack                          */
    //* Use:           stack                                     */
    //* Description:   Print the stack of each java thread       */
    //***********************************************************/
    public static void displayStack(String type)
    {
    	System.err.println("Not implemented yet");
    }
    
    //***********************************************************/
    //* Displays:        Native methods loaded                   */
    //* Name:            n                                       */
    //* Description:     List the mandatory native methods reqd  */
    //*                  by the current classloader              */    
    //***********************************************************/
    public static void displayNativeMethods(String s)
    {
        System.err.println("Not implemented yet");
    }
    
    //***********************************************************/
    //* Name:          List classes                              */
    //* Use:           c                                         */
    //* Description:   List the java classes loaded in the JVM   */
    //***********************************************************/
    public static void displayClasses(String s)
    {
        System.err.println("Not implemented yet");
    }
    
    //***********************************************************/
    //* Displays:  List class                                    */
    //* Name:      x/class                                       */
    //* Description:   List the class information                */
    //***********************************************************/
    public static void displayClass(String s)
    {
        System.err.println("Not implemented yet");
    }
    
    //***********************************************************/
    //* Name:          Systems properties                        */
    //* Use:       s                                             */
    //* Description:   List the -D and java.* properties         */
    //***********************************************************/
    public static void displaySystemProperties(String s)
    {
        System.err.println("Not implemented yet");
    }

    //***********************************************************/
    //* Displays:  threads 
    //* Name:          Monitor Data                              */
    //* Use:           mdata                                     */
    //* Description:   List the current threads with monitors    */
    //*                held                                      */
    //***********************************************************/
    public static void displayMdata(String s)
    {
        System.err.println("Not implemented yet");
    }
    //***********************************************************/
    //* Name:          System Trace table                        */
    //* Description:   List system trace table                   */
    //***********************************************************/
    public static void displaySystemTraceTable(String s)
    {
        System.err.println("Not implemented yet");
    }

    //***********************************************************/
    //* Name:          Allocation cache                          */
    //* Use:           a                                         */
    //* Description:   List the allocation cache                 */
    //***********************************************************/
    public static void displayAllocCache(String s)
    {
        System.err.println("Not implemented yet");
    }

    //***********************************************************/
    //* Name:          Exceptions                                */
    //* Use:           e                                         */
    //* Description:   List the exceptions                       */
    //***********************************************************/
    public static void displayExceptions(String s)
    {
         System.err.println("Not implemented yet");
    }

    //***********************************************************/
    //* Name:          Heap objects                              */
    //* Use:           o                                         */
    //* Description:   List all the heap objects in the java heap*/
    //***********************************************************/
    public static void displayHeapObjects(String s)
    {
        System.err.println("Not implemented yet");
    }

    //***********************************************************/
    //* Name:          APARs                                     */
    //* Use:           z                                         */
    //* Description:   List APAR text from JVM dump data         */
    //***********************************************************/
    public static void displayApars(String s)
    {
        System.err.println("Not implemented yet");
    }

    //***********************************************************/
    //* Name:          Verbose GC section                        */
    //* Use:           verbosegc                                 */
    //* Description:     Show the verbose gc section             */
    //***********************************************************/
    public static void displayVerboseGc(String s)
    {
        System.err.println("Not implemented yet");
    }

    //***********************************************************/
    //* Name:          Verifyheap output                         */
    //* Use:           verifyheap                                */
    //* Description:     List verifyheap output                  */
    //***********************************************************/
    public static void displayVerifyHeap(String s)
    {
        System.err.println("Not implemented yet");
    }

    //***********************************************************/
    //* Name:          Verify subpools output                    */
    //* Use:           verifysubpools                            */
    //* Description:     List verifysubpools output              */
    //***********************************************************/
    public static void displayVerifySubPools(String s)
    {
        System.err.println("Not implemented yet");
    }

    //***********************************************************/
    //* Name:          PrintD                                    */
    //* Use:           printd                                    */
    //* Description:     List PrintD                             */
    //***********************************************************/
    public static void displayPrintDosed(String s)
    {
        System.err.println("Not implemented yet");
    }

    //***********************************************************/
    //* Name:          PrintRoots                                */
    //* Use:           printroots                                */
    //* Description:     List printroots                         */
    //***********************************************************/
    public static void displayPrintRoots(String s)
    {
        System.err.println("Not implemented yet");
    }

    //***********************************************************/
    //* Name:          Full version                              */
    //* Use:           L                                         */
    //* Description:     Full version                            */
    //***********************************************************/
    public static void displayFullVersion (String s)
    {
        System.err.println("Not implemented yet");
    }

    //***********************************************************/
    //* Name:          Header title section                      */
    //* Use:           title                                     */
    //* Description:     Header title section                    */
    //***********************************************************/
    public static void displayTitle(String s)
    {
        System.err.println("Not implemented yet");
    }

    //***********************************************************/
    //* Name:          Time zone section                         */
    //* Use:           zone                                      */
    //* Description:     Time zone section                       */
    //***********************************************************/
    public static void displayTime(String s)
    {
        System.err.println("Not implemented yet");
    }

    // Runs the default svcdump processing and shows the result in a frame.
    public static void displayDefault(String command) {

        DvUtils.writetoTrace(" displayDefault entry");

        Vector responseVector = new Vector();
        
        // The superclass processing runs before the frame is built, so the frame appears only once
        // doStuff returns.
        that.cpr = new CommandPluginResponse(responseVector);
        that.doStuff();

        // Flattens the collected response into a single text block for the text area below.
        String defaultResponse = DvUtils.convertResponse((Vector)responseVector, 
                                                         true);
        
        
        JInternalFrame defaultJIF = 
        Dumpviewer.theIFM.createNewFrame(command, 
                        Dumpviewer.theIFM.getDefaultProperties(),
                        0);
        // Uses the same placement as the object and lock views: the last argument is the main
        // window's height minus 530.
        Dumpviewer.addIFrameToDesktop(defaultJIF, 430, 
            450, 5, Dumpviewer.selfRef.getHeight() - 530);
                      
        // The text area asks for 8 rows and 25 columns as its preferred size, and it is made
        // read-only.
        JTextArea defaultTextArea = new JTextArea(defaultResponse, 8, 25) ;
        defaultTextArea.setEditable(false);
        
        Dumpviewer.theIFM.addContentToFrame(defaultJIF, defaultTextArea);
        
        DvUtils.writetoTrace(" displayDefault exit");
    }
    
}
