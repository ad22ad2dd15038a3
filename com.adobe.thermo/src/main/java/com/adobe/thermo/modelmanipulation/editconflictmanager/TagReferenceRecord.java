package com.adobe.thermo.modelmanipulation.editconflictmanager;

import org.eclipse.core.resources.IFile;

/**
 * TagReferenceRecord records an MXML reference to an id.
 * The IDBook records references.
 */
public class TagReferenceRecord extends CodeReferenceRecord {
	/**
	 * The name of the class that's being referenced, for instance spark.layout.BasicLayout
	 */
	public String QName;
	
	/**
	 * If the referenced from is a tag, the name of the referencing attribute, for instance
	 * "layout"
	 */
	public String attributeName;
	
	/**
	 * If we have a binding record (see IDBook), the file that contains the binding,
	 *  otherwise null.
	 */
	public IFile  compFile;
		
	/**
	 * If we have a binding record (see IDBook), this
	 * is true if the binding is from a statebinding effects list and
	 * false if it is from otherwise. False if we don't have a binding record.
	 */
	public boolean isTrackEffect;

	/**
	 * compFile and isTrackEffect keep their defaults of null and false. The creator must set them
	 * when there is a binding record.
	 */
	TagReferenceRecord(String _QName, String _attributeName, boolean _fromCompatibleFile) { 
		super(_fromCompatibleFile);
		QName = _QName;
		attributeName = _attributeName;
		
		// This assert runs only when assertions are enabled. Otherwise null names are accepted.
		assert(QName!=null && attributeName!=null);
	}
	
	@Override public String toString() {
		// No separator is added between the base text and QName.
		String ret = super.toString() + QName + ":" +attributeName;
		return ret;
	}
}
