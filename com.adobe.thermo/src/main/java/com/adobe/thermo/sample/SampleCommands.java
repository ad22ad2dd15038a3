package com.adobe.thermo.sample;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.thermo.core.Command;
import com.adobe.thermo.core.RemoteFunction;
import com.adobe.thermo.core.remoteobject.IRemoteObjectImplementation;
import com.adobe.thermo.core.workspace.WorkspaceManager;

import java.util.List;

/**
 * A class that implements commands or remote functions in the Flash Panel
 * 
 *          A typical sample command handler. It calls the SampleManager to 
 *          carry out the command function
 */
public class SampleCommands implements IRemoteObjectImplementation
{
	/**
	 * Returns an instance of this class
	 */
	public static SampleCommands getInstance()
	{
		// The single instance is created when the class is loaded, so every caller gets the same
		// object.
		return _instance;
	}
	private static SampleCommands _instance = new SampleCommands();
	
	private SampleCommands()
	{
	}
	
	@Command
	@RemoteFunction
	/**
	 * A command to move 2 selected components closer together 
	 */
	public void moveCloser() throws ModelEditException
	{
		// Although the remote function defined above has no parameters,
		// the command is executed on the 2 current selections in the editor;
		// So, here we retrieve the current selection
		List<? extends IInstance> selection = WorkspaceManager.getSelectionManager(WorkspaceManager.getInstance().getCurrentModel()).getSelectionForArtboard();
		// Only an exact pair of selections is acted on; any other count leaves the command doing
		// nothing, without an error.
		if (selection.size() == 2)
		{
			IInstance item1 = selection.get(0);
			IInstance item2 = selection.get(1);
			
			// Instances that are not components are skipped silently. The casts below happen only
			// after both items pass this check.
			if (item1 instanceof IComponentInstance && 
				item2 instanceof IComponentInstance)
			{	
				// Delegate to the manager to actually perform the operation
				SampleManager.getInstance().moveCloser( (IComponentInstance)item1, (IComponentInstance)item2);
			}
		}
	}
}
