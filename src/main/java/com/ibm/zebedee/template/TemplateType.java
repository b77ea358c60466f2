package com.ibm.zebedee.template;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.imageio.stream.ImageInputStream;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Describes a Type, a collection of related types.
 */
public class TemplateType
{
	/**
	 * fieldTypes keeps document order and every entry. fieldMap is keyed by the lower-cased name,
	 * where a repeated name keeps the last field.
	 */
	private ArrayList fieldTypes = new ArrayList();
	private HashMap fieldMap = new HashMap();
	private MachineContext context;

	private String name;
	
	private static Logger log = Logger.getLogger(TemplateType.class.getName());
	
	/**
	 * Construct a type from a named resource of a particular class.
	 * <p>
	 * This is the most common means of constructing a type from within the Java classpath.
	 * The interface is designed to facilitate this.
	 * <p>
	 * The name should be fully qualified, or additional features added to resolve 
	 * template typefiles as something other than a simple filename.
	 * 
	 * @param context
	 * @param c the reference type used to resolve the absolute name of the template file
	 * @param filename the name of the file
	 * @throws FileNotFoundException
	 * @throws InvalidTemplateFile
	 */
	public TemplateType(MachineContext context, Class c, String filename)
		throws FileNotFoundException, InvalidTemplateFile
	{
		this.context = context;
		// The name resolves relative to c's package unless it starts with "/". A missing resource
		// becomes FileNotFoundException, which TemplatePackage turns into TypeNotFound.
		final InputStream is = c.getResourceAsStream(filename);
		if (is == null)
		{
			throw new FileNotFoundException("getResourceAsStream failed for "+filename);
		}	
		try {
			initialize(is);
		} finally {
			try { is.close(); } catch (IOException e) { }
		}
	}
	
	/**
	 * Construct a template from an arbitary InputStream that complies with the XML format.
	 * <p>
	 * This is used to support loading resources from filesystems or other forms.  Arbitary resources such as this
	 * class requires all otheer information embedded in the template stream itself.  This approach eases type sharing
	 * but a producer (e.g. z/OS assembler) is required for creating such types.
	 * @param stream
	 */
	public TemplateType(InputStream stream)
		throws InvalidTemplateFile
	{
		// context stays null here. A template with ptr fields or void arrays therefore cannot be
		// sized through this constructor.
		initialize(stream);
	}
	
	private void initialize(final InputStream stream)
		throws InvalidTemplateFile
	{
		// Fails before any parser setup when the stream is null.
		if (stream==null) throw new NullPointerException();
		// TODO offset the processor hit, caching the necessary info to speed up
		// access and validation of instances.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Validates against the DTD. With the handler below, any validity error rejects the file.
		factory.setValidating(true);
		DocumentBuilder builder = null;
		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			// Should never happen as defaults ok  
			throw new Error("unexpected error: "+e);
		}

		// Set an ErrorHandler before parsing
		org.xml.sax.ErrorHandler handler = new org.xml.sax.ErrorHandler()
		{
			// All three severities rethrow, so even a warning ends the parse. It reaches callers
			// as InvalidTemplateFile.
			public void error(SAXParseException e) throws SAXException {
				throw e;
			}
			public void fatalError(SAXParseException e) throws SAXException {
				throw e;
			}
			public void warning(SAXParseException e) throws SAXException {
				throw e;
			}
		};
		builder.setErrorHandler(handler);
		
		
		// Set an EntityResolver to ensure local copy of template.dtd is used for validation;
		// any other external entity resolves to empty content.
		final EntityResolver resolver = new EntityResolver()
		{
			public InputSource resolveEntity(String publicId, String systemId) {
				// Only this exact system id maps to the bundled DTD. getClass() here is the
				// anonymous class, which sits in this package, so "template.dtd" is looked up
				// beside these classes.
				if (systemId.equals("file://template.dtd"))
				{
					final InputStream is = getClass().getResourceAsStream("template.dtd");
					if (is==null) throw new Error("could not load template.dtd");
					return new InputSource(is);
				}
				// Every other external entity reads as empty content, so the parser never fetches
				// it.
				return new InputSource(new StringReader(""));
			}
		};
			
		builder.setEntityResolver(resolver);
		
		Document document = null;
		try {
			document = builder.parse(stream);
		} catch (SAXException e) {
			// Bad XML is a checked InvalidTemplateFile, while a read failure is an Error.
			throw new InvalidTemplateFile("bad xml: "+e);
		} catch (IOException e) {
			throw new Error("unexpected error: "+e);
		}
		Element root = document.getDocumentElement();
		name = root.getAttribute("name");
		log.fine("creating type "+name);
		// Fields are laid out back to back in document order with no alignment padding. For
		// example, byte, int, long gives offsets 0, 1 and 5.
		int offset = 0;
		for (Node node=root.getFirstChild(); node != null; node = node.getNextSibling())
		{
			// Only direct child elements become fields. Text and comment nodes are skipped.
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				Element el = (Element)node;
				TemplateFieldType fieldType = new TemplateFieldType(context, el, offset);
				fieldTypes.add(fieldType);
				fieldMap.put(fieldType.name(), fieldType);
				log.finer("added field "+fieldType.name());
				offset += fieldType.length();
			}
		}
	}
	
	public TemplateInstance newInstance(ImageInputStream inputStream,
			int conditionDepth, TemplateInstance parent)
				throws ConditionFailed
	{
		throw new Error("to be completed!");	
	}

	public TemplateInstance newInstance(ImageInputStream inputStream)
	{
		throw new Error("to be completed!");	
	}
	
	/**
	 * Reads nothing yet. offset is the absolute stream position of the instance's first byte.
	 */
	public TemplateInstance newInstance(ImageInputStream inputStream, long offset)
	{
		Assert(inputStream != null);
		return new TemplateInstance(this, inputStream, offset);
	}

	/**
	 * This method will parse the image stream passed and call the content 
	 * handler to provide details of the type instance.
	 * <p>
	 * This function permits rapid processing of the file as if it were a data
	 * source as opposed to using a traditional tracing tool. This allows faster
	 * processing of the image versus traditional approaches.
	 * 
	 * @param handler the handler to populate with the type description
	 * @param inputStream the stream of data to parse as an instance
	 */
	public void parse(
			TemplateContentHandler handler, 
			ImageInputStream inputStream)
		throws ConditionFailed
	{
		throw new Error("to be completed!");	
	}
	
	TemplateFieldType getFieldType(String fieldName)
		throws NoSuchFieldException
	{
		// Lower-cased to match the keys stored by initialize. An unknown name throws
		// NoSuchFieldException naming this type.
		TemplateFieldType type = (TemplateFieldType)fieldMap.get(fieldName.toLowerCase());
		if (type == null)
		{
			throw new NoSuchFieldException("no field "+fieldName+" in type "+name);
		}
		return type;
	}

	/**
	 * Always checked, and raises an Error whatever the JVM's assertion setting.
	 */
	static void Assert(boolean condition)
	{
		if (!condition)
		{
			throw new Error("assert failed");
		}
	}
}
