package com.ibm.jvm.ras.util.html;

/**
 * Implemented by classes that Generate instantiates and prints out.
 */
public interface Source
{
  /**
   * The returned string is printed as the whole output of Generate.
   */
  public abstract String generate();
}
