package com.ibm.zebedee.template;

/**
 * When a condition fails evaluation when walking a template control block,
 *  this is thrown.  This is not usually thrown to the ultimate invoker of
 * templates, but is used internally to signal conditions have failed, and so
 * the current datapoint should not be recorded.
 *
 */
public class ConditionFailed extends Exception
{

}
