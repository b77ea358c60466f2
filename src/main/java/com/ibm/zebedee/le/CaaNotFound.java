package com.ibm.zebedee.le;

/**
 * Exception thrown when a caller-anchor-area cannot be found for a given
 * function.
 */
public class CaaNotFound extends Exception {

}
