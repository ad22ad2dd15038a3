// Stand-in for the host IDE's MXML model: a tag's open or close range that stays live as the document changes.
package com.adobe.flexbuilder.mxmlmodel;

import java.util.ArrayList;
import java.util.List;

import com.adobe.flexbuilder.designmodel.Range;

/**
 * The tag's current range while the document shows the model's text. A direct edit of the document
 * moves it (a replaced range becomes the new text's); when the edited text is read back into the
 * model, it covers the items read from that text.
 */
class LiveRange extends Range
{
	private final MXMLModel model;
	private final boolean open;
	private Item item;
	private List<Item> items;
	private int first, last;

	LiveRange(MXMLModel model, Item item, boolean open)
	{
		super(0, -1);
		this.model = model; this.item = item; this.open = open;
		sync();
		model.liveRanges.put(this, Boolean.TRUE);
	}

	void sync()
	{
		if (item != null && model.showsText() && model.contains(item))
		{
			int[] r = model.range(item);
			first = open ? r[0] : r[2];
			last = (open ? r[1] : r[3]) - 1;
		}
		else if (items != null && !items.isEmpty() && model.contains(items.get(0)))
		{
			first = model.range(items.get(0))[0];
			last = model.range(items.get(items.size() - 1))[3] - 1;
		}
	}

	/** A direct edit replaced length characters at offset with textLength ones. */
	void edited(int offset, int length, int textLength)
	{
		item = null;
		int delta = textLength - length;
		if (offset + length <= first)
		{
			first += delta;
			last += delta;
		}
		else if (offset <= first && offset + length >= last + 1)
		{
			first = offset;
			last = offset + textLength - 1;
		}
		else if (offset <= last)
			last += delta;
	}

	/** The text was read into the model: spans are the items' places in that text. */
	void reread(Item root, java.util.Map<Item, int[]> spans)
	{
		if (item != null)
			return;
		items = new ArrayList<Item>();
		collect(root, spans);
	}

	private void collect(Item i, java.util.Map<Item, int[]> spans)
	{
		int[] s = spans.get(i);
		if (s != null && s[0] >= first && s[1] <= last + 1 && !(i instanceof MixedContentString))
			items.add(i);
		else
			for (Item k : i.kids)
				collect(k, spans);
	}

	public int getFirst() { sync(); return first; }
	public int getLast() { sync(); return last; }
	public int getLength() { sync(); return last - first + 1; }
	public boolean isEmpty() { sync(); return last < first; }
	public int compareTo(Range o) { return Integer.compare(getFirst(), o.getFirst()); }
}
