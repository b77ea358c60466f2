/*
 * Holds a string that renders as HTML, wrapped in an h tag when headerLevel is nonzero and
 * followed by br when newline is set, or as plain text, where level 1 is underlined with dashes
 * and other levels are framed by asterisks.
 */
package com.ibm.jvm.ras.util.html;

public class Text extends Element
{
  protected String  text;
  protected boolean newline;

  protected int     headerLevel;

  public Text() { };
  
  public Text(String s)
  {
    text = s;
  }

  public Text(String s, boolean newline)
  {
    text = s;
    this.newline = newline;
  }

  public Text(String s, int headerLevel)
  {
    text = s;
    this.headerLevel = headerLevel;
  }

  protected String toHtmlString()
  {
    String s = text;

    if (headerLevel != 0)
      s = "<h" + headerLevel + ">" + text + "</h" + headerLevel + ">";

    if (newline)
      s += "<br>";

    // An empty result skips beautify, so no comment or separator line is added.
    return (s.length() == 0) ? s : beautify(s);
  }

  protected String toTextString()
  {
    String s;

    s = text;

    if (headerLevel != 0)
      {
	if (headerLevel == 1)
	  {
	    s += Document.lineSeparator;
	    s += Document.pad(text.length(), '-');
	  }
	else
	  s = "*** " + text + " ***";

	s += Document.lineSeparator;
      }

    if (newline)
      s += Document.lineSeparator;
  
    return s;
  }
}
