package com.adobe.thermo.core.workspace;

import org.eclipse.core.resources.IFile;

import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.ISelectionManager;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;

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

	// SHIM (owned by helper "ws"): members utils uses.
	public IDesignStack getDesignStack() { throw new UnsupportedOperationException(); }
	public IStatefulMXMLModel getCurrentModel() { throw new UnsupportedOperationException(); }
	public IBaseMXMLModel getBaseModelForProjectFile(IFile file) { throw new UnsupportedOperationException(); }
	public static ISelectionManager getSelectionManager(IMXMLModel model) { throw new UnsupportedOperationException(); }
}
