/*
 * Static helpers: Assert throws an Error on a false condition; hex renders hexadecimal.
 */
package com.ibm.jvm.ras.util.html;

abstract class Base
{
  static void Assert(boolean assertion)
  {
    if (!assertion)
      throw new Error("assert failed!");
  }

  static String hex(int t)
  {
    return Integer.toHexString(t);
  }
}
