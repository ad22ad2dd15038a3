// Stand-in for the host IDE's MXML model: whether two items are written alike (tag, attributes, text and children).
package com.adobe.flexbuilder.mxmlmodel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.adobe.flexbuilder.designmodel.IDesignItem;

public class ModelCompare
{
	private final String ignored;
	private final boolean ids, privateData;

	/** Compares everything. */
	public ModelCompare() { this(null, true, true); }

	/** Leaves out the ignored property (may be null), and ids and private (prefixed) attributes unless asked to compare them. */
	public ModelCompare(String ignored, boolean ids, boolean privateData) { this.ignored = ignored; this.ids = ids; this.privateData = privateData; }

	private Map<String, String> attrs(Item i)
	{
		Map<String, String> r = new HashMap<String, String>(i.attrs);
		r.keySet().removeIf(k -> k.equals(ignored) || !ids && k.equals("id") || !privateData && k.indexOf(':') > 0 && !k.startsWith("xmlns"));
		return r;
	}

	public boolean isEquivalent(IDesignItem a, IDesignItem b)
	{
		if (!(a instanceof Item) || !(b instanceof Item))
			return a == b;
		Item x = ((Item)a).b, y = ((Item)b).b;
		if (x instanceof MixedContentString || y instanceof MixedContentString)
			return x instanceof MixedContentString && y instanceof MixedContentString && ((MixedContentString)x).text.equals(((MixedContentString)y).text);
		if (!x.getName().equals(y.getName()) || !attrs(x).equals(attrs(y)))
			return false;
		List<IMXMLItem> k = x.getNonAttributeChildren(), l = y.getNonAttributeChildren();
		k.removeIf(i -> i.getName().getName().equals(ignored));
		l.removeIf(i -> i.getName().getName().equals(ignored));
		if (k.size() != l.size())
			return false;
		for (int i = 0; i < k.size(); i++)
			if (!isEquivalent(k.get(i), l.get(i)))
				return false;
		return true;
	}
}
