// Stand-in for the host IDE's MXML model: an fx:String tag, whose text is its value (e.g. a row of a data list).
package com.adobe.flexbuilder.mxmlmodel;

class StringTag extends ComponentInstance implements IStringData
{
	StringTag(MXMLModel model, String qname) { super(model, qname); }

	private MixedContentString text()
	{
		for (Item k : b.kids)
			if (k instanceof MixedContentString)
				return (MixedContentString)k;
		return null;
	}

	public String getStringData() { MixedContentString t = text(); return t == null ? "" : t.getStringData(); }

	public void setStringData(String data)
	{
		MixedContentString t = text();
		if (t == null)
			newChildString(data, null);
		else
			t.setStringData(data);
	}
}
