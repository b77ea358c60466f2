package com.ibm.jvm.ras.dump.format;

import com.ibm.jvm.ras.dump.plugins.DvBaseFmtCmds;
import com.ibm.jvm.ras.dump.plugins.DvBaseFmtCmdsGui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Dialog behind "Format .. as ..". It takes an address and a control block name and shows the
 * memory there, either as raw data or as the named structure. It listens to its own two buttons
 * and to Enter in both input fields.
 */
public class DvFormatAs implements ActionListener, KeyListener
{
	Dvifm         theIFM;
   JInternalFrame jif;
   DvConsole  dvConsole;
   JTextField addressText;
   JComboBox  cbText;
   JButton    formatButton = new JButton("Format");
   JButton    cancelButton = new JButton("Cancel");
   String[]   cbSelectionStrings;
	
	public DvFormatAs(JInternalFrame givenJif, DvConsole dvc, String fmtAddr)
	{
		theIFM = DvUtils.getTheIFM();
	   jif = givenJif;
		dvConsole = dvc;
		constructWindow(fmtAddr);
	}
	
	private void constructWindow(String fmtAddr)
	{
		//The structure of Panels is as follows.
		//   a "master" JPanel is set to the ContentPane of the InternalFrame
		//   a "buttons" JPanel is showen at the bottom of the window
		//   a "panelContent" JPanel is the main JPanel and itself contains a JTabbedPane
		//      which itself contains tabbed JPanels
		
		JPanel         panel  = new JPanel();
		JPanel      buttons   = new JPanel();
		JTabbedPane tabs      = new JTabbedPane();
	                // New buttons replace the ones made by the field initialisers. actionPerformed
	                // compares event sources with these fields, so listeners must go on these
	                // instances.
	                formatButton = new JButton("Format");
						 cancelButton = new JButton("Cancel");

		// Initially associate the Format button with this class
		formatButton.addActionListener(this);
	   // The Cancel button also starts associated with this class
		cancelButton.addActionListener(this);
		
		panel.setLayout(new GridLayout(0,1));
		
      // 
		// Create and Set up each tabbed panel within the tabbedPane.
		tabs.addTab( "Format", constructFormatPanel(fmtAddr) );
		tabs.addTab( "Options", constructOptionsPanel() );

		tabs.setSelectedIndex(0);	
		
		// Now we can construct the whole window.
		buttons.add(formatButton);
		buttons.add(cancelButton);
		panel.add(tabs);
		
		// Ok .. Call a generic method to add our content ..
	   theIFM.addContentToFrame(jif,panel,buttons);
		// addressText is only created inside constructFormatPanel, so this focus request has to
		// come after the tabs are built.
		addressText.requestFocus();
	}
	
	private JPanel constructFormatPanel(String fmtAddr)
	{
		// To construct the tabbed panel, first we use a BorderLayout so we can do some
		// prettying up on the other side (eg the Options panel) of the pain later.
		JPanel        panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(50, 30, 50, 30));
      
		// The Panel being constructed to include any required labels and text fields and combo box
		JLabel   addLabel = new JLabel("Address:");
		JLabel   cbLabel  = new JLabel(" ... as CB:");
      addressText = new JTextField(fmtAddr,10);
      
		// To create the selection list for the combo box we need to extract all
		// possible control block names from the list of known structures we have available.
		int i, j;
		String cbName;
		Vector possCBs = new Vector();
		boolean alreadyHaveIt;
		// Walk every known CType and keep each usable name once. Placeholder names are skipped,
		// and duplicates are dropped by a linear scan of what has been collected so far.
		for (i=0; i < com.ibm.jvm.ras.dump.format.CType.listSize(); i++) {
		   cbName = null;
			try {
				cbName = ((com.ibm.jvm.ras.dump.format.CType.find((int)i))).getName();
				if (!cbName.equals("(null)") &&
				    !cbName.equals("__unnamed") &&
				    !cbName.equals(" ") &&
					 !cbName.equals("") && 
					 !cbName.equals("void")) {
					alreadyHaveIt = false;
					for (j=0; j<possCBs.size(); j++) {
				       if (((String)possCBs.get(j)).equals(cbName)) {
						   alreadyHaveIt = true;
						 }
					}
					if (alreadyHaveIt == false) possCBs.add(cbName);
				}
			}
			catch (java.lang.Exception excp) {
				// A type that cannot be fetched, or has a null name, is skipped so one bad entry
				// does not end the list.
				cbName = null;
			}
		}
	
