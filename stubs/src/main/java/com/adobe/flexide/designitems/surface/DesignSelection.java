// Stand-in for the host IDE's design selection: one selection manager per document model, shared by
// the surfaces and whoever asks for a model's selection.
package com.adobe.flexide.designitems.surface;

import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.ISelectionManager;
import com.adobe.flexbuilder.mxmlmodel.SelectionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class DesignSelection
{
	private static final Map<IMXMLModel, ISelectionManager> ourManagers = new WeakHashMap<IMXMLModel, ISelectionManager>();

	/** Null with no model (no document open): there is nothing to select. */
	public static synchronized ISelectionManager getSelectionManager(IMXMLModel model)
	{
		if (model == null)
			return null;
		ISelectionManager m = ourManagers.get(model);
		if (m == null)
			ourManagers.put(model, m = new SelectionManager(model));
		return m;
	}

	/** Selects the instances among the items in the model. */
	public static void setSelection(IMXMLModel model, List<? extends IMXMLItem> items)
	{
		List<IInstance> instances = new ArrayList<IInstance>();
		for (IMXMLItem i : items)
			if (i instanceof IInstance)
				instances.add((IInstance)i);
		getSelectionManager(model).set(instances);
	}
}
