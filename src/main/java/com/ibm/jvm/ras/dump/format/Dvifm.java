/*
 * Creates JInternalFrames for the dump viewer, records each one in a static list of DvifmFrame
 * entries, and fills them with tables, text areas, trees, check boxes or panels. Callers first
 * call createNewFrame, which builds and registers the frame and adds a closing listener. They then
 * pass the returned frame to one of the addContentToFrame overloads, which look the record up
 * again by identity. Because the list is static, the static find, iconifyAll, closeAll and
 * getCurrentJif methods see every frame no matter which instance created it. Creating or removing
 * a frame, apart from the excepted cases, closes Dumpviewer.wm_frame and asks Dumpviewer to set it
 * up again.
 */
package com.ibm.jvm.ras.dump.format;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyVetoException;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicInternalFrameUI;

/**
 * Internal Frame Manager (swing) for the dump viewer.
 * Creates the JInternalFrames used by plugins, fills them with content
 * and keeps a list of all frames so they can be found, iconified or closed.
 */ 
public class Dvifm extends JFrame
{

    private static final long serialVersionUID = 1L;

    // The actual windows
    private static Vector iFrames = new Vector();

    private int iframecount;

    private boolean[] iframeUsed;
    private int activeframe = -1;
    private int iframemax;
    private int submenuIndicator;
    /**
     * Indexed by the owner index of GenericMouseListener, which shows the entry for its index on a
     * right click.
     */
    private JPopupMenu[] popupmenu;
    private JTable[] jtable;
    public JTextArea jtext[];
    public JTree jtree[];
    private String iframeTitle[];
 
    // This tells us where the DumpViewer class has put the trace frame.
    public int trace_iframe=-1;


    /**
     * Builds, registers and returns a new internal frame; iframe_type 4 hides the title bar, 2
     * marks the trace frame, and 3 leaves the wm frame alone.
     */
    public JInternalFrame createNewFrame( String iframe_title, int iframe_properties,
                          int iframe_type )
    {

        int iframe_id=-1;
        boolean iframe_resizable=false;
        boolean iframe_closable=false;
        boolean iframe_maximizable=false;
        boolean iframe_iconifyable=false;
        JScrollPane iframe_pane=null;

        /* Set the properties of the dvframe according to the bitmask passed in... */
        DvUtils.writetoTrace(new StringBuffer().append(" Creating new frame \"").append(iframe_title).append("\"").toString());
        // The flags decoded here only feed the trace lines, and DvifmFrame decodes the same mask
        // again to build the frame. Testing from 8 down by subtraction means 13 sets iconifiable
        // (13-8=5) and maximizable (5-4=1), skips closable (1<2), and sets resizable (1-1=0).
        int remaining_properties = iframe_properties;
        if ( remaining_properties >= 8 ) {
            DvUtils.writetoTrace(" ... Frame is iconifiable");
            iframe_iconifyable = true;
            remaining_properties-=8;
        }

        if ( remaining_properties >= 4 ) {
            DvUtils.writetoTrace(" ... Frame is maximizeable");
            iframe_maximizable = true;
            remaining_properties-=4;
        }

        if ( remaining_properties >= 2 ) {
            DvUtils.writetoTrace(" ... Frame is closeable");
            iframe_closable = true;
            remaining_properties-=2;
        }

        if ( remaining_properties >= 1 ) {
            DvUtils.writetoTrace(" ... Frame is resizeable");
            iframe_resizable = true;
            remaining_properties-=1;
        }

        // Now do what's needed to make new frame...
        DvifmFrame iframe=new DvifmFrame(iframe_title,iframe_properties,iframe_type);
        iFrames.add(iframe);
        // Adding before reading the size makes iframe_id the 1-based position of this entry, for
        // example 1 for the first frame created.
        iframe_id=iFrames.size();

        // Removing the north pane drops the title bar and its buttons from a type 4 frame.
        if ( 4 == iframe_type ) {
            ((BasicInternalFrameUI)iframe.iframe.getUI()).setNorthPane(null);
        }

        // The listener drops the record from iFrames as soon as the frame starts closing, so
        // frames closed by the user do not stay in the list.
        iframe.iframe.addInternalFrameListener(new IframeListener());
        
        //Stash ref to trace frame for later on
        if ( 2 == iframe_type ) {
            trace_iframe = iframe_id;
        }

        //Then, recreate the wm frame
        if ( ( null != Dumpviewer.wm_frame ) && ( iframe_type != 3 ) ) {
            // The current wm frame is closed and taken out of the list, then Dumpviewer builds a
            // new one; frames of type 3 skip this step.
            Dumpviewer.theIFM.removeIFrame(Dumpviewer.wm_frame, true);
            Dumpviewer.setupWMFrame();
        }

        return iframe.iframe;
    }


