package com.ibm.zebedee.template;

/**
 * When parsing packages, if an attempt to find a parse level that succeeds
 * the condition is thrown.  The exception is not thrown to users, but used
 * internally to optimally determine the most suitable level for evaluating
 * data in a corefile.
 */
class NoLevelFound extends Exception 
{
}
