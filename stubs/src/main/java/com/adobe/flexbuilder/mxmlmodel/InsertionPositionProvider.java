// Stand-in for the host IDE's MXML model: where new items go (the end of the insertion layer or of the root).
package com.adobe.flexbuilder.mxmlmodel;

import com.adobe.flexbuilder.designmodel.DesignModelSelection;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel.IModelPosition;

public class InsertionPositionProvider
{
	private final MXMLModel model;
	private Item layer;
	InsertionPositionProvider(MXMLModel model) { this.model = model; }

	public IModelPosition getInsertionPosition()
	{
		Item p = layer != null && model.contains(layer) ? layer : model.root;
		return new ModelPosition(p, p.kids.size());
	}

	public IModelPosition getTopmostInsertionPosition() { return new ModelPosition(model.root, model.root.kids.size()); }
	public IModelPosition getTopmostVisibleInsertionPosition() { return getTopmostInsertionPosition(); }

	/** Just above (after, in document order) the topmost of the items, in its parent. */
	public IModelPosition getInsertionPositionAbove(DesignModelSelection selection)
	{
		Item top = null;
		for (IDesignItem i : selection.sort().getItems())
			top = (Item)i;
		return top == null || top.b.parent == null ? getInsertionPosition() : top.getPosition(1);
	}

	public void setInsertionLayer(IDesignLayer layer) { this.layer = layer == null ? null : ((Item)layer).b; }
	public void clearInsertionLayer() { layer = null; }
}
