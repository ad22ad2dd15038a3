package com.adobe.thermo.artboard;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.thermo.core.Command;
import com.adobe.thermo.core.RemoteFunction;
import com.adobe.thermo.core.remoteobject.IRemoteObjectImplementation;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.undo.ThermoUndoSystem;

public class EyedropperManager implements IRemoteObjectImplementation 
{

	/* current info can be set and accessed through the static object accessor getInstance() */
	
	private static EyedropperManager _instance = null;
	
	private String eyedropperColorProperty;
	private Object eyedropperNodeIds = "[]";
	private boolean formEditsBaseValue;
	private String previousToolId;
	private boolean colorPickingInProgress;
	
	private final static String EMPTY_STRING = "";
	
	
	public EyedropperManager() 
	{
		super();
		
		previousToolId = String.valueOf(UIModel.SELECT_TOOL);
		colorPickingInProgress = false;
	}

	public static EyedropperManager getInstance()
	{
		if (_instance == null)
			_instance = new EyedropperManager();
		return _instance;
	}
	
	public String getEyedropperProperty()
	{
		return eyedropperColorProperty;
	}

	public String getEyedropperNodeIds()
	{
		// The ids are kept exactly as the remote call passed them. setEyedropperColor relies on
		// this text having the bracketed form "[a, b]".
		return eyedropperNodeIds.toString();
	}
	
	public void setColorPickInProgress(boolean colorPickInProgress)
	{
		colorPickingInProgress = colorPickInProgress;
	}
	
	@Command
	@RemoteFunction("property,nodeIds,formEditsBaseValue")
	public void setEyedropperData(String property, Object nodeIds, boolean formEditsBaseValue) 
	{
		eyedropperColorProperty = property;
		eyedropperNodeIds = nodeIds;
		this.formEditsBaseValue = formEditsBaseValue;
	}

	
	@Command
	@RemoteFunction
	public void deactivateEyedropperTool() 
	{
		// do not switch away from the eyedropper tool if we haven't finished with it yet
		if (!colorPickingInProgress && previousToolId != null)
		{
			UIModel.getInstance().setCurrentTool(previousToolId);
		}
	}
	
	public void setEyedropperColor(String color)
	{

		if (!ArtBoardRichTextEditor.getInstance().isEditing())
		{
			
			String colorProperty = getEyedropperProperty();
			String nodeIds = getEyedropperNodeIds();
			// For example, "[n1, n2]" becomes "n1, n2". It is then split at commas, and spaces are
			// stripped, giving n1 and n2.
			nodeIds = nodeIds.substring(1, nodeIds.length()-1); // trim off square brackets to get comma separated list of ids
	
			String [] colorNodeIds = nodeIds.split(",");

			// All nodes are colored inside one undo transaction, so a single undo reverts the
			// whole pick.
			ThermoUndoSystem.getInstance().beginUndoTransaction("SettingEyedropperColor");
			
			for (int i=0; i < colorNodeIds.length; i++)
			{
				String nodeId = colorNodeIds[i];
				nodeId = nodeId.replaceAll(" ","");
				IMXMLItem nodeToColor;
				// formEditsBaseValue chooses whether the color is set on the base item or on the
				// item for the current state.
				if (!formEditsBaseValue)
				{
					nodeToColor = UIModel.getInstance().getStatefulMXMLItemFromNodeId(nodeId);
				}
				else
				{
					nodeToColor = UIModel.getInstance().getBaseMXMLItemFromNodeId(nodeId);
				}
				
				// Ids that do not resolve to a component instance are skipped.
				if (nodeToColor instanceof IComponentInstance)
				{
					try
					{
						((IComponentInstance)nodeToColor).setProperty(colorProperty, color);
						// for mixed content components, also strip the property from the content
						if (ArtBoardRichTextEditor.isMixedContentComponent((IComponentInstance) nodeToColor))
							ArtBoardRichTextEditor.stripPropertyFromContent(colorProperty, (IComponentInstance) nodeToColor);
					}
					catch (ModelEditException e) 
					{
						e.printStackTrace();
					}
				}
			}
			
			ThermoUndoSystem.getInstance().endUndoTransaction();
		}
		else
		{
			// the eyedropper is being used on a text component and the inline editor is being hosted
			// update the color on the text as it is being edited, not as a model property
			ArtBoardRichTextEditor.getInstance().setActiveColor(color);
		}
		// The state is reset after every pick in both branches, which also sets the tool to return
		// to back to the select tool.
		resetEyedropperState();

	}
	
	private void resetEyedropperState()
	{
		eyedropperColorProperty = EMPTY_STRING;
		eyedropperNodeIds = "[]";

		previousToolId = String.valueOf(UIModel.SELECT_TOOL);
		colorPickingInProgress = false;
	}
	
	/**
	 * Records the tool that deactivateEyedropperTool returns to. resetEyedropperState puts it back
	 * to the select tool.
	 */
	public void setEyedropperState(String prevToolId)
	{
		previousToolId = prevToolId;
	}
}
