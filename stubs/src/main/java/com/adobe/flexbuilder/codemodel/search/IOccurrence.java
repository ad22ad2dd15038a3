// Stand-in for the host IDE code model: IOccurrence, one place in a source file where a name is found.
package com.adobe.flexbuilder.codemodel.search;

public interface IOccurrence
{
	/** Absolute file system path of the file. */
	String getPath();

	int getStart();

	/** Offset just after the name. */
	int getEnd();
}
