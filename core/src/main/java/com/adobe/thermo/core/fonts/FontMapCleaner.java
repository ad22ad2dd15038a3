/*
 * Listens to the design models passed to startListener and, whenever their items change, finds the
 * component each added or changed item belongs to and has FontOperations record its fonts in the
 * project's font map. One shared instance serves every model, so stopListener must be called with
 * the same model to detach it.
 */
package com.adobe.thermo.core.fonts;

import com.adobe.flexbuilder.designmodel.DesignModelEvent;
import com.adobe.flexbuilder.designmodel.IDesignModelListener;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;

/** Collects the fonts of the shown document into the project's font map as its text items are added or changed. */
public class FontMapCleaner implements IDesignModelListener
{
	private static final FontMapCleaner ourInstance = new FontMapCleaner();

	public static FontMapCleaner getInstance()
	{
		return ourInstance;
	}

	public void startListener(IMXMLModel model)
	{
		model.addModelListener(this);
	}

	public void stopListener(IMXMLModel model)
	{
		model.removeModelListener(this);
	}

	/**
	 * Nothing is needed before a change; fonts are collected from the model after it has changed.
	 */
	public void modelAboutToBeChanged(DesignModelEvent event) {}

	public void modelChanged(DesignModelEvent event)
	{
		// Deletions are skipped, so fonts no longer used stay in the map until
		// FontOperations.cleanStaleFonts runs.
		for (DesignModelEvent.ItemEvent e : event.getItems())
			if (e.getType() != DesignModelEvent.Type.DELETE && e.getItem() instanceof IMXMLItem)
			{
				IMXMLItem i = (IMXMLItem)e.getItem();
				// Walks up from a changed attribute or text item to the nearest enclosing
				// component instance, whose subtree collectFonts then scans.
				while (i != null && !(i instanceof IComponentInstance))
					i = i.getParent();
				// The contains check skips components that are no longer part of the model.
				if (i != null && ((IMXMLModel)event.getModel()).contains(i))
					FontOperations.embedFontsForComponent((IComponentInstance)i);
			}
	}

	/** Puts the fonts of the item into its project's font map. */
	public static void embedFontsForItem(IMXMLModel model, IMXMLItem item)
	{
		if (item instanceof IComponentInstance)
			FontOperations.embedFontsForComponent((IComponentInstance)item);
	}
}
