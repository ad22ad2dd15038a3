package com.adobe.thermo.layers;

import com.adobe.flexbuilder.designmodel.DesignModelSelection;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.IPostPasteProcessor;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.utils.NameUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class LayerPostPasteProcessor implements IPostPasteProcessor
{

	// Properties for componentInstance
	private String _nameProperty = "name";
	private String _idProperty = "id";
	private String _copy = "copy";
	/**
	 * Replaced on every generateUniqueLayerName call, so it only holds the names from the last
	 * call.
	 */
	private HashSet<String> currentLayerNames = new HashSet<String>();

	public void pasteComplete(DesignModelSelection selection, String[] pasteStrings)
	{
		List<IDesignItem> pasteList = selection.toList();
		for (Iterator<IDesignItem> it = pasteList.iterator(); it.hasNext();)
		{
			// Every pasted item must be an IComponentInstance; any other item throws
			// ClassCastException.
			IComponentInstance comp = (IComponentInstance) it.next();
			// Set the name of the newly copied component
			setCopiedComponentProperty(comp, _nameProperty, " " + _copy + " ");

			// Give the copied component a unique id, as there can be
			// only one of each id in MXML
			setCopiedComponentProperty(comp, _idProperty, "");
		}
	}

	private void setCopiedComponentProperty(IComponentInstance comp, String property,
			String appendToNewName)
	{
		// Components without the property are left untouched.
		IMXMLProperty propValue = comp.getProperty(property);
		if (propValue != null)
		{
			String copyName = propValue.getStringValue();
			try
			{
				// Cuts at the first "copy" anywhere in the value, even inside a word. For example
				// "Box copy 2" becomes "Box", and then "Box copy " after the suffix is added.
				if (copyName.contains(_copy))
				{
					copyName = copyName.substring(0, copyName.indexOf(_copy));
					copyName = copyName.trim();
				}
				// For ids the suffix is empty, so "btn1" is only made unique against the existing
				// values.
				comp.setProperty(property, generateUniqueLayerName(property, copyName
						+ appendToNewName));
			}
			catch (ModelEditException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * @param propName
	 *            the property whose values must not collide.
	 * @param copiedName
	 *            eg. 'layername copy '.
	 * @return a name based on copiedName that no top-level component of the
	 *         current model already uses for propName.
	 */
	private String generateUniqueLayerName(String propName, String copiedName)
	{
		currentLayerNames = new HashSet<String>();
		IMXMLModel model = UIModel.getInstance().getCurrentMXMLModel();
		// Only direct non-property children of the root are compared; nested components can still
		// share the name.
		List<? extends IMXMLItem> nonPropertyChildren = model.getRoot().getNonPropertyChildren();
		for (IMXMLItem item : nonPropertyChildren)
		{
			if (item instanceof IComponentInstance)
			{
				IComponentInstance node = (IComponentInstance) item;
				if (node.hasProperty(propName))
				{
					IMXMLProperty nodeProperty = node.getProperty(propName);
					if (nodeProperty != null)
					{
						currentLayerNames.add(nodeProperty.getStringValue());
					}
				}
			}
		}
		return NameUtils.generateName(copiedName, currentLayerNames);
	}
}
