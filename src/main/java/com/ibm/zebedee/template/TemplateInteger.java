package com.ibm.zebedee.template;

/**
 * This class describes integral types in a template, either bytes,
 * shorts, ints or longs.
 */
public class TemplateInteger extends TemplateField
{
	/**
	 * Return the TemplateField as a long value.
	 * <p>
	 * This method requires the implementation to fetch the data in the
	 * underlying dump and extract the data as an long long.  For int and short
	 * values, this will involve casting up to int.
	 * 
	 * @return long long value of location
	 */
	public long getLongValue()
	{
		throw new Error("to be completed!");
	}
		
	/**
	 * A method to return the value of an integral type.  This requires that
	 * the value be non-negative and small enough to be represented as an
	 * int.  If the value is unacceptable
	 * this method throws an IllegalArgumentException; the exception includes a
	 * message describing the acceptable values for this field.
	 * <p>
	 * This is useful for casting types that might be longs, ints, or shorts
	 * but whose numeric value usually fit in an int.
	 * 
	 * @return the long mapped to an integer, if this cast makes sense
	 * @throws IllegalArgumentException if integer cannot represent value
	 */
	public long getIntValue() throws IllegalArgumentException
	{
		throw new Error("to be completed!");
	}
	
	/**
	 * Return the value of an integer as a string, for example 123, or 0x0000ff.
	 * This requires the valid to fit in a Java integer.  In the short term, to
	 * implement this method a temporary integer is constructed using getIntValue. 
	 * 
	 * @return the string interpretation
	 * @throws IllegalArgumentException
	 */
	public String toString()
	{
		throw new Error("to be completed!");
	}
}
