// Stand-in for the host IDE's design commander: what the art board asks of a surface (bounds, hit
// tests, selection, poked values, tools, preview). No movie runs: values come from the document model
// and the geometry commander, and layout is done at once, so there is never an update to wait for.
package com.adobe.flexide.designitems.surface;

import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexide.designitems.utils.FloatPoint;
import com.adobe.flexide.designitems.utils.FloatRectangle;
import com.adobe.flexide.designitems.utils.ItemUtils;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class DesignCommander extends Commander
{
	/** True for a surface that is not shown (measurement only). */
	public boolean myIsOffscreen;

	private final Map<IMXMLItem, Map<String, String>> myPokes = new IdentityHashMap<IMXMLItem, Map<String, String>>();
	/** The values a component shows for display properties and constraints its document does not set (NaN: no constraint). */
	private static final Map<String, String> DISPLAY_DEFAULTS = Map.of("visible", "true", "alpha", "1", "rotation", "0", "scaleX", "1", "scaleY", "1");
	private static final java.util.Set<String> CONSTRAINTS = java.util.Set.of("left", "right", "top", "bottom", "horizontalCenter", "verticalCenter");
	private String myActiveTool;
	private String myScrollPosition = "0,0";
	private int myFrameRate = 10;
	private boolean myShowConstraints, myShowLayoutBounds, myShowSelection = true, mySelectionCleared, myPreview, myManageBounds = true;
	private IMXMLItem myComponentContext, myPlayingEffect;
	private final Map<String, String> myClearedDesignData = new HashMap<String, String>();

	DesignCommander(DesignSurface surface)
	{
		super(surface);
	}

	private GeometryCommander geometry()
	{
		return mySurface.getGeometryCommander();
	}

	// ---- bounds

	public FloatRectangle getContentBounds(Collection<? extends IMXMLItem> items)
	{
		return geometry().getContentBounds(items);
	}

	/** The item's content area in the root's coordinates (no container here pads its content): its own box. */
	public FloatRectangle getItemContentBounds(IComponentInstance item)
	{
		return geometry().getVisualBoundsRelativeToRoot(item);
	}

	public FloatRectangle getRootRelativeItemBounds(IInstance item)
	{
		return geometry().getVisualBoundsRelativeToRoot(item);
	}

	public FloatRectangle getItemParentBounds(IMXMLItem item)
	{
		return geometry().getItemParentBounds(item);
	}

	/** The item's own width and height (before its transform). */
	public FloatPoint getItemLocalSize(IComponentInstance item)
	{
		DoublePoint wh = geometry().getItemWidthHeight(item);
		return new FloatPoint((float)wh.x, (float)wh.y);
	}

	public FloatPoint getRootWidthHeight()
	{
		return mySurface.getRootItemSize();
	}

	/** The root's width and height as written (explicit numbers or percents); null for unset ones. */
	public ItemUtils.Size getRootWidthHeightAsStrings()
	{
		IComponentInstance root = mySurface.getRootItem();
		return new ItemUtils.Size(root.getPropertyStringValue("width"), root.getPropertyStringValue("height"));
	}

	public FloatRectangle getViewPortBounds(String surfaceId)
	{
		return mySurface.getViewPortBounds();
	}

	/** Shows the root at the other surface's size and zoom. */
	public void matchSurfaceSize(DesignSurface other)
	{
		FloatPoint s = other.getRootItemSize();
		mySurface.updateManualBounds(new FloatPoint(0, 0), new FloatPoint(s.x, s.y));
		mySurface.setZoom(other.getZoom(), false);
	}

	// ---- hit tests and selection

	private Point2D toDocument(int x, int y)
	{
		return new Point2D.Double(x / mySurface.getZoom(), y / mySurface.getZoom());
	}

	/** The topmost child of the context (edit-in-place item or root) under the board point; null for none. */
	public IComponentInstance findItemToBeSelected(int x, int y)
	{
		Point2D p = toDocument(x, y);
		IMXMLItem context = myComponentContext != null ? myComponentContext : mySurface.getRootItem();
		List<IComponentInstance> children = GeometryCommander.visualChildren(context);
		for (int i = children.size() - 1; i >= 0; i--)
		{
			FloatRectangle b = geometry().getVisualBoundsRelativeToRoot(children.get(i));
			if (b != null && b.contains(p))
				return children.get(i);
		}
		return null;
	}

	public boolean isContentHitBy(int x, int y)
	{
		return findItemToBeSelected(x, y) != null;
	}

	/** Selects the item under the point (a group already selected opens to its child there). */
	public void handleDoubleClick(String surfaceId, int x, int y, boolean shift, boolean ctrl, boolean alt)
	{
		IComponentInstance hit = findItemToBeSelected(x, y);
		List<IMXMLItem> selection = getSelectedItems();
		if (selection.size() == 1 && selection.get(0) instanceof IComponentInstance && selection.get(0) == hit)
		{
			Point2D p = toDocument(x, y);
			List<IComponentInstance> children = GeometryCommander.visualChildren(hit);
			for (int i = children.size() - 1; i >= 0; i--)
				if (geometry().getVisualBoundsRelativeToRoot(children.get(i)).contains(p))
				{
					hit = children.get(i);
					break;
				}
		}
		List<IInstance> items = new ArrayList<IInstance>();
		if (hit != null)
			items.add(hit);
		DesignSelection.setSelection(mySurface.getMXMLModel(), items);
		mySelectionCleared = false;
	}

	public void mouseExit(int x, int y, int keyModifiers)
	{
	}

	/** A constraint side ("top", "left", "right", "bottom") when the point is on that handle of the single selected item, else "". */
	public String getContextMenuType(int x, int y)
	{
		List<IMXMLItem> selection = getSelectedItems();
		if (!myShowConstraints || selection.size() != 1)
			return "";
		FloatRectangle b = geometry().getVisualBoundsRelativeToRoot(selection.get(0));
		if (b == null)
			return "";
		Point2D p = toDocument(x, y);
		double tolerance = 6 / mySurface.getZoom();
		Point2D.Float c = b.getCenter();
		if (p.distance(c.x, b.y) <= tolerance)
			return "top";
		if (p.distance(b.x, c.y) <= tolerance)
			return "left";
		if (p.distance(b.getRight(), c.y) <= tolerance)
			return "right";
		if (p.distance(c.x, b.getBottom()) <= tolerance)
			return "bottom";
		return "";
	}

	/** The items shown selected: the model's artboard selection, unless the board's selection was cleared. */
	public List<IMXMLItem> getSelectedItems()
	{
		List<IMXMLItem> r = new ArrayList<IMXMLItem>();
		if (!mySelectionCleared)
			r.addAll(DesignSelection.getSelectionManager(mySurface.getMXMLModel()).getSelectionForArtboard());
		return r;
	}

	public void clearSelection()
	{
		mySelectionCleared = true;
	}

	void selectionSynced()
	{
		mySelectionCleared = false;
	}

	public void showSelection(boolean show) { myShowSelection = show; }
	public void showConstraints(boolean show) { myShowConstraints = show; }
	public void showLayoutBounds(boolean show) { myShowLayoutBounds = show; }
	public void setManageBounds(boolean manage, boolean refresh) { myManageBounds = manage; }

	/** Moves the selection on the board only (the nudge manager writes the model later). */
	public void moveOnlyInArtboard(int dx, int dy)
	{
		for (IMXMLItem item : getSelectedItems())
			if (item instanceof IComponentInstance)
			{
				DoublePoint xy = geometry().getItemXY((IComponentInstance)item);
				pokeItemProperty(item, "x", Double.toString(xy.x + dx), "Number");
				pokeItemProperty(item, "y", Double.toString(xy.y + dy), "Number");
			}
	}

	// ---- tools and view

	public void setActiveTool(String tool) { myActiveTool = tool; }
	public String getDocPasteBoardScrollPosition() { return myScrollPosition; }
	public void setDocPasteBoardScrollPosition(String position) { if (position != null) myScrollPosition = position; }
	public void setFrameRate(int rate) { myFrameRate = rate; }

	/** Layout is done at once: there is never an update to wait for. */
	public boolean waitForUpdateComplete(int maxWait) { return false; }
	public boolean areAllTasksCompleted() { return true; }

	// ---- preview and effects

	public void beginPreviewMode() { myPreview = true; }

	public void endPreviewMode()
	{
		myPreview = false;
		myPokes.clear();
	}

	public void beginComponentContext(IMXMLItem item) { myComponentContext = item; }
	public void endComponentContext() { myComponentContext = null; }

	/** No movie runs, so the effect ends at once: the art board's effectPreviewEnd callback is called next. */
	public void playEffect(IMXMLItem effect, List<IMXMLItem> targets, boolean reversed)
	{
		myPlayingEffect = effect;
		Runnable end = () -> { if (myPlayingEffect == effect) { myPlayingEffect = null; mySurface.callback("effectPreviewEnd"); } };
		if (org.eclipse.swt.widgets.Display.getCurrent() != null)
			org.eclipse.swt.widgets.Display.getCurrent().asyncExec(end);
		else
			end.run();
	}

	public void stopEffect(IMXMLItem effect)
	{
		if (effect == myPlayingEffect)
			myPlayingEffect = null;
	}

	/** Drops the item's design-time data ("designData" names from the type filter) from the board. */
	public void clearDesignData(IMXMLItem item, String designData)
	{
		myClearedDesignData.put(mySurface.getItemMap().add(item), designData);
		Map<String, String> pokes = myPokes.get(item);
		if (pokes != null)
			for (String name : designData.split(","))
				pokes.remove(name.trim());
	}

	// ---- bitmaps

	/**
	 * Draws the item (its visual children too, the hidden items left out) into a PNG at path (its folder made); the
	 * answer is "width,height,offsetX,offsetY". Validation and filters need no work here: layout is
	 * always current, and filters are not drawn.
	 */
	public String createItemBitmapFile(IMXMLItem item, List<? extends IMXMLItem> itemsToHide, boolean getTransformed, boolean validateParent,
		boolean includeFilters, boolean ignoreZoom, String path) throws java.io.IOException
	{
		return new ItemRenderer(geometry(), itemsToHide).write((IComponentInstance)item, getTransformed, ignoreZoom ? 1 : mySurface.getZoom(), path);
	}

	// ---- rich text

	public void enterRichTextEditMode(IComponentInstance item)
	{
		mySurface.beginRichTextEdit(item);
	}

	// ---- poked values (shown on the board, not written to the model)

	public void pokeItemProperty(IMXMLItem item, String name, String value, String type)
	{
		Map<String, String> m = myPokes.get(item);
		if (m == null)
			myPokes.put(item, m = new HashMap<String, String>());
		m.put(name, value);
	}

	public void pokeItemStyle(IMXMLItem item, String name, String value, String type)
	{
		pokeItemProperty(item, name, value, type);
	}

	public void pokeResetItemProperty(IMXMLItem item, String name)
	{
		Map<String, String> m = myPokes.get(item);
		if (m != null)
			m.remove(name);
	}

	/** Drops all pokes of the item (it is shown from the model again). */
	void resetPokes(IMXMLItem item)
	{
		if (item != null)
			myPokes.remove(item);
	}

	public void pokeResetItemStyle(IMXMLItem item, String name)
	{
		pokeResetItemProperty(item, name);
	}

	/** Drops a poke of the property, so the board shows its model value again. */
	public void resetItemAttribute(IMXMLProperty property)
	{
		IMXMLItem owner = property.getParent();
		pokeResetItemProperty(owner, property.getName().getName());
	}

	/** The value the board shows when the model sets none: a poke, measured geometry for x/y/width/height, the text, a display default (visible, alpha, ...), else empty (the player answers a value for any property of a component). */
	public String getItemAttributeDefault(IMXMLItem item, String name)
	{
		Map<String, String> m = myPokes.get(item);
		if (m != null && m.containsKey(name))
			return m.get(name);
		if (item instanceof IComponentInstance)
		{
			if (name.equals("x") || name.equals("y"))
			{
				DoublePoint xy = geometry().getItemXY((IComponentInstance)item);
				return com.adobe.flexbuilder.mxmlmodel.ModelUtils.doubleToString(name.equals("x") ? xy.x : xy.y);
			}
			if (name.equals("width") || name.equals("height"))
			{
				DoublePoint wh = geometry().getItemWidthHeight(item);
				return com.adobe.flexbuilder.mxmlmodel.ModelUtils.doubleToString(name.equals("width") ? wh.x : wh.y);
			}
			if (name.equals("text") && (((IComponentInstance)item).isInstanceOf("spark.components.supportClasses.TextBase") || !com.adobe.flexbuilder.mxmlmodel.ModelUtils.getTagContentAsString(item).isEmpty()))
			{
				// the text the player shows: the runs of the item's content, one line a paragraph ("" for a text without any)
				String content = com.adobe.flexbuilder.mxmlmodel.ModelUtils.getTagContentAsString(item).replaceAll(">\\s+<", "><");
				content = content.replaceAll("</(\\w+:)?p>", "\n").replaceAll("<[^>]*>", "");
				return content.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&").trim();
			}
			return CONSTRAINTS.contains(name) ? "NaN" : DISPLAY_DEFAULTS.getOrDefault(name, "");
		}
		return null;
	}

	/** The value the board shows: a poke, the model's value, or the default. */
	public String getItemAttribute(IMXMLItem item, String name)
	{
		Map<String, String> m = myPokes.get(item);
		if (m != null && m.containsKey(name))
			return m.get(name);
		String v = item instanceof IComponentInstance ? ((IComponentInstance)item).getPropertyStringValue(name) : null;
		if (v == null && name.equals("text") && item instanceof IComponentInstance)
			v = com.adobe.flexide.data.DummyDataProvider.partText((IComponentInstance)item);
		return v != null ? v : getItemAttributeDefault(item, name);
	}

	public String getItemProperty(IMXMLItem item, String name)
	{
		return getItemAttribute(item, name);
	}

	public String getItemStyle(IMXMLItem item, String name)
	{
		return getItemAttribute(item, name);
	}

	/** The value common to all items; null when they differ or there are none. */
	public String getItemPropertyMulti(Collection<? extends IMXMLItem> items, String name)
	{
		String common = null;
		boolean first = true;
		for (IMXMLItem i : items)
		{
			String v = getItemAttribute(i, name);
			if (!first && (v == null ? common != null : !v.equals(common)))
				return null;
			common = v;
			first = false;
		}
		return common;
	}

	public String getItemStyleMulti(Collection<? extends IMXMLItem> items, String name)
	{
		return getItemPropertyMulti(items, name);
	}
}
