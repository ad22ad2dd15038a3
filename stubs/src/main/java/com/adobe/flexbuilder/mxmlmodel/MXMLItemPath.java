// Stand-in for the host IDE's MXML model: finding an item again below a subtree after edits, by ids where it has them, else by tag name and place.
package com.adobe.flexbuilder.mxmlmodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MXMLItemPath
{
	/** The steps from subtree down to item: "#id", or "name:index" (index among the siblings of that name). */
	public static List<String> getHeuristicPathForItem(IMXMLItem item, IMXMLItem subtree)
	{
		List<String> r = new ArrayList<String>();
		for (IMXMLItem i = item; i != null && i != subtree; i = i.getParent())
		{
			if (i.getID() != null)
			{
				r.add("#" + i.getID());
				continue;
			}
			int n = 0;
			for (IMXMLItem s : i.getParent().getNonAttributeChildren())
				if (s == i)
					break;
				else if (s.getName().equals(i.getName()))
					n++;
			r.add(i.getName().getName() + ":" + n);
		}
		Collections.reverse(r);
		return r;
	}

	/** The item the path leads to below subtree, or null. */
	public static IMXMLItem getItemForHeuristicPath(List<?> path, IMXMLItem subtree)
	{
		IMXMLItem i = subtree;
		for (Object o : path)
		{
			String step = o.toString();
			if (step.startsWith("#"))
				i = ((Item)i).findDescendantByID(step.substring(1));
			else
			{
				String name = step.substring(0, step.lastIndexOf(':'));
				int n = Integer.parseInt(step.substring(step.lastIndexOf(':') + 1));
				IMXMLItem found = null;
				for (IMXMLItem s : i.getNonAttributeChildren())
					if (s.getName().getName().equals(name) && n-- == 0)
					{
						found = s;
						break;
					}
				i = found;
			}
			if (i == null)
				return null;
		}
		return i;
	}
}
