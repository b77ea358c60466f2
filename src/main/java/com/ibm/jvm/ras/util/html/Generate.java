/*
 * Instantiates the Source class named by args[0] and prints its generate() result.
 */
package com.ibm.jvm.ras.util.html;

public class Generate extends Base
{
  public static void main(String[] args) throws Exception
  {
    Class clazz = Class.forName(args[0]);

    Source s = (Source)clazz.newInstance();

    System.out.println(s.generate());
  }
}
