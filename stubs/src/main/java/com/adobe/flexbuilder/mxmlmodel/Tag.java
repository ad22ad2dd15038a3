// Stand-in for the host IDE's MXML model: an item written as a tag (component, property tag, rich text or private tag).
package com.adobe.flexbuilder.mxmlmodel;

import com.adobe.flexbuilder.codemodel.common.XMLName;

public abstract class Tag extends Item
{
	Tag(MXMLModel model, String qname) { super(model, qname); }
	Tag(StatefulMXMLModel view, Item base) { super(view, base); }

	/** Renames the tag (the prefix of name's namespace is declared when missing). */
	public void doChangeName(XMLName name) { model.rename(b, model.prefixed(name)); }

	/** Replaces the tag's text by data (none when null). */
	public void doSetCharacterData(String data)
	{
		for (Item k : new java.util.ArrayList<Item>(kids))
			if (k instanceof MixedContentString)
				try
				{
					model.removeItem(k);
				}
				catch (com.adobe.flexbuilder.designmodel.ModelEditException e)
				{
					throw new IllegalStateException(e); // only the root has no parent
				}
		if (data != null)
			model.insert(b, 0, new MixedContentString(model, data, false));
	}

	/** An empty tag is written as one tag ({@code <a/>}), so nothing is left to do. */
	public void ensureDoesNotHaveOpenAndClose() {}
}
