package com.ibm.zebedee.template;

/**
 * This exception should never be raised to the user.  It is used during the
 * checking of a condition to terminate the evaluation
 * of the condition when the value of the notifying field is known.  The use of
 * a constant in a condition is only permitted if the field result of the listed
 * field can be determined early.
 */
class ConstantFound extends Exception
{

}
