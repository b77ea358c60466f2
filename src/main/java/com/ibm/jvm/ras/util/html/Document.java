package com.ibm.jvm.ras.util.html;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * <p>Create a Web page, or print plain text</p>
 */

public class Document extends Base
{
  protected boolean usePlainText;
  protected ArrayList elements = new ArrayList();
  protected String title;   // document title
  protected static final String lineSeparator = System.getProperty("line.separator");
  /**
   * -1 omits the attribute from the body tag.
   */
  protected int marginwidth = -1,
                marginheight = -1; 

  public Document(String title) 
  { 
    this.title = title; 
  }

  public Document(String title, int marginwidth, int marginheight)
  {
    this.title = title; 
    this.marginwidth = marginwidth;
    this.marginheight = marginheight;
  }

  public Document()
  {
    title = "";
  }

  public Document(boolean usePlainText)
  {
    this.title = "";
    this.usePlainText = usePlainText;
  }

  /**
   * Each addition is written to System.out at once, so toString later sees only elements added
   * since the last flush.
   */
  public void addElement(Element e)
  { 
    e.setDocument(this);

    elements.add(e);  

    flush();
  }

  public void add(Element e)
  {
    addElement(e);
  }

  public void setPlainText(boolean plainText)
  {
    this.usePlainText = plainText;
  }

  /* Add a Text object without a line break */
  public void print(String text)
  {
    addElement(new Text(text));
  }

  /* Same as print, but adds a line separator */
  public void println(String text)
  {
    addElement(new Text(text, true));
  }


  /* Prints a level 2 header, e.g., <h2>This is my header</h2> */
  public void printHeader(String text)
  {
    printHeader(text, 2);
  }

  /* Prints a header, e.g., <h1>This is my header</h1> */
  public void printHeader(String text, int level)
  {
    addElement(new Text(text, level));
  }

  /** 
   * Generate an html string corresponding to the input doc hierarchy
   */
  protected String toHtmlString()
  {
    String header = "<html><head><title>" + title + "</title></head>";

    String body = "<body";
 
    if (marginwidth != -1)
      body += (" marginwidth=\"" + marginwidth + "\"");
    if (marginheight != -1)
      body += (" marginheight=\"" + marginheight + "\"");

    body += ">";

    for (Iterator i = elements.iterator(); i.hasNext(); )
      {
	Element element = (Element)i.next();

	body += element.toHtmlString();
      }

    return header + body + "</body></html>";
  }

  /**
   * pad(3, '-') gives "---"; a negative n throws an Error.
   */
  protected static String pad(int n, char c)
  {
    Assert(n >= 0);

    String s = "";

    for (int i = 0; i < n; i++)
      s += c;

    return s;
  }

  protected String toTextString() 
  {
    String s = "";

    for (Iterator i = elements.iterator(); i.hasNext(); )
      {
	Element element = (Element)i.next();

	s += element.toTextString();
      }

    return s;
  }

  public String toString()
  {
    return (usePlainText ? toTextString() : toHtmlString());
  }

  /*
   *
   * Writes out a complete prefix on the first call, then the pending body
   * elements, and clears them.
   */

  boolean firstFlush = true;

  /**
   * The first flush clears firstFlush even in plain-text mode. Switching to HTML afterwards never
   * prints the html/head/body prefix.
   */
  void flush()
  {
    if (firstFlush && !usePlainText)
      {
	String header = "<html><head><title>" + title + "</title></head>";

	String body = "<body";
 
	if (marginwidth != -1)
	  body += (" marginwidth=\"" + marginwidth + "\"");
	if (marginheight != -1)
	  body += (" marginheight=\"" + marginheight + "\"");

	body += ">";
	System.out.println(header);
	System.out.println(body);
      }

    firstFlush = false;

    String s = "";

    for (Iterator i = elements.iterator(); i.hasNext(); )
      {
	Element element = (Element)i.next();

	if (usePlainText)
	  s += element.toTextString();
	else
	  s += element.toHtmlString();
      }

    System.out.print(s);

    // Already-printed elements are dropped so the next flush does not repeat them.
    elements = new ArrayList();
  }

  /**
   * The closing tags are printed only in HTML mode, and only here.
   */
  public void close()
  {
    flush();

    if (!usePlainText)
      System.out.println("</body></html>");
  }
}
