package com.ibm.zebedee.le;

/**
 * Exception thrown when a stack cannot be found.
 */
public class StackNotFound extends Exception {

}
