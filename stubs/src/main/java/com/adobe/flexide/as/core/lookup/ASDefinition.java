// Stand-in for the host IDE's definition handle: the name looked up and the file that declares it.
package com.adobe.flexide.as.core.lookup;

import org.eclipse.core.resources.IFile;

public class ASDefinition
{
	private final String name;
	private final IFile file;

	public ASDefinition(String name, IFile file)
	{
		this.name = name;
		this.file = file;
	}

	public String getName()
	{
		return name;
	}

	public IFile getFile()
	{
		return file;
	}
}