		// Slot 0 is the "  DATA  " pseudo-entry. Its leading spaces sort it ahead of any name that
		// starts with a letter or digit.
		cbSelectionStrings = new String[possCBs.size() + 1];
		cbSelectionStrings[0] = "  DATA  ";
		for(int k=1; k < cbSelectionStrings.length; k++) {
			cbSelectionStrings[k] = (String)possCBs.get(k - 1);
		}
		Arrays.sort(cbSelectionStrings);
 	   cbText = new JComboBox(cbSelectionStrings);
		// The box is editable, so typed names are possible; doFormat accepts only names present in
		// cbSelectionStrings.
		cbText.setEditable(true);

   	addressText.addKeyListener(this);
   	cbText.getEditor().getEditorComponent().addKeyListener(this);

		JPanel  panelContent = new JPanel(); 
		panelContent.setLayout( new GridLayout(0,1,3,3) );
		panelContent.add(addLabel);
		panelContent.add(addressText);
		panelContent.add(cbLabel);
		panelContent.add(cbText);
		
		panel.add(panelContent,BorderLayout.CENTER);

		return panel;
	}

	private JPanel constructOptionsPanel()
	{
		// Don't need anywhere near as much panel management here so keep it simple.
		JPanel        panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(25, 30, 25, 30));
        
		
		JPanel  panelContent = new JPanel(); 
		panelContent.setLayout( new GridLayout(0,1,3,3) );

		panel.add(panelContent,BorderLayout.EAST);

		return panel;
	}
   	   
	/**
	 * Expects checkValidFields to have passed on the same text. Returns true only when a control
	 * block was formatted; the DATA view returns false even though it opens a window.
	 */
	public boolean doFormat()
   {     
      boolean formattedOK = false;
		String cbWanted = (String)cbText.getSelectedItem();
		String fmtAddr  = DvUtils.remove0x(addressText.getText());
		DvAddressSpace aspace = (DvAddressSpace)DvUtils.getAPT(DvConsole.theDump, "A");
		String dataRange = "";
		DvAddress dvAddr;
		
		// The text is upper-cased first, so "  data  " also picks the raw view, but the two spaces
		// on each side must match exactly.
		if (cbWanted.toUpperCase().equals("  DATA  ")) {
			DvUtils.writetoTrace(" Its wanted as DATA");
         DvBaseFmtCmdsGui.setupFormatFrame(formatAsData(fmtAddr, aspace), "Data for address:"+ fmtAddr,
			                                  "Format .. as ..");
		}
		else {
			boolean found = false;
			for (int i=0; i<cbSelectionStrings.length; i++) {
			 	if (cbWanted.equals(cbSelectionStrings[i])) found = true;
			}
			if (found == true) {
	
				// Both callers parse this same text as hex in checkValidFields first, so it is
				// known to parse.
				long address = Long.parseLong(fmtAddr, 16);				
				CTypeObject cto = null;
				dvAddr = aspace.createAddress(address);
   			String windowTitle = "Format " + cbWanted + " @0x" + Long.toHexString(address);
				cto = DvBaseFmtCmds.formatGeneric(dvAddr, cbWanted, aspace);
				// A null result opens no window and shows no message.
				if (null != cto) {
					formattedOK = true;
					DvUtils.writetoTrace("  ... CTypeObject obtained");
					DvBaseFmtCmdsGui.setupFormatFrame(cto.toString(), windowTitle, 
				                                     "Format .. as .. " + cbWanted);
				}
			}
			else {
				Dumpviewer.genericInfoMessage(cbWanted + " is not a known or handled control block\n" +
					                      " Try selecting one from the list.");
			}
		}

		return formattedOK;
   }
	
	/**
	 * Checks run in order: empty text, hex parse, address space, then presence in the dump. Each
	 * failure shows a dialog and returns focus to the address field.
	 */
	public boolean checkValidFields()
	{
		// Text fields may require more complex validation check ... for now the assumed
		// "valid" state is established here an proven or disproven by a sequence of checks
		// that follow in further sections of this method.
		boolean   retcode = true;
		String address = addressText.getText();
		DvUtils.writetoTrace("Format " + addressText.getText());

		if (address.equals("")) {
			retcode = false;
			JOptionPane.showMessageDialog( null, "An address string must be entered.");
			addressText.requestFocus();
		}
		else {
			String addrString = DvUtils.remove0x(address);
			long   addrbits = 0L;
			try {
				// Parsing as a signed long rejects anything above 0x7FFFFFFFFFFFFFFF, so e.g.
				// "FFFFFFFF00000000" is reported as invalid.
				addrbits = Long.parseLong( addrString, 16);
			}
			catch (NumberFormatException excp) {
				retcode = false;
				JOptionPane.showMessageDialog( null, "Invalid address string entered.");
				addressText.requestFocus();
			}
			
			if ( true == retcode) {
				// Must address the dump and work out address space
				DvAddressSpace   aspace;
				DvAddress        ddvAddr;
				aspace=(DvAddressSpace)DvUtils.getAPT(DvConsole.theDump, "A");
				if (null != aspace) {
					ddvAddr = aspace.createAddress(addrbits);
					if (false == DvUtils.checkAddressInDump(ddvAddr, aspace)) {
						retcode = false;
						JOptionPane.showMessageDialog( null, "Address not available in the dump.");
						addressText.requestFocus();
					}
				}
				else {
					retcode = false;
					JOptionPane.showMessageDialog( null, "Invalid address space for dump.");
					addressText.requestFocus();	
				}
			}
		}
			
		return retcode;
	}

	
	/**
	 * The Format button and the Enter key share the same validate-then-format path.
	 */
	public void actionPerformed( ActionEvent evt )
	{
		if (evt.getSource() == formatButton) {
			DvUtils.writetoTrace("Format Button action in FormatAs");
			if (checkValidFields()) {
				doFormat();
			}
		}
		else {
			if (evt.getSource() == cancelButton) {
				DvUtils.writetoTrace("Cancel Button action in FormatAs");
			   //   The InternalFrame must be made invisible and removed ...
			   jif.setVisible(false);
			   theIFM.removeIFrame(jif,true);
			}
		}
	}

   public void keyTyped(KeyEvent e) {
   //  Ignore for now
   }
   public void keyPressed(KeyEvent e) {
	   // Enter in either the address field or the combo box acts like the Format button.
	   if (e.getKeyCode() ==  KeyEvent.VK_ENTER) {
			DvUtils.writetoTrace("Enter Key pressed in format Text field");
			if (e.getSource() == cbText.getEditor().getEditorComponent()) {
				cbText.setSelectedItem(cbText.getEditor().getItem());
			}
			if (checkValidFields()) {
				doFormat();
			}
		}
   }
   public void keyReleased(KeyEvent e) {
   //  Ignore for now
   }
	
	/**
	 * originalAddr must be hex with no 0x prefix. The same address is read as byte, short, int,
	 * long and pointer, then up to 16 bytes are shown as hex, ASCII and EBCDIC.
	 */
	public static String formatAsData(String originalAddr, DvAddressSpace dvAspace)
	{
		String formatted = "";
		long    iAddr = Long.parseLong(originalAddr, 16);
		int     iByte = 0;
		formatted = "Data from address 0x" + originalAddr;
		DvAddress  dvAddr;
	   dvAddr     = new DvAddress(iAddr);
		try {
			iByte = dvAspace.readByte(dvAddr);
			// readByte gives a signed value; adding 256 maps -128..-1 to 128..255 so it can index
			// the lookup tables. E.g. -1 becomes 255, whose hex is at chars 510..511.
			if (iByte < 0 ) iByte += 256;
			formatted += "\nbyte = 0x" + (DvUtils.byteToHex).substring(2*iByte, 2*iByte+2);
		   formatted += "\nJava short = " + dvAspace.readShort(dvAddr) +
		                " (0x" + Long.toHexString(dvAspace.readShort(dvAddr)) + ")";
   		formatted += "\nJava int = " + dvAspace.readInt(dvAddr) + 
		             " (0x" + Long.toHexString(dvAspace.readInt(dvAddr)) + ")";
   		formatted += "\nJava long = " + dvAspace.readLong(dvAddr) + 
   		             " (0x" + Long.toHexString(dvAspace.readLong(dvAddr)) + ")";
	      formatted += "\nPointer = " + Long.toHexString(dvAspace.readPointer(dvAddr).getAddressAsLong());
		}
		catch(DvAddressException dax) {
			// The first failed read ends the typed values, but the 16-byte dump below is still
			// attempted.
			formatted += "\n ... Terminated unexpectedly ..";
		}
		String hexBytes   = "0x";
		String asciiChars = "";
		String ebcdicChars = "";
		for (int i=0; i<16; i++) {
		   try {
				iByte = dvAspace.readByte(new DvAddress(iAddr+i));
				if (iByte < 0 ) iByte += 256;
				hexBytes = hexBytes + (DvUtils.byteToHex).substring(2*iByte, 2*iByte+2);
				asciiChars = asciiChars + (DvUtils.byteToAscii).substring(iByte, iByte+1);
				ebcdicChars = ebcdicChars + (DvUtils.byteToEbcdic).substring(iByte, iByte+1);
			}
			catch(DvAddressException dax) {
				// Setting i to 16 ends the loop at the first unreadable byte, so only the bytes
				// before it are shown.
				i = 16;
			}
		}
		formatted += "\nHex = "+ hexBytes;
		formatted += "\nAscii = "+ asciiChars;
		formatted += "\nEbcdic = "+ ebcdicChars;
		
		return formatted;
	}
   	 
}
