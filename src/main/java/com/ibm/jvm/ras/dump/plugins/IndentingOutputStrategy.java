/*
 * Wraps another output strategy and prefixes each line with a number of spaces equal to the
 * current indentation level. The level must stay from 0 to 99, the length of the shared padding
 * string, and is checked before every change and before indented output. At level 0, strings and
 * vectors pass straight to the wrapped strategy.
 */
package com.ibm.jvm.ras.dump.plugins;

import java.util.Iterator;
import java.util.Vector;

public class IndentingOutputStrategy extends OutputStrategy {
    static final int MAXPADDING = 100;
    static String padding;

    static {
        char padChars[] = new char[MAXPADDING];
        for (int i = 0; i < MAXPADDING; i++) {
            padChars[i] = ' ';
        }
        padding = new String(padChars);
    }

    int indentationLevel = 0;

    public IndentingOutputStrategy(OutputStrategy outputStrategy) {
        super(outputStrategy);
    }

    public void setIndentationLevel(int wantedLevel) {
        // Each change is checked before assignment, so an out-of-range request throws and leaves
        // the level unchanged.
        checkIndentationLevel(wantedLevel);
        indentationLevel = wantedLevel;
    }

    public void increaseIndentationLevel(int amount) {
        checkIndentationLevel(indentationLevel + amount);
        indentationLevel = indentationLevel + amount;
    }

    public void decreaseIndentationLevel(int amount) {
        checkIndentationLevel(indentationLevel - amount);
        indentationLevel = indentationLevel - amount;
    }

    private void checkIndentationLevel(int wantedLevel) {
        if (wantedLevel < 0 || wantedLevel >= MAXPADDING) {
            throw new RuntimeException("IndentingOutputStream - invalid indentation level " + wantedLevel);
        }
    }

    private void checkIndentationLevel() {
        checkIndentationLevel(indentationLevel);
    }

    private void outputString(String s) {
        // prefix the output with space padding
        outputStrategy.output(padding.substring(0, indentationLevel) + s);
    }

    void output(String s) {
        if (indentationLevel == 0) {
            // delegate to underlying output strategy
            outputStrategy.output(s);
            return;
        }

        // indent the string
        checkIndentationLevel();
        outputString(s);
    }

    void output(Vector v) {
        if (indentationLevel == 0) {
            // delegate to underlying output strategy
            outputStrategy.output(v);
            return;
        }

        // indent each string
        checkIndentationLevel();
        // Each element is cast to String, so the vector must hold only strings once indentation is
        // non-zero.
        for (Iterator iter = v.iterator(); iter.hasNext(); ) {
            String s = (String) iter.next();
            outputString(s);
        }
    }

    void flush() {
        outputStrategy.flush();
    }
}
