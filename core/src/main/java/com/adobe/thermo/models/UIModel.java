/*
 * Holds the design view's UI state as a singleton and tells each IUIModelListener of changes. The
 * tool, zoom, auto-size and clip setters store the value and notify only when it differs.
 * Resizability is derived instead, from the current document's root, by a model listener that
 * follows the design stack so that only the model on top is watched. The current-document getters
 * read through WorkspaceManager. The id methods translate between items and the ids
 * MXMLModelSharingAdapter keeps per model, in both the base model and the stateful view.
 */
package com.adobe.thermo.models;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

import com.adobe.flexbuilder.designmodel.DesignModelEvent;
import com.adobe.flexbuilder.designmodel.IDesignModelListener;
import com.adobe.flexbuilder.mxmlmodel.IBaseComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IStatefulMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.project.actionscript.ActionScriptCore;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.thermo.core.workspace.IDesignStackFrame;
import com.adobe.thermo.core.workspace.IDesignStackListener;
import com.adobe.thermo.core.workspace.WorkspaceManager;

/**
 * The state of the design user interface: the current tool, zoom, sizing flags of the edited
 * component, the current document, and the ids under which the movies know the document's items.
 */
public class UIModel
{
	/**
	 * Tool numbers run from 0 to 9, bounded by MIN_TOOL and MAX_TOOL; the current tool holds them
	 * as strings, so ZOOM_TOOL is "9".
	 */
	public static final int SELECT_TOOL = 0;
	public static final int DIRECT_SELECT_TOOL = 1;
	public static final int TRANSFORM_TOOL = 2;
	public static final int TEXT_TOOL = 3;
	public static final int SQUARE_TOOL = 4;
	public static final int ROUNDRECT_TOOL = 5;
	public static final int ELLIPSE_TOOL = 6;
	public static final int LINE_TOOL = 7;
	public static final int HAND_TOOL = 8;
	public static final int ZOOM_TOOL = 9;
	public static final int MIN_TOOL = SELECT_TOOL;
	public static final int MAX_TOOL = ZOOM_TOOL;

	public interface IUIModelListener
	{
		void currentToolChanged();
		void autoSizeChanged();
		void currentProjectModelChanged();
		void currentWorkspaceChanged();
		void currentZoomChanged();
		void clipComponentChanged();
		void resizabilityChanged();
	}

	/**
	 * Created eagerly, so the constructor's registration with the design stack runs as soon as the
	 * class is first used.
	 */
	private static final UIModel ourInstance = new UIModel();

	/**
	 * Copy-on-write, so a listener may add or remove listeners while being notified without
	 * disturbing the loop.
	 */
	private final CopyOnWriteArrayList<IUIModelListener> myListeners = new CopyOnWriteArrayList<IUIModelListener>();
	/**
	 * Starts as "0", the select tool.
	 */
	private String myCurrentTool = Integer.toString(SELECT_TOOL);
	private double myCurrentZoom = 1.0;
	private boolean myAutoSize;
	private boolean myClip;
	private boolean myResizable;
	private String myCurrentProjectModel;
	private Collection<?> myLastResizedItems = new ArrayList<Object>();
	/**
	 * The one model that myResizabilityWatcher is attached to, kept so the watcher can be detached
	 * when the stack changes.
	 */
	private IBaseMXMLModel myWatchedModel;
	/**
	 * Recomputes resizability after every change of the watched model; the about-to-change event
	 * is ignored.
	 */
	private final IDesignModelListener myResizabilityWatcher = new IDesignModelListener()
	{
		public void modelAboutToBeChanged(DesignModelEvent event) {}
		public void modelChanged(DesignModelEvent event) { updateResizability(); }
	};

	private UIModel()
	{
		// Pushing or popping a frame changes the current model, so the watcher moves with it.
		WorkspaceManager.getInstance().getDesignStack().addListener(new IDesignStackListener()
		{
			public void framePushed(IDesignStackFrame frame) { watchCurrentModel(); }
			public void framePopped(IDesignStackFrame frame) { watchCurrentModel(); }
		});
		// Attaches to whatever model is current at start-up and sets the initial flag.
		watchCurrentModel();
	}