    /**
     * Same as the three-argument form, then looks up a DvMenuItem by listenerName. If one is
     * found, it builds a DvMouseListener owned by the new frame with that item's class name and
     * mouse methods, and keeps it on the frame's DvifmFrame record; it is not added to any
     * component here. When nothing matches, only a trace line is written and the frame is returned
     * without a listener.
     */
    public JInternalFrame createNewFrame(String iframe_title, int iframe_properties, int iframe_type, String listenerName)
    {
        
        JInternalFrame iframe = createNewFrame(iframe_title, iframe_properties, iframe_type);
        DvMenuItem dvmi = Dumpviewer.findDvMenuItem(listenerName);
        DvUtils.writetoTrace(new StringBuffer().append("Looking for DvMenuItem corresponding to: ").append(listenerName).toString());
        if ( null != dvmi) {
            DvUtils.writetoTrace(new StringBuffer().append("Found DvMenuItem corresponding to: ").append(listenerName).toString());
            DvMouseListener listener = new DvMouseListener();
            listener.setOwner(iframe);
            listener.setOwningClass(dvmi.className);
            listener.setMethods(dvmi.mouseMethods);
            DvifmFrame dvfr = findDvifmFrame(iframe);
            dvfr.mouseListener = listener;
        } else {
            DvUtils.writetoTrace(new StringBuffer().append("!!!!Failed to find DvMenuItem for: ").append(listenerName).toString());
        }
        return iframe;
    }
    
   
    /**
     * Restores an iconified frame before selecting it; if either change is vetoed the exception is
     * swallowed and the frame keeps its current state.
     */
    public void setIFrameSelected(JInternalFrame j) {
        try {
            if (j.isIcon()) {
                j.setIcon(false);
            } 
            j.setSelected(true);
        } catch (java.beans.PropertyVetoException e) {}
    }


    // removeIFrame: Remove entry in the Dvframes list and get him to close himself
    public void removeIFrame(JInternalFrame iframe, boolean doClose)
    {
 
        // The default close action fires the closing event first, and IframeListener then calls
        // this method with doClose false, so the entry may already be gone before the loop below
        // runs.
        if ( doClose ) {
            iframe.doDefaultCloseAction();
        }

        int iframes_size = iFrames.size();

        // Setting i to the size ends the loop after the first match, so the index shift caused by
        // remove is never read; a frame that is not listed leaves the list unchanged.
        for ( int i=0; i < iframes_size ;i++)
        {
            DvifmFrame dvfr = (DvifmFrame)iFrames.get(i);
            if ( dvfr.iframe == iframe )
            {
                DvUtils.writetoTrace(new StringBuffer().append(" Removing Internal frame:  ").append(dvfr.iframeTitle).toString());
                iFrames.remove(i);
                i=iframes_size;
            }
        }
        //Then, recreate the wm frame
        if ( ( null != Dumpviewer.wm_frame ) && ( iframe != Dumpviewer.wm_frame ) ) {
            // Skipped when the wm frame itself is being removed, which keeps its own removal
            // during a rebuild from starting another rebuild.
            Dumpviewer.theIFM.removeIFrame(Dumpviewer.wm_frame, true);
            Dumpviewer.setupWMFrame();
        }
    }

    /**
     * Drops the record without closing the frame.
     */
    public void removeIFrame(JInternalFrame iframe)
    {
        removeIFrame(iframe,false);
    }

    public void addPopupMenuItemToFrame(JInternalFrame iframe, JMenuItem popupMenuItem)
    {

    }


