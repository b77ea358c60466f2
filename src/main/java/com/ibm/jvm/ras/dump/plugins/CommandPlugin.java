package com.ibm.jvm.ras.dump.plugins;

import com.ibm.jvm.ras.dump.format.DvAddress;
import com.ibm.jvm.ras.dump.format.DvConsole;
import com.ibm.jvm.ras.dump.format.DvDump;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Each command runs on its own thread through run(), which invokes the reflected method and then
 * waits until forcedEnd is set.
 */
public abstract class CommandPlugin extends Thread {
    public Method method;

    public String paramString;

    public String verb = null;

    public String verbModifier = null;

    public String verbModifierForFind = null;

    public String seperator = null;

    public Vector enhancers = null;

    public volatile boolean forcedEnd = false;

    public boolean addReady = false;

    public CommandPluginResponse cpr;

    public volatile boolean cpInProgress = true;

    /**
     * Static, so the output mode is shared by every plugin instance.
     */
    public static boolean consolidatedOutput = false;

    public boolean hasOnDumpIdentified = false;

    public CommandPlugin() {
        cpr = new CommandPluginResponse();
    }

    /**
     * Registers an observer that receives the output of this plugin.
     */
    public void addObserverToResponse(Observer o) {
        cpr.addObserver(o);
    }

    public void setVerb(String verb) {
        this.verb = verb;
    }

    /**
     * paramString is read here, so setParamString must be called first for verbModifierForFind to
     * include it. When paramString is null, verbModifierForFind keeps its previous value.
     */
    public void setVerbModifier(String verbModifier) {
        if (null != verbModifier) {
            // an enhancer was found. If a parameter string exists then join
            // the verb modifier and the parameter string
            if (null != paramString) {
                // Built from the untrimmed modifier, so " info" and "x" give " info x", while
                // verbModifier itself is trimmed.
                verbModifierForFind = new StringBuffer().append(verbModifier)
                        .append(" ").append(paramString).toString();
            }
            this.verbModifier = verbModifier.trim();
        } else {
            this.verbModifier = null;
        }
    }

    public void setSeperator(String seperator) {
        if (null != seperator) {
            this.seperator = seperator;
        } else {
            this.seperator = null;
        }
    }

    public void setForcedEnd(boolean setting) {
        this.forcedEnd = setting;
    }

    public void setAddReady(boolean setting) {
        this.addReady = setting;
    }

    public boolean getInProgress() {
        return cpInProgress;
    }

    public void setMethod(Method m) {
        method = m;
    }

    public void setParamString(String m) {
        if (null != m) {
            this.paramString = m.trim();
        } else {
            this.paramString = null;
        }
    }

    // set a number of enhancers on a command. Note, a plugins pluginName and
    // enhancers combine to uniquely identify a plugin command method
    public void setEnhancers(String s) {
        // A null string leaves enhancers unchanged. Otherwise enhancers is replaced by the
        // whitespace-separated tokens, so "heap free" gives [heap, free].
        if (null != s) {
            enhancers = new Vector();
            StringTokenizer st = new StringTokenizer(s);
            int numberOfTokens = st.countTokens();
            for (int i = 0; i < numberOfTokens; i++) {
                String tok = st.nextToken();
                enhancers.add(tok);
            }
        }
    }

    /**
     * You must implement this method. It should return unique name for each
     * instance if it has enhancers (even if empty), if it does not have
     * enhancers then the name should be unique for the command plugin.
     */
    public abstract String pluginName();

    /**
     * Return the syntaxes for usage messages, one syntax per line.
     */
    public abstract String[] getSyntax();

    /**
     * Return the syntaxes for usage messages to be used in GUI popups.
     */
    public abstract String[] guiPopupSyntax();

    /**
     * You may overide this method to return your own help for your pluginz. The
     * format of this may be a multi-line string or a single line string.
     */
    public String help() {
        return "No help: method help not overidden in " + pluginName();
    }

    /**
     * You may overide this method to return your own help for your pluginz. The
     * format of this may be a multi-line string or a single line string.
     */
    public String help(String loadedModules) {
        return "No help: method help not overidden in " + pluginName();
    }

    // this returns true if all enhancers are present in passed parameter
    // otherwise it returns false.
    public boolean enhancersCheck(String[] match) {
        boolean returnValue = true;

        // A null match, or an empty enhancer list, counts as a match. Needs enhancers set by
        // setEnhancers. Both sides are trimmed and compared ignoring case.
        if (null != match) {
            if (0 != enhancers.size()) {
                // otherwise check that all enhancers exist in match
                for (int i = 0; i < enhancers.size(); i++) {
                    String enhancer = ((String) enhancers.elementAt(i)).trim()
                            .toUpperCase();
                    boolean found = false;
                    for (int j = 0; j < match.length && false == found; j++) {
                        String aString = match[j].trim().toUpperCase();
                        if (aString.equals(enhancer)) {
                            found = true;
                        }
                    }
                    // having failed on one there is no reason to continue.
                    if (false == found) {
                        // Moving the index to the end leaves the outer loop after the first
                        // missing enhancer.
                        i = enhancers.size();
                        returnValue = false;
                    }
                }

            }

        }

        return returnValue;

    }

