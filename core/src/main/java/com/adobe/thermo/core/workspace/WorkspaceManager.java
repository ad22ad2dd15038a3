package com.adobe.thermo.core.workspace;

import org.eclipse.core.resources.IFile;

/** SHIM: compile-only stand-in for the absent class (nobody writes it this session). */
public class WorkspaceManager
{
	public static WorkspaceManager getInstance()
	{
		throw new UnsupportedOperationException();
	}

	public IFile getCurrentFile()
	{
		throw new UnsupportedOperationException();
	}

	public void saveForBuild()
	{
		throw new UnsupportedOperationException();
	}

	public void close()
	{
		throw new UnsupportedOperationException();
	}

	public void open(IFile file) throws Exception
	{
		throw new UnsupportedOperationException();
	}

	public boolean getSuppressDialogs()
	{
		throw new UnsupportedOperationException();
	}
}