    // addContentToFrame: various options...
    public void addContentToFrame(JInternalFrame iframe, JTextArea jta )
    {
        // Each addContentToFrame overload finds the record by frame identity, so the frame must
        // come from createNewFrame. Here the text area goes in a scroll pane in the centre of a
        // BorderLayout with a 300 by 300 preferred size, and is kept in jtext.
        DvifmFrame dvfr = findDvifmFrame(iframe);
        if ( null == dvfr ) {
            DvUtils.writetoTrace("!!! Error no dvifmFrame !!!");
        }
        dvfr.pane=new JScrollPane(jta);
        jta.addCaretListener( new GenericCaretListener() );
        dvfr.iframe.getContentPane().setLayout(new BorderLayout());
        dvfr.iframe.setPreferredSize(new Dimension(300,300));
        dvfr.iframe.getContentPane().add( "Center",dvfr.pane );
        dvfr.jtext = jta;
    }

    /**
     * Lays the check boxes out in one column, since a GridLayout with 0 rows grows as needed, and
     * follows them with Apply and Cancel buttons, all scrolled together. Both buttons get the same
     * listener ml, so it has to tell them apart itself, for example by event source.
     */
    public void addContentToFrame( JInternalFrame iframe, JCheckBox jcb[], MouseListener ml )
    {  
        DvifmFrame dvfr = findDvifmFrame(iframe);
        if ( null == dvfr ) {
            DvUtils.writetoTrace("!!! Error no dvifmFrame !!!");
        }
        dvfr.cbArray=jcb;
        JPanel cbPanel = new JPanel(new GridLayout(0,1));
        for (int i=0;i<jcb.length;i++) {
            cbPanel.add(jcb[i]);
        }
        JButton jbOK=new JButton("Apply");
        JButton jbCancel=new JButton("Cancel");
        cbPanel.add(jbOK);
        cbPanel.add(jbCancel);
        dvfr.pane=new JScrollPane(cbPanel);
        dvfr.iframe.getContentPane().setLayout(new BorderLayout());
        dvfr.iframe.setPreferredSize(new Dimension(300,300));
        dvfr.iframe.getContentPane().add( "Center",dvfr.pane );
        jbOK.addMouseListener(ml);
        jbCancel.addMouseListener(ml);
    }

    /**
     * Puts the tree in a centred scroll pane and keeps it in jtree, which is what findTree
     * returns.
     */
    public void addContentToFrame( JInternalFrame iframe, JTree jt )
    {  
        DvifmFrame dvfr = findDvifmFrame(iframe);
        if ( null == dvfr ) {
            DvUtils.writetoTrace("!!! Error no dvifmFrame !!!");
        }
        dvfr.jtree=jt;
        dvfr.pane=new JScrollPane(jt);
        dvfr.iframe.getContentPane().setLayout(new BorderLayout());
        dvfr.iframe.setPreferredSize(new Dimension(300,300));
        dvfr.iframe.getContentPane().add( "Center",dvfr.pane );
    }

