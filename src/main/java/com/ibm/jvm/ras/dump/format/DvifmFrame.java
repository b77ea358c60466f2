/*
 * Holds one internal frame built from a title and a property bitmask, along with its type and
 * title. It also holds the scroll pane, split pane, table, text area, tree, check boxes, panels
 * and mouse listener that Dvifm puts into it. Dvifm creates one per frame in createNewFrame and
 * later fills the public fields from addContentToFrame.
 */
package com.ibm.jvm.ras.dump.format;

import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;

/**
 * One internal frame managed by Dvifm, together with the components
 * that have been placed in it.
 */ 
public class DvifmFrame {

    public JInternalFrame iframe;
    public JScrollPane pane;

    public JSplitPane splitpane;
    public int iframeType;
    public int iframeParent;
    public int iframeProperties;
    public JTable jtable;
    public JTextArea jtext;
    public JTree jtree;
    public JCheckBox cbArray[];
    public String iframeTitle;
    public JPanel mainPanel;
    public JPanel jButtonPanel;

    public DvMouseListener mouseListener;
    
    /**
     * Decodes the bitmask from 8 down by subtraction, so 15 sets all four flags and 6 gives
     * maximizable and closable only, then builds the frame; content fields stay null until Dvifm
     * fills them.
     */
    public DvifmFrame(String iframe_title, int iframe_properties, int iframe_type)
    {
        boolean iframe_resizable=false;
        boolean iframe_closable=false;
        boolean iframe_maximizable=false;
        boolean iframe_iconifyable=false;

        /* Decode the properties bitmask */
        int remaining_properties = iframe_properties;
        if ( remaining_properties >= 8 ) {
            iframe_iconifyable = true;
            remaining_properties-=8;
        }
        if ( remaining_properties >= 4 ) {
            iframe_maximizable = true;
            remaining_properties-=4;
        }
        if ( remaining_properties >= 2 ) {
            iframe_closable = true;
            remaining_properties-=2;
        }
        if ( remaining_properties >= 1 ) {
            iframe_resizable = true;
            remaining_properties-=1;
        }

        // Now do what's needed to make new frame...
        iframe = new  JInternalFrame(iframe_title, iframe_resizable, iframe_closable, iframe_maximizable, iframe_iconifyable);
        iframeType=iframe_type;
        iframeTitle=iframe_title;
    }
    
    /**
     * Also stores a mouse listener supplied up front.
     */
    public DvifmFrame(String iframe_title, int iframe_properties, int iframe_type, DvMouseListener listener)
    {
        this(iframe_title, iframe_properties, iframe_type);
        this.mouseListener = listener;
    }

}
