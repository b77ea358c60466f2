package com.ibm.jvm.ras.util.html;

import java.util.ArrayList;

/**
 * A table row: a list of cells. Header rows make their cells header cells.
 */
public class Row extends Element
{
  protected Table table;
  protected ArrayList cells = new ArrayList();
  protected boolean isHeader;

  public Row(boolean isHeader)
  {
    this.isHeader = isHeader;
  }

  public Row(int[] a)
  {
    for (int i = 0; i < a.length; i++)
      addCell(new Cell("" + a[i]));
  }

  public Row(String[] s)
  {
    for (int i = 0; i < s.length; i++)
      addCell(new Cell(s[i]));
  }

  public void setTable(Table table) { this.table = table; }

  public void addCell(Cell cell)
  {
    cell.setHeader(isHeader);
    cells.add(cell);
  }

  public int size() { return cells.size(); }

  public Cell cellAt(int i) { return (Cell)cells.get(i); }

  protected String toHtmlString()
  {
    String body = beautify("<tr>");

    for (int i = 0; i < cells.size(); i++)
      body += cellAt(i).toHtmlString();

    return body + beautify("</tr>");
  }

  /**
   * Each cell is padded to the widest of itself, its column and its header cell, plus the table's
   * column gap.
   */
  protected String toTextString()
  {
    StringBuffer sb = new StringBuffer();

    for (int i = 0; i < cells.size(); i++)
      {
	Cell cell = cellAt(i);
	int width = cell.width();

	if (table != null && i < table.columns.size())
	  width = Math.max(width, ((Column)table.columns.get(i)).width());
	if (table != null && table.headerRow != null && i < table.headerRow.size())
	  width = Math.max(width, table.headerRow.cellAt(i).width());

	sb.append(cell.toTextString());
	sb.append(Document.pad(width - cell.width() + (table == null ? 0 : table.columnGap()), ' '));
      }

    sb.append(Document.lineSeparator);

    return sb.toString();
  }
}
