/*
 * Shows formatted trace output in a read-only monospaced text area inside the given internal
 * frame, with "<<<" and ">>>" buttons either side. Each button press reruns the trace-format
 * plugin's display command with a direction parameter, collects the lines it produces and replaces
 * the visible text with them. The plugin passed to the constructor is kept and reused for every
 * press, so paging state lives in that plugin between calls.
 */
package com.ibm.jvm.ras.dump.format;

import com.ibm.jvm.ras.dump.plugins.CommandPluginResponse;
import com.ibm.jvm.ras.dump.plugins.DvTraceFmtPlugin;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class DvTraceScroller implements ActionListener {
	
	Dvifm            theIFM ;
	JInternalFrame   jif;
	DvConsole        dvConsole;
	
	JPanel asciiEbcdicPanel;
	JButton asciiButton;
	JButton ebcdicButton;
	JPanel upButtonPanel;
	JPanel downButtonPanel;
	JButton onePageUpBtn;
	JButton onePageDownBtn;
	JButton goButton;
	JTextArea jtext;
	
	/**
	 * Line window counters; start_line is moved by whole pages on each press and then held between
	 * 1 and end_line minus ONE_PAGE.
	 */
	int start_line;
	int end_line;

	public final static int ONE_PAGE = 25;
	DvTraceFmtPlugin saved_tfPlugin;
	
	/**
	 * The constructor sets up the Scroller panel which allows the user to
	 * scroll back and forth in the trace.
	 */
	public DvTraceScroller(JInternalFrame theFrame, DvConsole theConsole,
							DvTraceFmtPlugin tfPlugin, String primingText) {
		
		start_line = 1;
		end_line = ONE_PAGE;
		theIFM = DvUtils.getTheIFM();
		
		jif = theFrame;
		dvConsole = theConsole;
		saved_tfPlugin = tfPlugin;
		
		/* Create the components for our little panel and add them. */
		constructWindow(primingText);
	}
	
	/**
	 * The text area and the button panel jp go to the frame through the IFM, with the back button
	 * at WEST, forward at EAST and the other panels in CENTER and SOUTH.
	 */
	private void constructWindow(String primingText) {
		Font theFont = new Font("Monospaced", Font.PLAIN, 12);
		

		// The priming text fills the area before any button is pressed; 8 rows by 25 columns is
		// only the initial preferred size.
		jtext = new JTextArea(primingText, 8, 25);
		jtext.setEditable(false);
		jtext.setFont(theFont);

		JPanel jp = new JPanel();
		jp.setLayout(new BorderLayout());
		theIFM.addContentToFrame(jif, jtext, jp);

		upButtonPanel = new JPanel();
		downButtonPanel = new JPanel();
		JPanel goButtonPanel = new JPanel();
		asciiEbcdicPanel = new JPanel();
		
		onePageUpBtn = new JButton("<<<");
		onePageDownBtn = new JButton(">>>");
		onePageUpBtn.setToolTipText("Click to move one page back in memory.");
		onePageDownBtn.setToolTipText("Click to move one a page forward in memory.");
		onePageUpBtn.addActionListener(this);
		onePageDownBtn.addActionListener(this);
		upButtonPanel.add(onePageUpBtn);
		downButtonPanel.add(onePageDownBtn);
		jp.add(asciiEbcdicPanel, BorderLayout.CENTER);
		jp.add(upButtonPanel, BorderLayout.WEST);
		jp.add(downButtonPanel, BorderLayout.EAST);
		jp.add(goButtonPanel, BorderLayout.SOUTH);
	}

	public void actionPerformed(ActionEvent evt) {
		String response = null;
		Vector jvs = null;
		if (evt.getSource() == onePageUpBtn) {
			DvUtils.writetoTrace("onePageUpBtn pressed in Trace Scroller");
			jvs = new Vector();
			// A fresh response wrapping an empty vector must be set, together with paramString,
			// before CMD_TraceDisplay runs, so the output of this press alone is collected into
			// jvs and then converted into the displayed text.
			saved_tfPlugin.cpr = new CommandPluginResponse(jvs);
			saved_tfPlugin.paramString = "-";
			saved_tfPlugin.CMD_TraceDisplay();
			response = DvUtils.convertResponse(jvs, true);
			jtext.setText(response);
			start_line += ONE_PAGE;
		} else if (evt.getSource() == onePageDownBtn) {
			DvUtils.writetoTrace("onePageDownBtn pressed in Trace Scroller");
			jvs = new Vector();
			saved_tfPlugin.cpr = new CommandPluginResponse(jvs);
			// "+" asks the plugin for the next page, where the back button sends "-".
			saved_tfPlugin.paramString = "+";
			saved_tfPlugin.CMD_TraceDisplay();
			response = DvUtils.convertResponse(jvs, true);
			jtext.setText(response);
			start_line += ONE_PAGE;
		}
		// The lower bound is applied first and the upper bound second, so the upper bound wins if
		// both apply.
		if (start_line < 1) start_line = 1;
		if (start_line > (end_line - DvTraceScroller.ONE_PAGE)) {
			start_line = end_line - DvTraceScroller.ONE_PAGE;
		}
	}
}
