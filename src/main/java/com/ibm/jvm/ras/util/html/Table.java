/*
 * Builds a table from an optional header row and data rows, and mirrors each data cell into a
 * Column by its position. addRow is the way in: it stores the Row, links it to this table and
 * hands cell i to column i, creating columns as needed. toHtmlString writes the table tag, then
 * the header row and the data rows in insertion order; toTextString concatenates the same rows'
 * text without any tag.
 */
package com.ibm.jvm.ras.util.html;

import java.util.ArrayList;
import java.util.Iterator;

/**
 *
 * See Cell.java for cell contents.
 *
 */
public class Table extends Element 
{
  protected Row headerRow;
  protected ArrayList rows = new ArrayList();
  protected ArrayList columns = new ArrayList();
  protected int columnGap = 3;
  /**
   * -1 leaves cellspacing out of the tag; cellpadding and border are always written, with defaults
   * 4 and 1.
   */
  protected int cellspacing = -1,
                cellpadding = 4,
		border = 1;

  /**
   * -1 omits the width attribute; usePercent adds a percent sign to it.
   */
  protected int width = -1;
  protected boolean usePercent;

  protected String bgcolor;

  protected boolean suppressEmptyColumns;

  public Table() { }

  /**
   * Construct table from array of texts
   */
  public Table(String[] titles)
  {
    createHeaderRow();

    // Header cells go only into headerRow, not into any Column, so column widths come from data
    // rows alone.
    for (int i = 0; i < titles.length; i++)
      {
	Cell cell = new Cell(titles[i]);
	headerRow.addCell(cell);
      }
  }

  public Table(String title1, String title2)
  {
    this(new String[] { title1, title2 });
  }

  public Table(String title1, String title2, String title3)
  {
    this(new String[] { title1, title2, title3 });
  }

  public Table(String title1, String title2, String title3, String title4)
  {
    this(new String[] { title1, title2, title3, title4 });
  }

  public Table(int border, int cellspacing, int cellpadding)
  {
    this.border = border;
    this.cellspacing = cellspacing;
    this.cellpadding = cellpadding;
  }

  public Table(int border, int cellspacing, int cellpadding, String bgcolor)
  {
    this (border, cellspacing, cellpadding);
    this.bgcolor = bgcolor;
  }

  public Table(int width, int border, int cellspacing, int cellpadding, String bgcolor)
  {
    this (border, cellspacing, cellpadding, bgcolor);
    this.width = width;
    // This constructor always treats width as a percentage, so width 80 renders width="80%".
    usePercent = true;
  }

  //
  // --------------------------------------------- properties --------------------------------------------
  //
  
  public void suppressEmptyColumns(boolean suppress)
  {
    this.suppressEmptyColumns = suppress;
  }

  public void setCellSpacing(int v) { cellspacing = v; }
  public void setCellPadding(int v) { cellpadding = v; }
  public void setBorder(int v) { border = v; }

  public void setColumnGap(int gap) { this.columnGap = gap; }
  public int columnGap() { return columnGap; }

  //
  // ---------------------------------------------- row functions ------------------------------
  //

  private void createHeaderRow()
  {
    headerRow = new Row(true);

    headerRow.setTable(this);
  }

  /**
   * Add header cell, possibly creating header row first
   */
  public void addHeaderCell(String title)
  {
    // The header row is created lazily, so a table built without titles has none until the first
    // header cell is added.
    if (headerRow == null)
      createHeaderRow();

    Cell cell = new Cell(title);

    headerRow.addCell(cell);
  }

  /** Add to existing column, or create */

  public void addCellToColumn(Cell cell, int columnNum)
  {
    Column column = null;

    // Columns grow one at a time: with two columns, index 2 creates a third, while index 3 would
    // make columns.get throw IndexOutOfBoundsException.
    if (columnNum == columns.size())
      { // create new column
	column = new Column();

	addColumn(column);
      }
    else
      column = (Column)columns.get(columnNum);  // add to existing column

    column.addCell(cell);
  }

  public void addColumn(Column column)
  {
    columns.add(column);
  }

  public void addRow(Row row)
  {
    rows.add(row);
    row.setTable(this);

    // Cells map to columns by index from 0, so each call where i equals the column count adds one
    // column; a row shorter than earlier ones leaves the extra columns without a cell from it.
    for (int i = 0; i < row.size(); i++)
      addCellToColumn(row.cellAt(i), i);
  }

  public void addRow(int[] a)
  {
    Row row = new Row(a);

    addRow(row);
  }

  public void addRow(String[] s)
  {
    Row row = new Row(s);

    addRow(row);
  }

  public void addRow(String s1, String s2)
  {
    addRow(new String[] { s1,s2 });
  }

  public void addRow(String s1, String s2, String s3)
  {
    addRow(new String[] { s1,s2,s3 });
  }

  //
  // ----------------------------------------------------- "Output" -------------------------------------
  //

  /**
   * Generate an html string for the table. Columns just adapt to the size
   * of their contents.
   */
  protected String toHtmlString()
  {
    String header = "<table border=\"" + border + "\" cellpadding=\"" + cellpadding + "\"";
     
    if (cellspacing != -1)
      header += (" cellspacing=\"" + cellspacing + "\"");
    if (bgcolor != null)
      header += (" bgcolor=\"" + bgcolor + "\"");
    if (width != -1)
      {
	header += (" width=\"" + width);

	if (usePercent)
	  header += "%";

	header += "\"";
      }

    header += ">";

    // beautify ends the opening tag with the optional comment and a line separator.
    header = beautify(header);

    String body = header;

    if (headerRow != null)
      body += headerRow.toHtmlString();

    for (Iterator i = rows.iterator(); i.hasNext(); ) 
      {
	Row row = (Row)i.next();

	body += row.toHtmlString();
      }

    // beautify runs again here, so a set comment appears after both the opening tag and the
    // closing tag.
    return beautify(body + "</table>");
  }

  // Prints out a text representation of the table, header row first
  protected String toTextString() 
  {
    StringBuffer sb = new StringBuffer();

    if (headerRow != null)
      sb.append(headerRow.toTextString());

    for (Iterator i = rows.iterator(); i.hasNext(); ) 
      {
	Row row = (Row)i.next();

	sb.append(row.toTextString());
      }

    return sb.toString();
  }
}
