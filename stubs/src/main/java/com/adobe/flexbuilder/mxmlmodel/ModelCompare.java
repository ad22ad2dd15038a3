// Stand-in for the host IDE's MXML model: whether two items are written alike (tag, attributes, text and children).
package com.adobe.flexbuilder.mxmlmodel;

import java.util.List;

import com.adobe.flexbuilder.designmodel.IDesignItem;

public class ModelCompare
{
	public static boolean isEquivalent(IDesignItem a, IDesignItem b)
	{
		if (!(a instanceof MXMLItem) || !(b instanceof MXMLItem))
			return a == b;
		MXMLItem x = ((MXMLItem)a).b, y = ((MXMLItem)b).b;
		if (x instanceof MixedContentString || y instanceof MixedContentString)
			return x instanceof MixedContentString && y instanceof MixedContentString && ((MixedContentString)x).text.equals(((MixedContentString)y).text);
		if (!x.getName().equals(y.getName()) || !x.attrs.equals(y.attrs))
			return false;
		List<IMXMLItem> k = x.getNonAttributeChildren(), l = y.getNonAttributeChildren();
		if (k.size() != l.size())
			return false;
		for (int i = 0; i < k.size(); i++)
			if (!isEquivalent(k.get(i), l.get(i)))
				return false;
		return true;
	}
}
