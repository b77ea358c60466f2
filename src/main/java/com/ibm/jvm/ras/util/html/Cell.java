/*
 * Wraps one Element as a table cell. toHtmlString builds a th or td tag with optional width and
 * bgcolor attributes around the contents' HTML. toTextString and width use only the contents'
 * plain text, which Column compares to find its widest cell.
 */
package com.ibm.jvm.ras.util.html;

/**
 * A table cell holding an Element as its contents.
 */
public class Cell extends Element
{
  Element contents;
  Column column;
  boolean isHeader;

  /**
   * -1 means no width attribute is written; with usePercent, width 50 renders width="50%".
   */
  int width = -1;
  boolean usePercent;

  String bgcolor;

  public Cell(Element content)
  {
    this.contents = content;
  }

  public Cell(Element content, int width, String bgcolor)
  {
    this.contents = content;
    this.width = width;
    this.bgcolor = bgcolor;
  }

  public Cell(Element content, int width, boolean usePercent, String bgcolor)
  {
    this (content,width,bgcolor);
    this.usePercent = usePercent;
  }

  public Cell(String content)
  {
    this.contents = new Text(content);
  }

  public Cell(String content, String bgcolor)
  {
    this (content);
    this.bgcolor = bgcolor;
  }

  /* This cell is a header in its column */
  public void setHeader(boolean isHeader) { this.isHeader = isHeader; }
  public void setColumn(Column column) { this.column = column; }

  public Column column() { return column; }

  public String toString()
  {
    return contents.toString();
  }

  protected String toHtmlString()
  {
    // Header cells render as th and others as td; the same letter is reused to close the tag.
    char tag = isHeader ? 'h' : 'd';
    String body = "";

    body = ("<t" + tag);

    if (width != -1)
      {
	body += (" width=\"" + width);

	if (usePercent)
	  body += "%";

	body += "\"";
      }

    if (bgcolor != null)
      body += (" bgcolor=\"" + bgcolor + "\"");

    body += ">";

    // beautify puts the optional comment and a line separator after the opening tag; it runs again
    // at the end, so a set comment appears twice.
    body = beautify(body);

    String content = contents.toHtmlString();
    body += ((content.length() == 0) ? "&nbsp;" : content); // empty cells get a non-breaking space
    body += ("</t" +     tag + ">");

    return beautify(body);
  }

  protected String toTextString()
  {
    return contents.toTextString();
  }

  /* Returns the text width of the cell, in chars */
  public int width()
  {
    int size = toTextString().length();

    return size;
  }
}