    /**
     * Allows only one selection at a time. The horizontal scroll bar is always shown, while the
     * vertical one appears only when rows overflow. The table is kept in jtable for findTable.
     */
    public void addContentToFrame( JInternalFrame iframe, JTable jtab )
    {
        DvifmFrame dvfr = findDvifmFrame(iframe);
        if ( null == dvfr ) {
            DvUtils.writetoTrace("!!! Error no dvifmFrame !!!");
        }
        dvfr.jtable = jtab;
        jtab.setSelectionMode( ListSelectionModel.SINGLE_SELECTION);
        dvfr.pane = new JScrollPane(jtab,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        dvfr.iframe.getContentPane().setLayout( new BorderLayout() );
        dvfr.iframe.setPreferredSize(new Dimension(300,300));
        dvfr.iframe.getContentPane().add( "Center",dvfr.pane );
    }

    /**
     * Places the table on the left and the text area on the right of a horizontal split pane, with
     * the divider 250 pixels from the left. The 100 by 50 minimum sizes on both scroll panes limit
     * how far the divider can be dragged. Only the table is recorded; jta is not stored in jtext
     * here.
     */
    public void addContentToFrame( JInternalFrame iframe, JTable jtab, JTextArea jta )
    {
        DvifmFrame dvfr = findDvifmFrame(iframe);
        if ( null == dvfr ) {
            DvUtils.writetoTrace("!!! Error no dvifmFrame !!!");
        }
        dvfr.jtable = jtab;
        GenericMouseListener ml = new GenericMouseListener();
        jta.addCaretListener(new GenericCaretListener());
        jtab.addMouseListener( ml );
        jtab.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane jsp_text = new JScrollPane(jta);
        JScrollPane jsp_table = new JScrollPane(jtab,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        dvfr.splitpane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, jsp_table, jsp_text);
        dvfr.splitpane.setOneTouchExpandable(true);
        dvfr.splitpane.setDividerLocation(250);
        Dimension minimumSize= new Dimension(100, 50);
        jsp_table.setMinimumSize(minimumSize);
        jsp_text.setMinimumSize(minimumSize);
        dvfr.iframe.getContentPane().setLayout( new BorderLayout() );
        dvfr.iframe.setPreferredSize(new Dimension(300,300));
        dvfr.iframe.getContentPane().add("Center", dvfr.splitpane);
    }


    /**
     * Same split layout, but the text area is built here from text with 8 rows and 25 columns and
     * stored in jtext, so it can be reached later through the record.
     */
    public void addContentToFrame( JInternalFrame iframe, JTable jtab, String text )
    {
        DvifmFrame dvfr = findDvifmFrame(iframe);
        if ( null == dvfr ) {
            DvUtils.writetoTrace("!!! Error no dvifmFrame !!!");
        }
        dvfr.jtable = jtab;
        dvfr.jtext = new JTextArea(text, 8, 25);

        GenericMouseListener ml = new GenericMouseListener();
        GenericCaretListener cl = new GenericCaretListener();
        dvfr.jtext.addCaretListener(cl);
        jtab.addMouseListener( ml );
        jtab.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane jsp_text = new JScrollPane(dvfr.jtext);
        JScrollPane jsp_table = new JScrollPane(dvfr.jtable,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        dvfr.splitpane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, jsp_table, jsp_text);
        dvfr.splitpane.setOneTouchExpandable(true);
        dvfr.splitpane.setDividerLocation(250);
        Dimension minimumSize= new Dimension(100, 50);
        jsp_table.setMinimumSize(minimumSize);
        jsp_text.setMinimumSize(minimumSize);
        dvfr.iframe.getContentPane().setLayout( new BorderLayout() );
        dvfr.iframe.setPreferredSize(new Dimension(300,300));
        dvfr.iframe.getContentPane().add("Center", dvfr.splitpane);
    }


    /**
     * Like the single text area form, plus jp placed in the South region below the scrolled text
     * and kept in mainPanel.
     */
    public void addContentToFrame( JInternalFrame iframe, JTextArea jta, JPanel jp )
    {
        DvifmFrame dvfr = findDvifmFrame(iframe);
        if ( null == dvfr ) {
            DvUtils.writetoTrace("!!! Error no dvifmFrame !!!");
        }
        dvfr.pane=new JScrollPane(jta);
        jta.addCaretListener( new GenericCaretListener() );
        dvfr.iframe.getContentPane().setLayout(new BorderLayout());
        dvfr.iframe.setPreferredSize(new Dimension(300,300));
        dvfr.iframe.getContentPane().add( "Center",dvfr.pane );
        dvfr.jtext = jta;
        dvfr.mainPanel = jp;
        dvfr.iframe.getContentPane().add("South",dvfr.mainPanel);
    }


    /**
     * Table in the centre with default scroll bar policies and no selection limit, and jp below it
     * in South.
     */
    public void addContentToFrame(JInternalFrame iframe, JTable jtab, JPanel jp)
    {
        DvifmFrame dvfr = findDvifmFrame(iframe);
        if ( null == dvfr ) {
            DvUtils.writetoTrace("!!! Error no dvifmFrame !!!");
        }
        dvfr.pane = new JScrollPane(jtab);
        dvfr.iframe.getContentPane().setLayout(new BorderLayout());
        dvfr.iframe.setPreferredSize(new Dimension(300,300));
        dvfr.iframe.getContentPane().add("Center", dvfr.pane);
        dvfr.jtable = jtab;
        dvfr.mainPanel = jp;
        dvfr.iframe.getContentPane().add("South", dvfr.mainPanel);
    }


    /**
     * jp fills the centre and jButtonPanel sits in South; both are kept on the record.
     */
    public void addContentToFrame(JInternalFrame iframe, JPanel jp, JPanel jButtonPanel)
    {
        DvifmFrame dvfr = findDvifmFrame(iframe);
        if ( null == dvfr ) {
            DvUtils.writetoTrace("!!! Error no dvifmFrame !!!");
        }
        dvfr.mainPanel = jp;
        dvfr.iframe.getContentPane().setLayout(new BorderLayout());
        dvfr.iframe.setPreferredSize(new Dimension(300,300));
        dvfr.iframe.getContentPane().add("Center", dvfr.mainPanel);
        dvfr.jButtonPanel = jButtonPanel;
        dvfr.iframe.getContentPane().add("South", dvfr.jButtonPanel);
    }


    /**
     * Puts only mainPanel in the centre of a BorderLayout.
     */
    public void addContentToFrame(JInternalFrame iframe, JPanel mainPanel)
    {
        DvifmFrame dvfr = findDvifmFrame(iframe);
        if (null == dvfr) {
            DvUtils.writetoTrace("!!! Error no dvifmFrame !!!");
        }
        dvfr.mainPanel = mainPanel;
        dvfr.iframe.getContentPane().setLayout(new BorderLayout());
        dvfr.iframe.setPreferredSize(new Dimension(300,300));
        dvfr.iframe.getContentPane().add("Center", dvfr.mainPanel);
     }


    // Default properties bitmask: iconifiable, maximizeable, closeable and resizeable
    public int getDefaultProperties()  { return 15; };


    /* Event listeners */
    class GenericActionListener implements ActionListener {
        public void actionPerformed(ActionEvent ae) {
        }
    }

    /**
     * On a right click it shows a popup menu over the clicked component at the click point; any
     * other button only writes trace lines.
     */
    class GenericMouseListener implements MouseListener {
        /**
         * Index into popupmenu; it stays 0 unless setOwner is called.
         */
        private int whatIframe;
        public void setOwner(int i) {
            whatIframe = i;
        }
        public void mouseClicked(MouseEvent m) {
            DvUtils.writetoTrace(" Mouse click detected...");
            int clicknum = m.getClickCount();
            DvUtils.writetoTrace(new StringBuffer().append(" .... and numclicks is ").append(clicknum).toString());
            // Masking the modifiers with BUTTON3_MASK tests whether the right button took part in
            // the click.
            if ( ( m.getModifiers() & InputEvent.BUTTON3_MASK ) == InputEvent.BUTTON3_MASK ) {
                DvUtils.writetoTrace(" .... its the right mouse button");
                // Both the array and the entry at this index must be non-null; otherwise only a
                // trace line is written.
                if ( null != popupmenu && null != popupmenu[whatIframe] ) {
                    popupmenu[whatIframe].show(m.getComponent(), m.getX(), m.getY());
                } else {
                    DvUtils.writetoTrace(" .... no popup menu defined with this one");
                }
            } else {
                DvUtils.writetoTrace(" .... its the left mouse button");
            }
        }
        public void mousePressed(MouseEvent m) {
        }
        public void mouseReleased(MouseEvent m) {
        }
        public void mouseEntered(MouseEvent m) {
        }
        public void mouseExited(MouseEvent m) {
        }
    }
   
    class IframeListener implements InternalFrameListener {
        
        public void internalFrameActivated(InternalFrameEvent i) {
        };
        public void internalFrameDeiconified(InternalFrameEvent i) {
        };
        public void internalFrameDeactivated(InternalFrameEvent i) {
        };
        public void internalFrameOpened(InternalFrameEvent i) {
        };
        public void internalFrameIconified(InternalFrameEvent i) {
        };
        /**
         * Runs before the frame closes, dropping its record and rebuilding the wm frame unless
         * this frame is the wm frame; the frame is not closed a second time.
         */
        public void internalFrameClosing(InternalFrameEvent i) {
                DvUtils.writetoTrace(" Internal frame closing event");
                removeIFrame(i.getInternalFrame(),false);
        };
        public void internalFrameClosed(InternalFrameEvent i) {
        };
    }

    class GenericListSelectionListener implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent lse) {
            DvUtils.writetoTrace(" detected a ListSelectionEvent");
        }
    }

    class GenericCaretListener implements CaretListener {

        private int whatIframe;
        public void setOwner(int i) {
            whatIframe = i;
        }

        public void caretUpdate(CaretEvent CC)
        {
        }
    }

    /**
     * Returns the first record whose title equals title, so with duplicate titles the earliest
     * created wins; returns null when none matches.
     */
    public static DvifmFrame findDvifmFrame(String title)
    {
        DvifmFrame dvfr=null;
        for ( int i = 0; i < iFrames.size(); i++) {
            dvfr = (DvifmFrame)iFrames.get(i);
            if ( dvfr.iframeTitle.equals(title))
            {
                return dvfr;
            }
        }
        return null;
    }

    /**
     * Matches by reference rather than equals, so only the exact object returned by createNewFrame
     * is found.
     */
    public static DvifmFrame findDvifmFrame(JInternalFrame iframe)
    {
        DvifmFrame dvfr=null;
        for ( int i = 0; i < iFrames.size(); i++) {
            dvfr = (DvifmFrame)iFrames.get(i);
            if ( dvfr.iframe == iframe )
            {
                return dvfr;
            }
        }
        return null;
    }

    /**
     * Returns the table stored by an addContentToFrame overload, or null if the frame is not
     * listed or no table was stored for it.
     */
    public JTable findTable(JInternalFrame iframe)
    {
        DvifmFrame dvfr=null;
        for ( int i = 0; i < iFrames.size(); i++) {
            dvfr = (DvifmFrame)iFrames.get(i);
            if ( dvfr.iframe == iframe )
            {
                return dvfr.jtable;
            }
        }
        return null;
    }

    /**
     * Returns the tree stored by the JTree overload, or null if the frame is not listed or has no
     * tree.
     */
    public JTree findTree(JInternalFrame iframe)
    {
        DvifmFrame dvfr=null;
        for ( int i = 0; i < iFrames.size(); i++) {
            dvfr = (DvifmFrame)iFrames.get(i);
            if ( dvfr.iframe == iframe )
            {
                return dvfr.jtree;
            }
        }
        return null;
    }

    /**
     * Enumerates the shared Vector itself rather than a copy.
     */
    public Enumeration getIFrameElements() {
        return iFrames.elements();
    }

    
    public void addPluginMenuItem(DvConsole theConsole) {
    
    }
    
    /**
     * true iconifies and false restores every listed frame except types 3 and 4; a veto from one
     * frame is swallowed and the loop continues.
     */
    public static void iconifyAll(boolean state) {
        for ( int i = 0; i < iFrames.size(); i++) {
            DvifmFrame dvfr = (DvifmFrame)iFrames.get(i);
            if ((dvfr.iframeType != 4) && (dvfr.iframeType != 3)) {
                try {
                    dvfr.iframe.setIcon(state);
                } catch (java.beans.PropertyVetoException e) {}
            }
        }
    }
 
    public static void closeAll() {
        //Use an array to contain refs to iFrames whilst we remove them (ConcurrentModifictionException)
        DvifmFrame[] frames_array = new DvifmFrame[iFrames.size()];
        // setClosed fires the closing event, whose listener removes the entry from iFrames and
        // shifts later indices, so walking the Vector directly would skip the frame after each one
        // closed; the array fixes the set to close before any removal happens.
        for ( int i=0; i < frames_array.length; i++ ) {
            frames_array[i] = (DvifmFrame)iFrames.get(i);
        }

        for ( int i=0; i < frames_array.length; i++ ) {
            // The type 2 trace frame and frames that are not closable stay open; a vetoed close is
            // swallowed.
            if ((frames_array[i].iframeType != 2) && frames_array[i].iframe.isClosable() ) {
                try {
                    DvUtils.writetoTrace(new StringBuffer().append(" closeAll: Closing ").append(frames_array[i].iframeTitle).toString());
                    ( frames_array[i].iframe ).setClosed(true);
                } catch (java.beans.PropertyVetoException e) {}
            }
        }
    }
    
    /**
     * Returns the first selected frame in creation order, or null when none is selected.
     */
    public static JInternalFrame getCurrentJif() {
        //First, iterate over iFrames to find a selected one.
        for ( int i=0; i < iFrames.size(); i++ ) {
            DvifmFrame dvfr = (DvifmFrame)iFrames.get(i);
            if ( dvfr.iframe.isSelected() ) {
                DvUtils.writetoTrace(" Dvifm: Found selected JIntrernalFrame");
                return dvfr.iframe;
            }
        }
        return null;
    }

}
