package com.ibm.jvm.ras.util.html;

import java.util.ArrayList;
import java.util.Iterator;

/**
 *
 * This class represents a column in a table and computes its text width.
 *
 */
public class Column 
{
  protected Table table;  // not currently used
  protected ArrayList cells = new ArrayList();

  /**
   * -1 means not yet computed; an empty column stays -1 and is rescanned on every call.
   */
  private int width = -1; // Lazy evaluation of width

  public void setTable(Table table)
  {
    this.table = table;
  }

  public void addCell(Cell cell)
  {
    cells.add(cell); 

    cell.setColumn(this);
  }

  public void addCell(String content)
  {
    addCell(new Cell(content));
  }

  public int width()
  {
    // Once computed it is cached, so cells added afterwards are not counted.
    if (width == -1)
      for (Iterator i = cells.iterator(); i.hasNext(); )
	{
	  Cell cell = (Cell)i.next();

	  if (cell.width() > width)
	    width = cell.width();
	}
    
    return width;
  }
}
