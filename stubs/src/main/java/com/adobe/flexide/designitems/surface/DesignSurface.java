// Stand-in for the host IDE's design surface: one document (or edit-in-place item) shown on the art
// board. No movie runs: the surface keeps the items by id, its view settings and the callbacks the
// art board registers, and its commanders compute layout from the document model.
package com.adobe.flexide.designitems.surface;

import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMixedContentHost;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.designitems.modeltree.IItemFilter;
import com.adobe.flexide.designitems.styles.DesignStylist;
import com.adobe.flexide.designitems.factory.ComponentFactoryManager;
import com.adobe.flexide.designitems.types.DesignTypeRegistry;
import com.adobe.flexide.designitems.utils.FloatPoint;
import com.adobe.flexide.designitems.utils.FloatRectangle;
import com.adobe.flexide.designitems.utils.ItemUtils;
import com.adobe.flexide.embeddedplayer.ExternalPlayer;
import com.adobe.flexide.playerview.IPlayerListener;
import com.adobe.flexide.playerview.PlayerListenerHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class DesignSurface
{
	/** Moves the selection by keyboard nudges and commits them to the model later. */
	public interface INudgeManager
	{
		void nudgeSelected(int dx, int dy, DesignSurface ds);

		void undoBeginning();

		/** Commits the pending nudges to the model now. */
		void flush();
	}

	/** Keeps the root item's bounds (auto-size or manual) for a surface. */
	public interface IRootBoundsManager
	{
		void updateManualBounds(FloatPoint originOffset, FloatPoint newSize);

		void fixupComponentBounds(boolean initBounds) throws com.adobe.flexbuilder.designmodel.ModelEditException;

		void setClipComponent(boolean clipComponent);

		void initAutoBounds(boolean autoBounds);

		/** Turns auto-size on (bounds follow the content) or off (the size is kept as width and height). */
		void toggleAutoBounds() throws com.adobe.flexbuilder.designmodel.ModelEditException;

		/** Fixes the instances of the edited component; true when the user should be warned. */
		boolean fixupInstances(IComponentInstance eipTarget) throws com.adobe.flexbuilder.designmodel.ModelEditException;

		boolean areBoundsNormalized();

		FloatRectangle getContentBoundsAcrossAllStates();

		void dispose();
	}

	private static int ourNextID = 0;
	/** Rich text properties the editor can query, with their defaults. */
	private static final String[] RICH_TEXT_DEFAULTS = { "fontFamily", "Arial", "fontSize", "12", "fontWeight", "normal", "fontStyle", "normal",
		"textDecoration", "none", "color", "0x000000", "textAlign", "start", "lineHeight", "120%", "trackingRight", "0", "paragraphSpaceBefore", "0",
		"paragraphSpaceAfter", "0", "tabStops", "" };
	private static String ourRichTextClipboard;

	private final IMXMLModel myModel;
	private final ExternalPlayer myPlayer;
	private final PlayerListenerHost myListenerHost;
	private final DesignTypeRegistry myTypeRegistry;
	private final DesignStylist myStylist;
	private final ComponentFactoryManager myFactoryManager;
	private final ISurfaceManager myManager;
	private final String myUserKind;
	private final FXGComponentManager myFXGManager;
	private final INudgeManager myNudgeManager;
	private final String myID;
	private final ItemMap myItemMap = new ItemMap();
	private final DesignCommander myCommander;
	private final GeometryCommander myGeometryCommander;
	private final ToolProperties myToolProperties = new ToolProperties();
	private final DesignContext myDesignContext = new DesignContext(this);

	private IItemFilter myItemFilter;
	private IRootBoundsManager myRootBoundsManager;
	private IComponentInstance myEditInPlaceItem;
	DesignSurface myParentSurface;
	private boolean myInstalled, myOffscreen, myActive, myPreviewMode, myAutoSize = true, myClip, myNeedsDummyDataSync, myNeedsAdornments;
	private int myChangeBatchDepth, myModelChangeDepth;
	private boolean myInUndo;
	private double myZoom = 1.0;
	private boolean myGridVisible, myGuidesVisible, myGuidesLocked, myRulersVisible, mySnapToGrid, mySnapToGuides;
	private int myGridX = 8, myGridY = 8, myGridColor, myGuideColor;
	private double myGridAlpha = 1, myGuideAlpha = 1;
	private boolean myGridDotted, myGuideDotted;
	private final TreeSet<Integer> myHGuides = new TreeSet<Integer>(), myVGuides = new TreeSet<Integer>();
	private final List<Runnable> myDeferred = new ArrayList<Runnable>();
	private final List<IPlayerListener> myPlayerListeners = new java.util.concurrent.CopyOnWriteArrayList<IPlayerListener>();
	private FloatPoint myRootSize;

	// rich text editing state
	private IComponentInstance myRichTextItem;
	private StringBuilder myRichText;
	private int mySelStart, mySelEnd;
	private boolean myRichTextTyped;
	private final Map<String, String> myRichTextProperties = new LinkedHashMap<String, String>();

	public DesignSurface(IMXMLModel model, ExternalPlayer player, PlayerListenerHost listenerHost, DesignTypeRegistry typeRegistry,
		DesignStylist stylist, ComponentFactoryManager factoryManager, Object unused, ISurfaceManager manager, String userKind,
		FXGComponentManager fxgManager, INudgeManager nudgeManager)
	{
		myModel = model;
		myPlayer = player;
		myListenerHost = listenerHost;
		myTypeRegistry = typeRegistry;
		myStylist = stylist;
		myFactoryManager = factoryManager;
		myManager = manager;
		myUserKind = userKind;
		myFXGManager = fxgManager;
		myNudgeManager = nudgeManager;
		myID = "surface" + (ourNextID++);
		myCommander = new DesignCommander(this);
		myGeometryCommander = new GeometryCommander(this);
		if (listenerHost != null)
			listenerHost.addPlayerListener(new MovieRichTextEdit());
	}

	public static void resetStatics()
	{
		ourNextID = 0;
		ourRichTextClipboard = null;
	}

	public String getID() { return myID; }
	public IMXMLModel getMXMLModel() { return myModel; }
	public DesignCommander getCommander() { return myCommander; }
	public GeometryCommander getGeometryCommander() { return myGeometryCommander; }
	public ItemMap getItemMap() { return myItemMap; }
	public IMXMLItem getItem(String id) { return myItemMap.getItem(id); }
	public String getItemID(IMXMLItem item) { return myItemMap.getID(item); }
	public ToolProperties getToolProperties() { return myToolProperties; }
	public DesignContext getDesignContext() { return myDesignContext; }
	public void setItemFilter(IItemFilter filter) { myItemFilter = filter; }
	public boolean isOffscreen() { return myOffscreen; }
	public boolean isInstalled() { return myInstalled; }

	/** The root of the surface's model. */
	public IComponentInstance getRootItem()
	{
		return myModel.getRoot();
	}

	/** The instance (in the parent document) this surface edits in place, or null. */
	public IComponentInstance getEditInPlaceItem() { return myEditInPlaceItem; }

	/** The instance edited in place may have been replaced in the parent document: the surface aligns to this one. */
	public void syncAlignmentItem(IComponentInstance instance)
	{
		myEditInPlaceItem = instance;
	}

	public void addPlayerListener(IPlayerListener listener) { myPlayerListeners.add(listener); }
	public void removePlayerListener(IPlayerListener listener) { myPlayerListeners.remove(listener); }
	public boolean usedForEditInPlace() { return myEditInPlaceItem != null; }

	// ---- install and removal

	public void install()
	{
		myOffscreen = false;
		installItems();
	}

	public void installOffscreen()
	{
		myOffscreen = true;
		installItems();
	}

	public void installForEditInPlace(DesignSurface parentSurface, IComponentInstance item)
	{
		myParentSurface = parentSurface;
		myEditInPlaceItem = item;
		myOffscreen = false;
		installItems();
	}

	public void removeForEditInPlace()
	{
		myEditInPlaceItem = null;
		myParentSurface = null;
	}

	/** The surface follows its document: changed items lose their pokes, and the items and root size are brought up to date. */
	private final com.adobe.flexbuilder.designmodel.IDesignModelListener myModelListener = new com.adobe.flexbuilder.designmodel.IDesignModelListener()
	{
		public void modelAboutToBeChanged(com.adobe.flexbuilder.designmodel.DesignModelEvent event)
		{
		}

		public void modelChanged(com.adobe.flexbuilder.designmodel.DesignModelEvent event)
		{
			for (com.adobe.flexbuilder.designmodel.DesignModelEvent.ItemEvent e : event.getItems())
				if (e.getItem() instanceof IMXMLItem)
				{
					IMXMLItem i = (IMXMLItem)e.getItem();
					myCommander.resetPokes(i instanceof IComponentInstance ? i : com.adobe.flexbuilder.mxmlmodel.ModelUtils.findContainingComponent(i));
				}
			if (myInstalled && myChangeBatchDepth == 0)
			{
				myItemMap.sync(myModel.getRoot(), myItemFilter);
				determineRootItemSize();
			}
		}
	};

	private void installItems()
	{
		myModel.removeModelListener(myModelListener);
		myModel.addModelListener(myModelListener);
		myItemMap.clear();
		myItemMap.addTree(myModel.getRoot(), myItemFilter);
		myInstalled = true;
		createItems();
		determineRootItemSize();
	}

	/** Has the factory make the board's stand-in of each item (through the type registry and its filter). */
	private void createItems()
	{
		if (myFactoryManager != null)
			for (IMXMLItem item : myItemMap.items())
				myFactoryManager.createItem(item, myOffscreen);
	}

	public void removeAndDispose()
	{
		dispose();
	}

	public void dispose()
	{
		if (myNudgeManager != null)
			myNudgeManager.flush();
		myModel.removeModelListener(myModelListener);
		closeRichTextEditor();
		if (myRootBoundsManager != null)
			myRootBoundsManager.dispose();
		myRootBoundsManager = null;
		myItemMap.clear();
		myDeferred.clear();
		myInstalled = false;
		myActive = false;
	}

	public void activate() { myActive = true; }
	public void deactivate() { myActive = false; }

	// ---- changes

	public void beginChangeBatch() { myChangeBatchDepth++; }

	/**
	 * Ends a change batch; the last one brings the item map up to date, runs deferred work and, as
	 * the player does after its layout pass, reports layoutTasksCompleted.
	 */
	public void endChangeBatch()
	{
		if (myChangeBatchDepth > 0 && --myChangeBatchDepth == 0 && myInstalled)
		{
			myItemMap.sync(myModel.getRoot(), myItemFilter);
			flushDeferredOperations();
			callback("layoutTasksCompleted");
		}
	}

	public void beginModelChange() { myModelChangeDepth++; }

	public void endModelChange(Object unused)
	{
		if (myModelChangeDepth > 0)
			myModelChangeDepth--;
	}

	public void beginUndoOperation()
	{
		myInUndo = true;
		if (myNudgeManager != null)
			myNudgeManager.undoBeginning();
	}

	public void endUndoOperation()
	{
		myInUndo = false;
		refreshRootItem(false);
	}

	public void flushDeferredOperations()
	{
		List<Runnable> ops = new ArrayList<Runnable>(myDeferred);
		myDeferred.clear();
		for (Runnable r : ops)
			r.run();
	}

	/** Shows the item from the model again: its pokes are dropped. */
	public void refreshItem(IMXMLItem item) { myCommander.resetPokes(item); refreshItem(item, true); }

	/** Brings the item's entries (and its descendants') up to date. */
	public void refreshItem(IMXMLItem item, boolean recurse)
	{
		if (item == null || !myModel.contains(item))
			return;
		myItemMap.add(item);
		if (recurse)
			myItemMap.addTree(item, myItemFilter);
		if (myFactoryManager != null)
			myFactoryManager.createItem(item, myOffscreen);
	}

	public void refreshItemForGeometry(IComponentInstance item)
	{
		refreshItem(item, false);
		if (item == getRootItem())
			determineRootItemSize();
	}

	public void refreshRootItem(boolean clearItems)
	{
		if (clearItems)
			myItemMap.clear();
		myItemMap.sync(myModel.getRoot(), myItemFilter);
		createItems();
		determineRootItemSize();
	}

	public void refreshFailedLayoutItem(String id, boolean recurse)
	{
		refreshItem(myItemMap.getItem(id), recurse);
	}

	/** Shows the model's selection again (after the board's was cleared). */
	public void syncToModelSelection()
	{
		myNeedsAdornments = false;
		myCommander.selectionSynced();
	}

	public void needsRefreshSelectionAdornments() { myNeedsAdornments = true; }

	public void needsSyncDummyData() { myNeedsDummyDataSync = true; }

	/** Shows sample data: the dummy data helper's rows in lists and data groups, the dynamic data provider's values in place of bindings. */
	public void syncDummyData()
	{
		myNeedsDummyDataSync = false;
		for (IMXMLItem item : myItemMap.items())
			if (item instanceof IComponentInstance && !((IComponentInstance)item).hasProperty("dataProvider")
				&& (item.isInstanceOf("spark.components.supportClasses.ListBase") || item.isInstanceOf("spark.components.DataGroup")))
			{
				String rows = com.adobe.flexide.data.DummyDataProvider.serializeDummyData((IComponentInstance)item);
				if (rows != null)
					myCommander.pokeItemProperty(item, "dataProvider", rows, "Array");
			}
		if (DesignVisitor.dynamicDataProvider != null)
			for (IMXMLItem item : myItemMap.items())
			{
				com.adobe.flexbuilder.util.Pair<String, String> p = DesignVisitor.dynamicDataProvider.getDynamicData(item);
				if (p != null)
					myCommander.pokeItemProperty(item, p.getLeft(), p.getRight(), "String");
			}
	}

	// ---- root size

	/** Measures the root item: its explicit size, or the content bounds of its children. */
	public void determineRootItemSize()
	{
		if (myModel.getRoot() == null)
			return;
		Commander.DoublePoint wh = myGeometryCommander.getItemWidthHeight(getRootItem());
		myRootSize = new FloatPoint((float)wh.x, (float)wh.y);
	}

	public FloatPoint getRootItemSize()
	{
		if (myRootSize == null)
			determineRootItemSize();
		return myRootSize;
	}

	public IRootBoundsManager getRootBoundsManager() { return myRootBoundsManager; }

	public void setAutoBoundsManager(IRootBoundsManager manager) { myRootBoundsManager = manager; }

	public void updateManualBounds(FloatPoint originOffset, FloatPoint newSize)
	{
		if (myRootBoundsManager != null)
			myRootBoundsManager.updateManualBounds(originOffset, newSize);
		myRootSize = new FloatPoint(newSize.x, newSize.y);
	}

	public boolean isAutoSizeComponent() { return myAutoSize; }
	public void setAutoSizeComponent(boolean b) { myAutoSize = b; }
	public void toggleAutoSizeComponent()
	{
		myAutoSize = !myAutoSize;
		if (myRootBoundsManager != null)
			try
			{
				myRootBoundsManager.toggleAutoBounds();
			}
			catch (com.adobe.flexbuilder.designmodel.ModelEditException e)
			{
				throw new IllegalStateException(e);
			}
	}
	public boolean isClipComponent() { return myClip; }

	public void setClipComponent(boolean b)
	{
		myClip = b;
		if (myRootBoundsManager != null)
			myRootBoundsManager.setClipComponent(b);
	}

	// ---- view

	public double getZoom() { return myZoom; }

	/** Zooms the board; like the player, tells the art board the new zoom (zoomChanged). */
	public void setZoom(double zoom, boolean keepCenter)
	{
		if (zoom == myZoom)
			return;
		myZoom = zoom;
		callback("zoomChanged", Double.toString(zoom));
	}

	/** The largest zoom at which the root still fits the player's largest bitmap (8191 pixels a side), at most 16. */
	public double getMaximumZoom()
	{
		FloatPoint s = getRootItemSize();
		double side = s == null ? 0 : Math.max(s.x, s.y);
		return side <= 0 ? 16 : Math.min(16, 8191 / side);
	}

	/** Zooms so that the root fits the view (between 25% and the maximum zoom). */
	public void zoomToFit()
	{
		org.eclipse.swt.widgets.Control c = myManager == null ? null : myManager.getPlayerControl();
		FloatPoint s = getRootItemSize();
		if (c == null || c.isDisposed() || s == null || s.x <= 0 || s.y <= 0)
			return;
		org.eclipse.swt.graphics.Point view = c.getSize();
		if (view.x <= 0 || view.y <= 0)
			return;
		setZoom(Math.max(0.25, Math.min(getMaximumZoom(), Math.min(view.x / s.x, view.y / s.y))), false);
	}

	/** The visible part of the board in document coordinates: the root's bounds at the current zoom. */
	public FloatRectangle getViewPortBounds()
	{
		FloatPoint size = getRootItemSize();
		return size == null ? new FloatRectangle() : new FloatRectangle(0, 0, (float)(size.x / myZoom), (float)(size.y / myZoom));
	}

	public void setPreviewMode(boolean b) { myPreviewMode = b; }
	public void setGridVisible(boolean b) { myGridVisible = b; }
	public void setGridSpacing(int x, int y) { myGridX = x; myGridY = y; }

	public void setGridProperties(int color, double alpha, boolean dotted)
	{
		myGridColor = color;
		myGridAlpha = alpha;
		myGridDotted = dotted;
	}

	public void setGuideProperties(int color, double alpha, boolean dotted)
	{
		myGuideColor = color;
		myGuideAlpha = alpha;
		myGuideDotted = dotted;
	}

	public void setGuidesVisible(boolean b) { myGuidesVisible = b; }
	public void setGuidesLocked(boolean b) { myGuidesLocked = b; }
	public void setRulersVisible(boolean b) { myRulersVisible = b; }
	public void setSnapToGrid(boolean b) { mySnapToGrid = b; }
	public void setSnapToGuides(boolean b) { mySnapToGuides = b; }

	public void createGuideAt(Integer position, boolean vertical)
	{
		(vertical ? myVGuides : myHGuides).add(position);
	}

	public void removeAllGuides()
	{
		myHGuides.clear();
		myVGuides.clear();
	}

	public void nudgeSelected(int dx, int dy)
	{
		if (myNudgeManager != null)
			myNudgeManager.nudgeSelected(dx, dy, this);
	}

	/** Keys go to the rich text being edited (the art board hears of each change); otherwise the surface leaves them to the art board. */
	public boolean handleKeyPressed(char character, int keyCode)
	{
		if (myRichTextItem == null)
			return false;
		if (character == '\b')
		{
			if (mySelStart == mySelEnd && mySelStart > 0)
				mySelStart--;
			replaceSelection("");
		}
		else if (character == 127)
		{
			if (mySelStart == mySelEnd && mySelEnd < myRichText.length())
				mySelEnd++;
			replaceSelection("");
		}
		else if (character >= ' ' || character == '\r' || character == '\t')
			replaceSelection(String.valueOf(character == '\r' ? '\n' : character));
		else
			return false;
		return true;
	}

	// ---- rich text editing

	void beginRichTextEdit(IComponentInstance item)
	{
		startRichText(item);
		callback("richTextEditCanStart", myItemMap.add(item));
		callback("richTextEditStarted");
	}

	private void startRichText(IComponentInstance item)
	{
		myRichTextItem = item;
		String text = item.getPropertyStringValue("text");
		myRichText = new StringBuilder(text == null ? "" : text);
		mySelStart = 0;
		mySelEnd = myRichText.length();
		myRichTextProperties.clear();
		myRichTextTyped = false;
	}

	/** The movie's part when it starts an edit itself (its callbacks to the art board): the item it names is edited here. */
	class MovieRichTextEdit implements IPlayerListener
	{
		private IMXMLItem myNamed;

		public void richTextEditCanStart(ArrayList<String> inParams)
		{
			myNamed = myID.equals(inParams.get(0)) && inParams.size() > 1 ? getItem(inParams.get(1)) : null;
		}

		public void richTextEditStarted(ArrayList<String> inParams)
		{
			if (myID.equals(inParams.get(0)) && myRichTextItem == null && myNamed instanceof IComponentInstance)
				startRichText((IComponentInstance)myNamed);
		}
	}

	private void replaceSelection(String s)
	{
		myRichText.replace(mySelStart, mySelEnd, s);
		myRichTextTyped = true;
		mySelStart = mySelEnd = mySelStart + s.length();
		callback("richTextEditPropertyChanged", "text", myRichText.toString());
		callback("setRichTextEditorDirty", "true");
		callback("richTextEditSelectionChanged", String.valueOf(mySelStart), String.valueOf(mySelEnd));
	}

	public boolean canPerformRichTextEditOp(String op)
	{
		if (myRichTextItem == null)
			return false;
		boolean sel = mySelStart != mySelEnd;
		switch (op)
		{
			case "copy": case "cut": case "clear": case "deselectAll": return sel;
			case "paste": return ourRichTextClipboard != null;
			case "selectAll": return myRichText.length() > 0;
			default: return true;
		}
	}

	public void performRichTextEditOp(String op)
	{
		if (!canPerformRichTextEditOp(op))
			return;
		String selected = myRichText.substring(mySelStart, mySelEnd);
		switch (op)
		{
			case "copy": ourRichTextClipboard = selected; return;
			case "cut": ourRichTextClipboard = selected; replaceSelection(""); return;
			case "clear": replaceSelection(""); return;
			case "paste": replaceSelection(ourRichTextClipboard); return;
			case "selectAll": mySelStart = 0; mySelEnd = myRichText.length(); break;
			case "deselectAll": mySelStart = mySelEnd; break;
			default: return;
		}
		callback("richTextEditSelectionChanged", String.valueOf(mySelStart), String.valueOf(mySelEnd));
	}

	public List<String> getSupportedRichTextProperties()
	{
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < RICH_TEXT_DEFAULTS.length; i += 2)
			l.add(RICH_TEXT_DEFAULTS[i]);
		return l;
	}

	public String getDefaultRichTextPropertyValue(String name)
	{
		for (int i = 0; i < RICH_TEXT_DEFAULTS.length; i += 2)
			if (RICH_TEXT_DEFAULTS[i].equals(name))
				return RICH_TEXT_DEFAULTS[i + 1];
		return null;
	}

	/** The value on the selection: set during this edit, on the text item, or the default. */
	public String getSelectedRichTextProperty(String name)
	{
		if (myRichTextItem == null)
			return null;
		if (myRichTextProperties.containsKey(name))
			return myRichTextProperties.get(name);
		String v = myRichTextItem.getPropertyStringValue(name);
		return v != null ? v : getDefaultRichTextPropertyValue(name);
	}

	public List<String> getSelectedRichTextFontFamilies()
	{
		String f = getSelectedRichTextProperty("fontFamily");
		return f == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(f.split(",")));
	}

	public void setSelectedRichTextProperty(String name, String value)
	{
		if (myRichTextItem == null)
			return;
		myRichTextProperties.put(name, value);
		callback("richTextEditPropertyChanged", name, value);
		callback("setRichTextEditorDirty", "true");
	}

	public void pokeMixedContentString(IComponentInstance item, String text)
	{
		if (item == myRichTextItem)
		{
			myRichText = new StringBuilder(text);
			mySelStart = mySelEnd = Math.min(mySelEnd, text.length());
		}
	}

	/** Ends the edit: the art board's callbacks commit or cancel the pending edit. */
	public void exitRichTextEditMode(boolean cancel)
	{
		if (myRichTextItem == null)
			return;
		Object content = myRichTextItem.getPropertyValue("content");
		if (!cancel && !myRichTextTyped) // the text flow goes back as it was, so the commit keeps it
			callback("richTextEditPropertyChanged", content instanceof IMixedContentHost ? "content" : "text", content instanceof IMixedContentHost
				? "<TextFlow xmlns=\"http://ns.adobe.com/textLayout/2008\">" + ItemUtils.getMixedContentString((IMixedContentHost)content, null) + "</TextFlow>" : myRichText.toString());
		callback(cancel ? "richTextEditCancelled" : "richTextEditCommitted");
		closeRichTextEditor();
	}

	public void closeRichTextEditor()
	{
		myRichTextItem = null;
		myRichText = null;
		myRichTextProperties.clear();
	}

	/**
	 * Calls a callback as the player would, with this surface's id first: the one the art board
	 * registered on the listener host and that of each listener added to this surface.
	 */
	void callback(String name, String... params)
	{
		ArrayList<String> args = new ArrayList<String>();
		args.add(myID);
		args.addAll(Arrays.asList(params));
		try
		{
			if (myListenerHost != null)
				myListenerHost.dispatch(name, args);
			for (IPlayerListener l : myPlayerListeners)
				for (java.lang.reflect.Method m : l.getClass().getMethods())
					if (m.getName().equals(name) && m.getParameterCount() == 1 && m.getParameterTypes()[0] == ArrayList.class)
						m.invoke(l, new ArrayList<String>(args));
		}
		catch (Exception e)
		{
			GlobalLog.log(e);
		}
	}

	public void dumpInfo()
	{
		System.out.println("DesignSurface " + myID + " (" + myUserKind + ") model=" + myModel + " items=" + myItemMap.size() + " offscreen=" + myOffscreen
			+ " zoom=" + myZoom + " editInPlace=" + myEditInPlaceItem);
	}
}