    public boolean enhancerIsPresent(String enhancerP) {
        boolean found = false;
        // Both sides are trimmed and compared ignoring case, so " HEAP" matches "heap".
        if (null != enhancerP && 0 != enhancers.size()) {
            // now check that the specified enhancer exists
            for (int i = 0; i < enhancers.size() && (false == found); i++) {
                String aString = ((String) enhancers.elementAt(i)).trim()
                        .toUpperCase();
                if (enhancerP.trim().toUpperCase().equals(aString)) {
                    found = true;
                }
            }
        }
        return found;
    }

    /**
     * You should not overide this method when you have written your own command
     * plugin
     */
    public void run() {
        // tell the run loop, that we're in the midst of running a command
        forcedEnd = false;
        // Marks the command as running. The run loop reads this through getInProgress.
        cpInProgress = true;

        // invoke the method which handles the specific command implemented by
        // the plugin
        try {
            // The method is called with no arguments, so it must take none.
            method.invoke((Object) this, null);
        } catch (IllegalAccessException e) {
            String msg = e.getMessage();
            if (null != msg) {
                System.err.println(msg);
                e.printStackTrace(System.out);
            }
            // Setting forcedEnd after a failed invoke lets the wait loop below exit at once, since
            // the failed command will never signal.
            forcedEnd = true;
        } catch (InvocationTargetException e) {
            System.err
                    .println("InvocationTargetException!!! method = " + method);
            System.err.println("Target stack trace:");
            e.getTargetException().printStackTrace();
            String msg = e.getMessage();
            if (null != msg) {
                System.out.println(msg);
            }
            System.err.println("Our stack trace:");
            e.printStackTrace(System.out);
            forcedEnd = true;
        }

        // A plugin command that requires interaction keeps this thread
        // waiting until it signals, by calling setForcedEnd(true), that there
        // is no more interacting to be performed.
        while (false == forcedEnd) {
            // Polls every 500 ms. An interrupt is reported and the wait goes on.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                System.out.println("\nInterruptedException");
            }
        }

        if (true == addReady) {
            cpr.output("Ready...");
            if (DvConsole.echoOn) {
                PrintStream out = System.out;
                // System.out is switched to the console's original stream for one line so
                // "Ready..." reaches it, then the current stream is restored.
                System.setOut(DvConsole.getOriginal_output());
                System.out.println("Ready...");
                System.setOut(out);
            }
        }

        // clear flag now that we have finished so that this plugin can be
        // started again later.
        forcedEnd = false;

        // tell the run loop, that a command has been run to completion
        cpInProgress = false;

    }

    public String toString() {
        return new StringBuffer().append("\n Method:").append(method).append(
                "\n paramString:").append(paramString).append("\n verb:")
                .append(verb).append("\n verbModifier:").append(verbModifier)
                .append("\n seperator:").append(seperator).toString();
    }

    /**
     * Depending on what CommandPluginSession is called upon to do this method
     * may be implemented.
     */
    public String whatIs(DvAddress addr, String ty, DvDump dump) {
        // Returns null unless a subclass overrides it.
        return null;
    }

    // this sets the mode for outputs
    public static void setOutPutMode(boolean flag) {
        consolidatedOutput = flag;
    }

    // returns the mode for outputs
    public static boolean getOutPutMode() {
        return consolidatedOutput;
    }

    /**
     * Events which this plugin realises the need for, that it might be
     * interested in processing.
     */
    public Vector guiMenus() {
        // return an empty collection by default
        return new Vector();
    }

    /**
     * This routine for those plugins which have indicated that they do indeed
     * want to process this for themselves. The parameter 'match' is to be
     * filled in by the plugin.
     */
    public boolean onDumpIdentified(DvDump dump, Vector match,
            Vector guiUnderConstructionP, String guiPluginNameP) {
        // default, return no.
        return false;
    }

    /**
     * This routine is for plugins which have indicated that they will do
     * something more than simply publish the syntax but that work done in this
     * plugin method should not be done until the data is 'sane'. A return of
     * 'false' will result in immediate ejection of that plugin from the list
     * of available choices. A return of 'true' will enable further state setup
     * for the plugin.
     */
    public boolean sanityCheck(Vector match) {
        // default return true
        return true;
    }

    /**
     * Returns the heaps scanned by this plugin, null by default.
     * 
     * @return String[]
     */
    public String[] HeapsScanned() {
        return null;
    }

    /**
     * Returns the suffixes which are defined by this plugin
     * 
     * @return String[]
     */
    public String[] getSuffixes() {
        return null;
    }
}
