package com.ibm.zebedee.template;

import java.io.IOException;
import java.util.logging.Logger;

import javax.imageio.stream.ImageInputStream;

/**
 * The instance of a template type, used to reflexively access members of a
 * TemplateType.
 */
public class TemplateInstance extends TemplateField
{
	private TemplateType type;
	private ImageInputStream stream;
	/**
	 * Absolute position in the stream of the instance's first byte. Field offsets are added to it.
	 */
	private long offset;
	private static Logger log = Logger.getLogger(TemplateInstance.class.getName());

	/**
	 * Return a new instance.
	 * 
	 * @param type the type of this instance - used to find the constituent parts
	 * @param inputStream image to fetch data from
	 * @param offset the offset within the stream in which this instance lives
	 */
	public TemplateInstance(TemplateType type, ImageInputStream inputStream, long offset)
	{
		this.type = type;
		this.stream = inputStream;
		this.offset = offset;
	}

	public TemplateField[] getFields()
	{
		throw new Error("to be completed!");
	}

	/**
	 * Get the specific field in this instance.  This method is used to fetch
	 * a TemplateInstance corresponding to the field.
	 * 
	 * @param fieldName
	 * @return the template field describing the field
	 */
	public TemplateField getField(String fieldName)
	{
		throw new Error("to be completed!");
	}

	/**
	 * Return a child instance corresponding to a particular field.
	 * <p>
	 * During a union, the Class instance must be able to determine which union
	 * applies (resolving any ambiguities). Thus, at some point, the parent
	 * instantiates another instance associates the output of the evaluation
	 * with the parent instance - being part of the graph.
	 * 
	 * @param fieldName the reference to the field for which on returns
	 *  TemplateInstance
	 */
	public TemplateInstance getChild(String fieldName)
		throws ConditionFailed
	{
		throw new Error("to be completed!");
	}

	/**
	 * Return the value of a long field. If the field is int or byte typed, the
	 * value will be sign extended. If the field is other than one of the
	 * former types, a NoSuchFieldException is thrown.
	 * 
	 * @param fieldName the field to interpret as integer
	 * @return long value contained in field
	 */
	public long getLongValue(String fieldName)
			throws NoSuchFieldException, IOException
	{
		TemplateFieldType field = type.getFieldType(fieldName);
		// For example, an instance at 0x100 with a field at offset 8 is read from 0x108.
		long seekpos = offset + field.offset();
		log.fine("for field "+fieldName+" seek to 0x"+hex(seekpos));
		// Moves the position of the shared stream. Other readers of the same stream must seek
		// again themselves.
		stream.seek(seekpos);
		// The read is chosen by byte width alone, so a 4-byte pointer reads as an int. A 2-byte
		// short, or any other width, ends in NoSuchFieldException.
		if (field.length() == 1)
		{
			// readByte and readInt are signed, so values come back sign-extended. Byte order
			// follows the stream's setting, which is big-endian by default.
			return stream.readByte();
		}
		else if (field.length() == 4)
		{
			return stream.readInt();
		}
		else if (field.length() == 8)
		{
			return stream.readLong();
		}
		throw new NoSuchFieldException("incorrect field type: "+fieldName);
	}

	/**
	 * Return the value of an integral field. If the field is other than an
	 * integer, a byte or a long, an exception is thrown.
	 * 
	 * @return as for getLongValue() but cast into an integer
	 */
	public int getIntValue(String fieldName)
			throws NoSuchFieldException, IllegalArgumentException
	{
		throw new Error("to be completed!");
	}
	
	private static String hex(long i)
	{
		// Lower-case with no padding. It is used only in log text.
		return Long.toHexString(i);
	}
}
