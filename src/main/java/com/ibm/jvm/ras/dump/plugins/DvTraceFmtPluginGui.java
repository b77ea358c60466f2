/*
 * Adds a GUI front end to the trace format plugin: it contributes a Trace menu whose items name
 * the static handlers below by method-name string plus this class's name. Each handler reaches the
 * inherited instance commands through selfRef, which is set by the constructor, so an instance
 * must be built before any menu action runs. A handler installs a fresh response vector as cpr,
 * runs the command, converts the collected lines to text and shows them in a new internal frame.
 * Displaying and browsing the trace rely on output left by an earlier format step.
 */
package com.ibm.jvm.ras.dump.plugins;

import com.ibm.jvm.ras.dump.format.Dumpviewer;
import com.ibm.jvm.ras.dump.format.DvConsole;
import com.ibm.jvm.ras.dump.format.DvMenu;
import com.ibm.jvm.ras.dump.format.DvMenuItem;
import com.ibm.jvm.ras.dump.format.DvTraceScroller;
import com.ibm.jvm.ras.dump.format.DvUtils;

import java.util.Vector;

public class DvTraceFmtPluginGui extends DvTraceFmtPlugin {

  private static String thisName = "com.ibm.jvm.ras.dump.plugins.DvTraceFmtPluginGui";
  public static DvTraceFmtPluginGui selfRef;

  public DvTraceFmtPluginGui() {
    selfRef = this;
  }
  
  /**
   * Each item's command string must match a public static method taking one String, since that
   * name and thisName are what the menu is given to invoke.
   */
  public Vector guiMenus() {
    Vector menuObjects = new Vector();

    menuObjects.add(new DvMenu("Trace",84,false));
    menuObjects.add(new DvMenuItem("Trace","Extract"        ,-1,null,false,"CMD_TraceExtract",thisName,null,null,null,null));
    menuObjects.add(new DvMenuItem("Trace","Format"         ,-1,null,false,"CMD_TraceFormat" ,thisName,null,null,null,null));
    menuObjects.add(new DvMenuItem("Trace","Summary"        ,-1,null,false,"CMD_TraceSummary",thisName,null,null,null,null));
    menuObjects.add(new DvMenuItem("Trace","Display trace"  ,-1,null,false,"CMD_TraceDisplay",thisName,null,null,null,null));
    menuObjects.add(new DvMenuItem("Trace","Spawn trace browser",-1,null,false,"spawnTraceBrowser",thisName,null,null,null,null));

    return menuObjects;
  }

  public static void CMD_TraceExtract(String value) {
    Vector response = new Vector();
    // Replacing cpr before the call makes the command's output land in this local vector, which is
    // read back once the command returns; output from earlier runs is not carried over.
    selfRef.cpr = new CommandPluginResponse(response);

    selfRef.CMD_TraceExtract();
    displayGUIOutput(value, DvUtils.convertResponse(response,true));
  }

  public static void CMD_TraceFormat(String value) {
    Vector response = new Vector();
    selfRef.cpr = new CommandPluginResponse(response);

    selfRef.CMD_TraceFormat();
    displayGUIOutput(value, DvUtils.convertResponse(response,true));

  }

  public static void CMD_TraceSummary(String value) {
    Vector response = new Vector();
    selfRef.cpr = new CommandPluginResponse(response);

    selfRef.CMD_TraceSummary();
    displayGUIOutput(value, DvUtils.convertResponse(response,true));

  }

  public static void CMD_TraceDisplay(String value) {
    Vector response = new Vector();
    selfRef.cpr = new CommandPluginResponse(response);

    selfRef.CMD_TraceDisplay();
    
    String traceAsString = DvUtils.convertResponse(response,true);
	   
	// The scroller opens only when the formatted text lacks the "Unable to comply" reply;
	// otherwise the user is told to format the trace first.
	if( -1 == traceAsString.indexOf("Unable to comply") ) {

	  javax.swing.JInternalFrame jif = Dumpviewer.getInternalFrame("Trace Scroller ",Dumpviewer.theIFM.getDefaultProperties(),6);
	  Dumpviewer.addIFrameToDesktop(jif,550,500,200,30);
	   
	  new DvTraceScroller(jif,Dumpviewer.dvConsole,selfRef, traceAsString);
	} else {
	  Dumpviewer.genericInfoMessage("Unable to execute this command until trace format performed");
	}

  }


  public static void spawnTraceBrowser(String theParameters) {
      DvUtils.writetoTrace("spawnTraceBrowser entry");
	      // The inherited savedFileName stays null until a trace file has been produced, so the
	      // browser is launched only after that.
	      if (null != savedFileName) {
		      try {
			        int machineType   = DvConsole.theDump.getSystemType();
			        String browserStr = null;
			        // System type 1 is Windows
			        if (machineType == 1) {
				          browserStr = DvUtils.getDvProperty("WindowsBrowser");
				          if (null == browserStr) {
					            browserStr = "notepad";
		          }
		        } else {
			          browserStr = DvUtils.getDvProperty("UnixBrowser");
			          if (null == browserStr) {
				            browserStr = "vi";
		          }
		        }
		        DvUtils.writetoTrace(" launching ... "+browserStr+" "+savedFileName);
	        // The property may carry options, so it is split on whitespace; for example "vi -R"
	        // becomes {"vi", "-R", savedFileName}.
	        String[] browserArgs = browserStr.trim().split("\\s+");
	        String[] cmdArray = new String[browserArgs.length + 1];
	        System.arraycopy(browserArgs, 0, cmdArray, 0, browserArgs.length);
	        cmdArray[browserArgs.length] = savedFileName;
	        Runtime.getRuntime().exec(cmdArray);
	      } catch (Exception this_ex) {
        	System.err.println(this_ex);
        	this_ex.printStackTrace();
      }
    } else {
      Dumpviewer.genericInfoMessage("Unable to execute this command until trace format performed");
    }
    DvUtils.writetoTrace("spawnTraceBrowser exit");
  }

  /**
   * Takes a value but does nothing with it.
   */
  public static void CMD_setTraceFileName(String value) {
  }

  private static void displayGUIOutput(String command, String data) {

    javax.swing.JInternalFrame jif = Dumpviewer.theIFM.createNewFrame("Trace: "+command,Dumpviewer.theIFM.getDefaultProperties(),0);
    // The frame sits at x = 5, with its top 530 pixels above the main window's bottom edge.
    Dumpviewer.addIFrameToDesktop(jif,430,450,5,Dumpviewer.selfRef.getHeight() - 530);
    javax.swing.JTextArea jta = new javax.swing.JTextArea(data,8,25);
    jta.setEditable(false);
    Dumpviewer.theIFM.addContentToFrame(jif, jta);
  }
}
