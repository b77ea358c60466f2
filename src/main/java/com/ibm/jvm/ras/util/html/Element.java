package com.ibm.jvm.ras.util.html;

/**
 * <p>Base class for any element that can be added to a document</p>
 *
 */

public class Element extends Base
{
  /**
   * Set by Document.addElement.
   */
  protected Document document; // the owning document, if this element is added

  protected String comment;   

  public void setDocument(Document document)
  {
    this.document = document;
  }

  public void setComment(String comment)
  {
    this.comment = comment;
  }

  /**
   * Adds an optional html comment and lineSeparator chars to s
   */
  protected String beautify(String s)
  {
    String res = s;

    if (comment != null)
      res += " <!-- " + comment + " -->";

    return res + Document.lineSeparator;
  }

  /**
   * Subclasses must override both; calling these defaults throws an Error.
   */
  protected  String toHtmlString()  { Assert(false); return null; }
  protected  String toTextString()  { Assert(false); return null; }
}