	public static UIModel getInstance()
	{
		return ourInstance;
	}

	/**
	 * addIfAbsent keeps a listener from being registered, and notified, twice.
	 */
	public void addListener(IUIModelListener l) { myListeners.addIfAbsent(l); }
	public void removeListener(IUIModelListener l) { myListeners.remove(l); }

	// ---- tools, zoom, sizing

	/** The current tool: one of the *_TOOL numbers as a string. */
	public String getCurrentTool() { return myCurrentTool; }

	/**
	 * tool must not be null, since equals is called on it. Setting the same string again notifies
	 * nobody.
	 */
	public void setCurrentTool(String tool)
	{
		if (tool.equals(myCurrentTool))
			return;
		myCurrentTool = tool;
		for (IUIModelListener l : myListeners)
			l.currentToolChanged();
	}

	public double getCurrentZoom() { return myCurrentZoom; }

	public void setCurrentZoom(double zoom)
	{
		// Exact comparison: any different double, however close, notifies listeners.
		if (zoom == myCurrentZoom)
			return;
		myCurrentZoom = zoom;
		for (IUIModelListener l : myListeners)
			l.currentZoomChanged();
	}

	public boolean getAutoSizeComponent() { return myAutoSize; }

	public void setAutoSizeComponent(boolean b)
	{
		if (b == myAutoSize)
			return;
		myAutoSize = b;
		for (IUIModelListener l : myListeners)
			l.autoSizeChanged();
	}

	public boolean getClipComponent() { return myClip; }

	public void setClipComponent(boolean b)
	{
		if (b == myClip)
			return;
		myClip = b;
		for (IUIModelListener l : myListeners)
			l.clipComponentChanged();
	}

	/** Whether the edited component is resizable (its private resizable flag). */
	public boolean getIsResizable() { return myResizable; }

	private void watchCurrentModel()
	{
		// Detaching before replacing stops the old model from triggering updates.
		if (myWatchedModel != null)
			myWatchedModel.removeModelListener(myResizabilityWatcher);
		myWatchedModel = getCurrentBaseModel();
		if (myWatchedModel != null)
			myWatchedModel.addModelListener(myResizabilityWatcher);
		// Runs even when the model is unchanged or null; with no model the flag becomes false.
		updateResizability();
	}

	private void updateResizability()
	{
		IBaseComponentInstance root = myWatchedModel == null ? null : myWatchedModel.getRoot();
		// Only the exact string "true" in the private resizable attribute of the flashcatalyst
		// namespace counts. A missing root, a missing attribute or any other value means false.
		boolean b = root != null && "true".equals(root.getPrivateAttribute("http://ns.adobe.com/flashcatalyst/2009", "resizable"));
		// Listeners hear only of real changes.
		if (b == myResizable)
			return;
		myResizable = b;
		for (IUIModelListener l : myListeners)
			l.resizabilityChanged();
	}

	/** The items of the last resize on the art board or in the properties panel. */
	public void setLastResizedItems(Collection<?> items) { myLastResizedItems = items; }

	/** The shared-model id of the project's library model shown in the panels. */
	public void setCurrentProjectModel(String id)
	{
		// No equality check: setting the same id again still notifies every listener.
		myCurrentProjectModel = id;
		for (IUIModelListener l : myListeners)
			l.currentProjectModelChanged();
	}

	/** Called by WorkspaceManager after the Design/Code workspace changed. */
	public void fireWorkspaceChanged()
	{
		for (IUIModelListener l : myListeners)
			l.currentWorkspaceChanged();
	}

	// ---- current document

	public IStatefulMXMLModel getCurrentMXMLModel() { return WorkspaceManager.getInstance().getCurrentModel(); }

