package com.ibm.zebedee.template;

/**
 * The exception is raised when a given package type cannot be found in the
 * search location.  The search location depends on how TemplatePackage
 * java instance was instantiated.  For a package name xyz, this might be the
 * files xyz.jar or xyz.{jar, zip}, the directory xyz, or all packages
 * xyz*, where * is the version string describing the package.
 */
public class PackageNotFound extends Exception
{

}
