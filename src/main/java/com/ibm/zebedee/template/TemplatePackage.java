package com.ibm.zebedee.template;

import java.io.FileNotFoundException;

import javax.imageio.stream.ImageInputStream;

/**
 * This class describes a packaged set of template types.  The package is 
 * further broken down into template Types.  A package may have a version and
 * corresponding format.
 */
public
class TemplatePackage
{
	private	Class		packageClass;

	private MachineContext context;

	/**
	 * Return the best matching TypeTemplate for some data within a dump.  This
	 * uses the version information associated with the package to select the
	 * appropriate template to use.
	 * @param packageName the package name to search for
	 * @param typeName the name of the type to be located
	 * @param inputStream the stream where values of this type will be found
	 * @param address address of some type with this package
	 * @return the best matching template type
	 */
	public static TemplatePackage getBestMatch(
		String	packageName,
		String	typeName,
		ImageInputStream inputStream,
		long address
	) throws PackageNotFound
	{
		throw new Error("to be completed!");	
	}

	/**
	 * Return the latest version of the named package.
	 * 
 	 * @throws PackageNotFound if the package cannot be found
	 */
	public static TemplatePackage getLatest(
		String	name
	)
	throws PackageNotFound
	{
		throw new Error("to be completed!");	
	}
	
	/**
	 * Return the set of all template packages.  The underlying storage
	 * mechanism may have the ability to store multiple different versions
	 * of the same package, thus the returned packages may contain multiple
	 * packages with the same name but different version strings.
	 * <p>
	 * This method may be called to allow allow programmatic creation of a GUI,
	 * for example.
	 * <p>
	 * If multiple packages have the same name, the order they are returned is
	 * undefined.  However, this method will always return the packages with
	 * the same name in the same order when called more than once provided the
	 * underlying configuration of the package does not change, for example
	 * when new packages are added to the package store.
	 * 
	 * @return all packages
	 */
	public static TemplatePackage[] getAll(String name)
	throws PackageNotFound
	{
		throw new Error("to be completed!");	
	}
	
	public TemplatePackage(MachineContext context, Class c)
	{
		// context must be non-null before getType is called, because field sizes for pointers
		// depend on it.
		this.context = context;
		this.packageClass = c;
	}

	/**
	 * Return a TypeTemplate with the given name; e.g. Dsa, or ExtendedDsa.
	 * The recommended means to return the correct name for a type is to
	 * use Java Class, although a string based interface is easier to avoid
	 * class incompatibility issues.
	 * @param name of the type
	 * @return the type template
	 * @throws TypeNotFound
	 */
	public TemplateType getType(String name)
		throws TypeNotFound
	{
		// Each call parses the XML again and returns a new TemplateType; nothing is cached.
		Assert(context != null);
		if (null == packageClass)
		{
			throw new Error("to be completed!");	
		}
		TemplateType type = null;
		try
		{
			// NB: could simply check stream is nonnull if same classloader
			// prevents weak class being identified as dsa package.
			type = new TemplateType(context, packageClass, name+".xml");
		}
		catch(FileNotFoundException e)
		{
			// A missing file and invalid XML both become TypeNotFound, told apart only by the
			// message. Layout Errors, such as an expectoffset mismatch, are not caught and pass
			// through.
			throw new TypeNotFound("no "+name+".xml file found");
		}
		catch(InvalidTemplateFile e)
		{
			throw new TypeNotFound(name+".xml file contains invalid xml: "+e);
		}
		return type;
	}
	
	/**
	 * Get the types within the package.  This method may be called by to
	 * provide a programatic way to walk the number of packages.
	 * 
	 * @return the list of types within the package
	 */
	public TemplateType[] getTypes()
	{
		throw new Error("to be completed!");	
	}
	
	/**
	 * Return the version of the type.  The format of the returned string is
	 * <version>.<revision>.<modification>.<patch>[.<custom>]*
	 * <p>
	 * For convenience, a version string may be truncated.  Thus a type version
	 * value may be simply 1 or "2."  The value "none" is used where no version
	 * is specified 
	 * 
	 * @return the version string
	 */
	public String getVersion()
	{
		throw new Error("to be completed!");	
	}
	
	/**
	 * Same as TemplateField.Assert: always checked, and raises an Error.
	 */
	private static void Assert(boolean cond)
	{
		if (!cond)
		{
			throw new Error("assert failed");
		}
	}
}
