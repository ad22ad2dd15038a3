/*
 * Singleton remote object whose one command adds an import directive for a component item to the
 * MXML document that is currently open in the workspace.
 */
package com.adobe.thermo.document;

import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexide.mxml.core.document.MXMLDocument;
import com.adobe.thermo.core.Command;
import com.adobe.thermo.core.RemoteFunction;
import com.adobe.thermo.core.remoteobject.IRemoteObjectImplementation;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.models.UIModel;

public class MXMLDocumentCommands implements IRemoteObjectImplementation
{
	static public MXMLDocumentCommands getInstance() { return _instance; 	}

	private static MXMLDocumentCommands _instance = new MXMLDocumentCommands();

	private MXMLDocumentCommands()
	{
		
	}

	/**
	 * Add the information about the item to the current MXML File's import directives, if necessary.
	 */
	@Command
	@RemoteFunction("element,itemId")
	public void insertImport(String element, String itemId)
	{
	  // The item is looked up by its UI model node id; an unknown id or no current document makes
	  // the call a silent no-op.
	  IMXMLItem item = UIModel.getInstance().getBaseMXMLItemFromNodeId(itemId);
		MXMLDocument curDoc = WorkspaceManager.getInstance().getCurrentDocument();
		if (curDoc != null && item != null)
		{
			curDoc.insertImport(element, item);
		}
	}
}