	public IBaseMXMLModel getCurrentBaseModel()
	{
		IStatefulMXMLModel m = getCurrentMXMLModel();
		// Null when no document is open.
		return m == null ? null : m.getBaseModel();
	}

	public IStatefulComponentInstance getCurrentStatefulRoot()
	{
		IStatefulMXMLModel m = getCurrentMXMLModel();
		// The stateful model's root is cast to IStatefulComponentInstance; the result is null when
		// no document is open.
		return m == null ? null : (IStatefulComponentInstance)m.getRoot();
	}

	public IBaseComponentInstance getCurrentBaseRoot()
	{
		IBaseMXMLModel m = getCurrentBaseModel();
		return m == null ? null : m.getRoot();
	}

	public IFile getCurrentFile() { return WorkspaceManager.getInstance().getCurrentFile(); }
	public IProject getCurrentProject() { return WorkspaceManager.getInstance().getCurrentProject(); }

	public IActionScriptProject getCurrentActionScriptProject()
	{
		IProject p = getCurrentProject();
		// Null when no project is current; otherwise ActionScriptCore's view of the same project.
		return p == null ? null : ActionScriptCore.getProject(p);
	}

	public IStatefulMXMLItem getStatefulItemInCurrentModel(IMXMLItem item)
	{
		// Needs a current model, since getStatefulItem is called on it without a null check.
		return getCurrentMXMLModel().getStatefulItem(item);
	}

	// ---- ids of items in the shared models

	public String mxmlItemToSharingId(IMXMLItem item, IMXMLModel model)
	{
		// The given model's adapter makes an id on first request, so an item asked for again in
		// the same model gets an id from the same adapter. A null item gives null.
		return item == null ? null : MXMLModelSharingAdapter.getAdapter(model).getOrCreateId(item);
	}

	public String mxmlItemToSharingId(IMXMLItem item)
	{
		// Uses the item's own model, so a base item's id comes from the base model's adapter.
		return item == null ? null : mxmlItemToSharingId(item, item.getModel());
	}

	public IMXMLItem sharingIdToIMXMLItem(String id, IMXMLModel model)
	{
		// A lookup never creates ids; a null id or model gives null.
		return id == null || model == null ? null : MXMLModelSharingAdapter.getAdapter(model).getNode(id);
	}

	/** An id of an item of the current document view. */
	public IMXMLItem sharingIdToIMXMLItem(String id)
	{
		return sharingIdToIMXMLItem(id, getCurrentMXMLModel());
	}

	/**
	 * Ids that do not resolve are dropped, so the list can be shorter than ids; its order follows
	 * the collection's iteration.
	 */
	public List<IMXMLItem> sharingIdsToIMXMLItems(Collection<String> ids, IMXMLModel model)
	{
		List<IMXMLItem> items = new ArrayList<IMXMLItem>();
		for (String id : ids)
		{
			IMXMLItem i = sharingIdToIMXMLItem(id, model);
			if (i != null)
				items.add(i);
		}
		return items;
	}

	/** The id in the current document view of the item whose id in the base model is given. */
	public String getStatefulId(String baseId)
	{
		// Works in two steps. The id resolves in the base model, then the base item maps to its
		// stateful counterpart, which gets, or is given, an id in the current view. An unknown
		// base id gives null.
		IMXMLItem base = sharingIdToIMXMLItem(baseId, getCurrentBaseModel());
		return base == null ? null : mxmlItemToSharingId(getStatefulItemInCurrentModel(base), getCurrentMXMLModel());
	}

	/**
	 * Both methods resolve a node id in one model without translating it: the first in the current
	 * view, the second in the base model.
	 */
	public IMXMLItem getStatefulMXMLItemFromNodeId(String nodeId) { return sharingIdToIMXMLItem(nodeId, getCurrentMXMLModel()); }
	public IMXMLItem getBaseMXMLItemFromNodeId(String nodeId) { return sharingIdToIMXMLItem(nodeId, getCurrentBaseModel()); }
}
