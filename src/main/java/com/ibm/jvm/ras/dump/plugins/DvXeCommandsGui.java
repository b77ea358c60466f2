/*
 * Adds a JIT menu to the dump viewer GUI, whose only item lists the jitted methods in a read-only
 * text window. Choosing the item calls the static displayJitMethods(String) through the class name
 * given to the menu item. That method runs the inherited command into a fresh response, reorders
 * each result line, and opens a frame. Double-clicking a hex value in that window opens a memory
 * view at that address. The static methods work through selfRef, so an instance must be
 * constructed before any menu action runs.
 */
package com.ibm.jvm.ras.dump.plugins;

import com.ibm.jvm.ras.dump.format.Dumpviewer;
import com.ibm.jvm.ras.dump.format.DvAddress;
import com.ibm.jvm.ras.dump.format.DvMenu;
import com.ibm.jvm.ras.dump.format.DvMenuItem;
import com.ibm.jvm.ras.dump.format.DvUtils;

import java.awt.Font;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.Vector;

import javax.swing.JInternalFrame;
import javax.swing.JTextArea;

/**
 *Manipulate the GUI
 */
public class DvXeCommandsGui extends DvXeCommands implements MouseListener
{

  private static String thisName = "com.ibm.jvm.ras.dump.plugins.DvXeCommandsGui";
  /**
   * Set by the constructor and used by the static GUI entry points; the latest constructed
   * instance wins.
   */
  public static DvXeCommandsGui selfRef;

  public DvXeCommandsGui()
  {
    super();
    selfRef = this;
  }

  public Vector guiMenus()
  {
    Vector retval = new Vector();

    // Create JIT menu
    retval.add(new DvMenu("JIT",KeyEvent.VK_J,false));
    // The menu item names displayJitMethods and this class, so renaming either breaks the menu
    // action.
    retval.add(new DvMenuItem("JIT",
                        "JITted Methods",
                        -1,
                        null,
                        false,
                        "displayJitMethods",
                        thisName,
                        null,
                        null,
                        null,
                        null));

    return retval;
  }

  //-----------------------------------------------------------
  // Methods to implement Gui commands
  //-----------------------------------------------------------

  /**
   * Gui
   * Display info for jittted methods - opens a window and dumps the
   * results of the commands as output.
   */
  public static void displayJitMethods(String label)
  {
    Vector commandOutput = new Vector();

    // Output is collected into a new response so this window's text is separate from earlier
    // command output.
    selfRef.cpr = new CommandPluginResponse(commandOutput);
    selfRef.displayJitMethods();

    // The inherited command reports an empty result as text, so the converted response is searched
    // for that text instead of inspecting the vector.
    if (-1 != DvUtils.convertResponse(commandOutput,false).indexOf("No jitted methods"))
    {
      Dumpviewer.genericInfoMessage("No jitted methods were found");
      return;
    }

    // The first element of the output is itself a vector of strings, one per jitted method, and is
    // sorted in place before formatting.
    Vector methodNames = (Vector)commandOutput.get(0);
    Collections.sort(methodNames);
    String theString = "";
    String methodWithSigAndExt;
    int seperator;
    int len = methodNames.size();
    for (int i=0;i<len;i++)
    {
      methodWithSigAndExt = (String)methodNames.get(i);
      // Lines without " : " are dropped; the two halves are swapped, so "a/B.m (I)V : (0x10 -
      // 0x20)" becomes "(0x10 - 0x20) : a/B.m (I)V".
      if (-1 != (seperator=methodWithSigAndExt.indexOf(" : ")))
      {
        theString += methodWithSigAndExt.substring(seperator+3)
          + " : " + methodWithSigAndExt.substring(0,seperator)
          + "\n";
      }
    }
    displayGUIOutput(label,theString);
  }

  /**
   * Display raw formatted output.
   * @param label - name of new frame
   * @param theMessage - text to display
   */
  private static void displayGUIOutput(String label,String theMessage)
  {
    // Creates a frame with default properties and a text area that the mouse listener below makes
    // clickable.
    JInternalFrame theFrame = Dumpviewer.theIFM.createNewFrame(label,
                                                   Dumpviewer.theIFM.getDefaultProperties(),
                                                   0 );

    // Frame is 430 by 450, placed 5 pixels from the left and 530 pixels above the bottom of the
    // main viewer window.
    Dumpviewer.addIFrameToDesktop(theFrame,
                                  430,
                                  450,
                                  5,
                                  Dumpviewer.selfRef.getHeight()-530);

    Font theArchFont = new Font("Monospaced",Font.PLAIN,12);

    // rows = 8, columns = 25

    JTextArea textArea = new JTextArea(theMessage,8,25);
    textArea.setEditable(false);
    textArea.setFont(theArchFont);
    Dumpviewer.theIFM.addContentToFrame(theFrame,textArea);

    // Registers the shared instance so a double-click on this text is handled by mouseClicked.
    textArea.addMouseListener(selfRef);
  }

  //-----------------------------------------------------------
  // Implement MouseListener
  //-----------------------------------------------------------

  public void mouseClicked(MouseEvent me)
  {

    boolean rightButtonPressed;
    int modifiers;
    JTextArea theTextArea;


    DvUtils.writetoTrace("DVXeCommands: mouseClicked entry");

    // cap event.getClickCount() at 2
    int clickCount = me.getClickCount();
    // Triple and later clicks count as a double click, so a fast extra click still triggers the
    // action.
    if (clickCount>2)
    {
      clickCount = 2;
    }

    modifiers = me.getModifiers();
    // True when the right button was part of the event; only a double click without it proceeds.
    rightButtonPressed = (InputEvent.BUTTON3_MASK==(modifiers & InputEvent.BUTTON3_MASK));

    if ( ((2) == clickCount) && (!rightButtonPressed) )
    {
      DvUtils.writetoTrace("    ....Its a double left click");
      Object src = me.getSource();
      if (src instanceof JTextArea)
      {
        theTextArea = (JTextArea)src;
        String selected = theTextArea.getSelectedText();
        int index;
        // The search is case-insensitive; everything after the first "0x" is parsed, so selecting
        // "0x00401000" shows memory at 0x00401000.
        if ( -1 != (index=selected.toUpperCase().indexOf("0X")) )
        {
          String aValue = selected.substring(index+2);
          try
          {
            long theValue = DvUtils.hexToLong(aValue);
            // Opens the memory view for the parsed address with a length argument of 512.
            DvBaseCommandsGui.displayMemory(new DvAddress(theValue),512L);
          }
          catch(NumberFormatException nfe)
          {
            //dont display anything
          }
        }
      }
    }

    DvUtils.writetoTrace("DVXeCommands: mouseClicked exit");
  }

  public void mousePressed(MouseEvent me)
  {
    // Not implemented
  }
  public void mouseReleased(MouseEvent me)
  {
    // Not implemented
  }
  public void mouseEntered(MouseEvent me)
  {
    // Not implemented
  }
  public void mouseExited(MouseEvent me)
  {
    // Not implemented
  }

}
