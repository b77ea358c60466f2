/*
 * Represents a loaded module by its name and a collection of sections. toString writes the name
 * and then one ", section: " entry per section, and getSections iterates the same collection that
 * was passed to the constructor.
 */
package com.ibm.dtfj.sov.image;

import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class ImageModuleProxy {

	public String moduleName;
	Collection sections;
	
	public ImageModuleProxy(String module_, Collection sections_) {
		// truncate the name at the first embedded null character
		int index = module_.indexOf('\0');
		// Only a null after the first character cuts the name, e.g. "libx.so\0\0" becomes
		// "libx.so"; a null at position zero leaves the name unchanged.
		if (index > 0){
			moduleName = module_.substring(0, index);
		} else {
			moduleName = module_;
		}
		sections = sections_;
	}
	
	public String getName(){
		return(moduleName);
	}
	
	public String toString(){
		StringBuffer ret = new StringBuffer();
		ret.append(this.getName());
		Iterator sectionIt = sections.iterator();
		while (sectionIt.hasNext()){
			ret.append(", section: " + sectionIt.next());
		}
		return (ret.toString());
	}
	
	public Properties getProperties() {
		// FIXME: to be implemented
		return (new Properties());
	}
	
	public Iterator getSections() {
		return(sections.iterator());
	}

	public Iterator getSymbols() {
		// FIXME: symbols to be implemented
		return(new Vector().iterator());
	}

}
