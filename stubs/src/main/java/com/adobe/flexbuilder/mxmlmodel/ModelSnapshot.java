// Stand-in for the host IDE's MXML model: items and selections kept as paths from the root, to be found again after edits.
package com.adobe.flexbuilder.mxmlmodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import com.adobe.flexbuilder.designmodel.DesignModelSelection;

public class ModelSnapshot
{
	public static class FreezeDriedItem
	{
		private final List<String> path;
		public FreezeDriedItem(IMXMLItem item) { path = MXMLItemPath.getHeuristicPathForItem(item, item.getModel().getRoot()); }
		public FreezeDriedItem(String s) { path = s.isEmpty() ? new ArrayList<String>() : Arrays.asList(s.split("/")); }
		public String asString() { return String.join("/", path); }
		/** The item in the model (its base model when the path came from one), or null. */
		public IMXMLItem recreate(IMXMLModel model) { return MXMLItemPath.getItemForHeuristicPath(path, model.getRoot()); }
	}

	public static class FreezeDriedSelection
	{
		private final List<FreezeDriedItem> items = new ArrayList<FreezeDriedItem>();
		public FreezeDriedSelection(Collection<? extends IMXMLItem> selection) { for (IMXMLItem i : selection) items.add(new FreezeDriedItem(i)); }

		public DesignModelSelection recreate(IMXMLModel model)
		{
			DesignModelSelection r = new DesignModelSelection();
			for (FreezeDriedItem i : items)
				if (i.recreate(model) != null)
					r.add(i.recreate(model));
			return r;
		}
	}
}
