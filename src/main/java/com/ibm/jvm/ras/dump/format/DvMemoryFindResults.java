/*
 * Shows the results of a memory search in an internal frame with a read-only text area and Find
 * Next and Cancel buttons. The constructor builds the window and composes the console command,
 * using FINDPTR when the search text decodes as a number and FIND otherwise. DoFindResults runs
 * getFindResults on a SwingWorker thread, and finished() then passes the outcome to
 * displayResults. getFindResults sends the command to the console, polls the shared
 * Dumpviewer.waitingOnConsoleCommand flag until it clears, and parses
 * Dumpviewer.savedConsoleOutput into resultsAsString. Find Next resends the search as "FN" for one
 * occurrence, and Cancel hides and removes the frame.
 */
package com.ibm.jvm.ras.dump.format;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class DvMemoryFindResults implements ActionListener {

    Dvifm theIFM = DvUtils.getTheIFM();

    JInternalFrame jif;

    DvConsole dvConsole;

    DvMemoryFind dvMemoryFind;

    int occurrencesToFind;

    String findString;

    JTextArea jtext;

    String resultsAsString;

    static String waitPrompt = "\nSearching....results will appear shortly....";

    Font thisFont;

    JPanel panel;

    JButton findNextBtn;

    JButton cancelBtn;

    public DvMemoryFindResults(JInternalFrame jif, DvConsole dvConsole,
            DvMemoryFind dvMemoryFind)
    {
        this.jif = jif;
        this.dvConsole = dvConsole;
        this.dvMemoryFind = dvMemoryFind;

        this.constructWindow();

        findString = "FINDPTR ";

        // numeric search text is looked up as a pointer, anything else as plain text
        try
        {
            Long.decode(dvMemoryFind.findText);
        } catch (NumberFormatException formatException)
        {
            findString = "FIND ";
        }
        // Fields are joined by commas in a fixed order: text, start, finish, byte boundary,
        // display bytes, occurrences; for example, text "0x10" gives "FINDPTR
        // 0x10,start,finish,boundary,bytes,count".
        findString += dvMemoryFind.findText + ",";
        findString += dvMemoryFind.startAddress + ",";
        findString += dvMemoryFind.finishAddress + ",";
        findString += dvMemoryFind.byteBoundary + ",";
        findString += dvMemoryFind.displayBytes + ",";
        findString += dvMemoryFind.occurences;
        occurrencesToFind = dvMemoryFind.occurences;
    }

    public void DoFindResults()
    {
        DvUtils.writetoTrace(" DoFindResults() entry");

        SwingWorker worker = new SwingWorker()
        {

            // Set in construct() on the worker thread and read in finished(), so displayResults
            // learns whether anything was found.
            boolean resultFound = false;

            public Object construct()
            {

                Object result = null;
                // Clears text left from an earlier search before the new query fills it.
                resultsAsString = "";

                // do a query on the command
                resultFound = getFindResults(findString);

                return result;
            }

            public void finished()
            {
                displayResults(resultFound);
            }

        };
        worker.start(); // kick off the worker thread

        DvUtils.writetoTrace(" DoFindResults() exit");
    }

    private void constructWindow()
    {
        JPanel panel = new JPanel();

        thisFont = new Font("Monospaced", Font.PLAIN, 12);

        jtext = new JTextArea("", 8, 25);
        jtext.setEditable(false);
        jtext.setFont(thisFont);

        theIFM.addContentToFrame(jif, jtext, panel);

        findNextBtn = new JButton("Find Next");
        cancelBtn = new JButton("Cancel");
        panel.add(findNextBtn);
        panel.add(cancelBtn);
        findNextBtn.setToolTipText("Click this button to find Next occurence.");
        cancelBtn.setToolTipText("Click this button to cancel Find.");
        findNextBtn.addActionListener(this);
        cancelBtn.addActionListener(this);

        // The wait prompt stays visible until displayResults replaces it with the output.
        jtext.setText(waitPrompt);
    }

    final boolean getFindResults(String findCommand)
    {

        boolean found;
        resultsAsString = "";
        int i = 0;

        DvUtils.writetoTrace("getFindResults entry:" + findCommand);
        // Run the command and wait for the console to finish it

        Dumpviewer.waitingOnConsoleCommand = true;
        // The flag is raised before the command is sent, so the loop below waits for this command
        // and not for one that finished earlier.
        dvConsole.execValidCommand(findCommand);

        // Polls every 100 ms until the console clears the shared flag; an interrupt only prints a
        // message, and waiting resumes.
        while (true == Dumpviewer.waitingOnConsoleCommand)
        {
            try
            {
                Thread.sleep(100);
            } catch (InterruptedException ie)
            {
                System.out.println("\nInterruptedException");
            }

        }

        if (Dumpviewer.savedConsoleOutput instanceof Vector)
        {
            Vector consoleOutput = Dumpviewer.savedConsoleOutput;

            for (i = 0; i < consoleOutput.size(); i++)
            {
            }

            // must be 3 elements to have found anything
            if (consoleOutput.size() > 2)
            {
                found = true;

                // Picks which output element is shown in full: one occurrence reads element 1,
                // while three read element 4, since elements 1 to 3 are listed below.
                if (occurrencesToFind > 1)
                    // Set i to be the occurrence requested
                    i = occurrencesToFind + 1;
                else
                    i = occurrencesToFind;

                // The chosen element must itself be a Vector of strings; each string becomes one
                // line of resultsAsString.
                Vector achunkOfMem = (Vector) consoleOutput.get(i);
                for (i = 0; i < achunkOfMem.size(); i++)
                {
                    Object o = achunkOfMem.get(i);
                    resultsAsString += (String) o;
                    resultsAsString += "\n";
                }
                StringBuffer sb = new StringBuffer(resultsAsString);
                // Drops the newline added after the last line, then the first character of the
                // joined text.
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(0);
                resultsAsString = sb.toString();

                // Do we need to return more than one occurance
                if (occurrencesToFind > 1)
                {
                    resultsAsString += "\n";
                    // With more than one occurrence, elements 1 through occurrencesToFind are
                    // added after a blank line, one per line.
                    for (i = 1; i <= occurrencesToFind; i++)
                        resultsAsString += "\n" + consoleOutput.get(i);
                }
            }
            else
            // if array does not have 3 elements then no find found
            {
                found = false;
                // With fewer than three elements, the first element is shown as the console's
                // message.
                resultsAsString = consoleOutput.get(0) + "\n";
            }
        }
        else
        {
            found = false;
            resultsAsString = "Unexpected response from console\n";
        }

        // Clears the shared output so the next command's parse does not see these elements.
        if (Dumpviewer.savedConsoleOutput != null)
            Dumpviewer.savedConsoleOutput.clear();

        DvUtils.writetoTrace("getFindResults exit");
        return found;
    }

    final void displayResults(boolean found)
    {
        DvUtils.writetoTrace("displayResults entry: " + (found ? "true" : "false"));
        jtext.setText(resultsAsString);
        if (!found)
        {

            // After a search finds nothing, Find Next is disabled, and no shown code enables it
            // again.
            findNextBtn.setEnabled(false);

        }
        DvUtils.writetoTrace("displayResults exit " + (found ? "true" : "false"));
    }

    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == findNextBtn)
        {
            DvUtils.writetoTrace("findNextBtn pressed in FindResults");
            jtext.setText(waitPrompt);
            // Find Next always asks for one occurrence, so the next parse shows output element 1.
            occurrencesToFind = 1;
            findString = "FN";
            this.DoFindResults();
        }
        else if (e.getSource() == cancelBtn)
        {
            DvUtils.writetoTrace("cancelBtn pressed in FindResults");
            jif.setVisible(false); // remove from screen
            // The frame is hidden first, then handed to removeIFrame with true.
            theIFM.removeIFrame(jif, true);
        }
    }

}
