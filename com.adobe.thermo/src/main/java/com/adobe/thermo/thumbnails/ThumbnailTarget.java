package com.adobe.thermo.thumbnails;

import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.thermo.models.UIModel;

/**
 * group of things we need to find a thumbnail for our model.
 * This includes a node, and the state
 */
class ThumbnailTarget implements IThumbnailTarget
{
	/**
	 * docId must not be null, because equals dereferences it.
	 */
	public ThumbnailTarget (
			IMXMLItem node,
			String viewState, 
			String docId)
	{
		this.node = node;
		this.state = viewState;
		this.docId = docId;

		assert (this.docId != null);
	}
	
	/**
	 * Gets the node this thumbnail request is associated with that is
	 * currently owned by the specified offscreen model. 
	 * 
	 * @param offscreenModel - the offscreen model currently used to render
	 * design view and generate thumbnails
	 */
	public IMXMLItem getNode (IStatefulMXMLModel offscreenModel)
	{
		IMXMLItem ret = null;
		
		// There are three cases. A null node means the root of the model from getModel. A node
		// with no state is returned as it stands. A node with a state is mapped to its stateful
		// item in the offscreen model.
		if (node == null)
		{
			// the root is obtained from the model
			ret = getModel(offscreenModel).getRoot();
		}
		else if (state == null)
		{
			ret = node;
		}
		else
		{
			// map the watched model's item to the offscreen model's stateful item
			assert(node instanceof IBaseMXMLItem);
			ret = offscreenModel.getStatefulItem(node);
		}
		return ret;		
	}	
	
	/**
	 * Returns the sharing id of the given node, or null if this target
	 * is for the root.
	 * 
	 * @param inNode
	 */
	public String getNodeSharingId (IMXMLItem inNode) 
	{
		String ret = null;
		
		if (node != null) // this is not the root
		{
			if (state == null)
			{
				IMXMLModel model = inNode.getModel();
				ret = UIModel.getInstance().mxmlItemToSharingId(inNode, model);				
			}				
			else
			{
				// Here inNode belongs to the stateful offscreen model, so its base item and base
				// model supply the sharing ID.
				IMXMLModel model = inNode.getModel();
				IMXMLModel baseModel = ((IStatefulMXMLModel)model).getBaseModel();
				IMXMLItem baseItem = ((IStatefulMXMLModel)model).getBaseItem(inNode);
				ret = UIModel.getInstance().mxmlItemToSharingId(baseItem, baseModel);
			}	
		}

		return ret;
	}

	// which context this item belongs to within the offscreen model
	public int getOffscreenContextIndex()
	{
		// Always 0.
		return 0;
	}
	
	/** 
	 * For state thumbnails, the state of the component that needs to be rendered.
	 * For root thumbnails, is normally null 
	 */
	public String getState()
	{
		return state;
	}
	
	public String getDocumentId()
	{
		return docId;
	}
	
	/**
	 * Returns the model that owns the node that we care about building a thumbnail for
	 */
	public IMXMLModel getModel(IStatefulMXMLModel offscreenModel)
	{
		// node is dereferenced only when non-null, since usesOffscreenSurface returns true for the
		// root.
		return usesOffscreenSurface() ? offscreenModel : node.getModel();
	}
	
	/** 
	 * the root and state items must be rendered in the offscreen model
	 * to avoid messing up the actual node  
	 */
	private boolean usesOffscreenSurface ()
	{
		if (node == null || state != null)
			return true;
		
		return false;
	}
	
	/**
	 * Checks if this target describes a state thumnail.  
	 */
	public boolean isStateThumbnail()
	{
		// True only for the root target, whatever its state.
		if (node == null)
			return true;
		else
			return false;
	}	
	
	/**
	 * @return true if this node needs to be updated
	 * whenever the ui state changes.
	 */
	public boolean isDirtiedWhenUIStateChanges()
	{
		if (state == null) 
			return true;
		else
			return false;
	}
	
	/**
	 * Returns true if the target is rendered in the current view state.
	 */
	public boolean isCurrentStateThumbnail()
	{
		if (state == null)
			return true;
		else
			return false;
	}	

	/**
	 * The priority queue's contains and remove compare targets through this method. A null node or
	 * state matches only another null.
	 */
	public boolean equals (Object o)
	{
		if (!(o instanceof ThumbnailTarget))
			return false;

		ThumbnailTarget that = (ThumbnailTarget) o;
		if (	(node == null ? that.node == null : node.equals(that.node)) &&
				(state == null ? that.state == null : state.equals(that.state)) && 
				docId.equals(that.docId))
			return true;
		else
			return false;
	}
	
	public String toString()
	{
		String nodeString = (node == null) ? "[root]" : node.toShortString();
		String stateString = (state == null) ? "[current state]" : state;
				
		return "( " + nodeString + ", " + stateString + " )";
	}	
	

	public String toString2()
	{
		String nodeString = (node == null) ? "[root]" : node.toString();
		String stateString = (state == null) ? "[current state]" : state;
				
		return "( " + nodeString + ", " + stateString + " )";
	}	

	private final IMXMLItem node;
	private final String state;
	private final String docId;
}
