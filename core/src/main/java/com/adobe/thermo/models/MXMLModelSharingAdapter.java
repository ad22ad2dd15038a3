/*
 * Mirrors an MXML model in the movies through one shared-model proxy per model. getAdapter creates
 * the adapter, which listens to the model and sends its tag tree; share and unshare count users,
 * and the last unshare detaches and releases it. modelChanged and stateChanged turn model events
 * into node additions, deletions and property changes, each pass framed by beginUpdate and
 * endUpdate. ignoreChangesInAll holds events for every adapter and replays them when turned off.
 */
package com.adobe.thermo.models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.adobe.flexbuilder.designmodel.DesignModelEvent;
import com.adobe.flexbuilder.designmodel.IDesignModelListener;
import com.adobe.flexbuilder.mxmlmodel.IAttribute;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMixedContentString;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.thermo.core.sharedmodel.AbstractModelSharingAdapter;
import com.adobe.thermo.core.sharedmodel.SharedModelManager;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.interfaces.GenericModelProxyInterface;

/**
 * Shares an MXML document view with the movies: each item gets an id, the tree is sent as nodes and
 * the model's later changes follow (those made while changes are ignored, as while the UI holds its
 * updates, follow when that ends).
 */
public class MXMLModelSharingAdapter extends AbstractModelSharingAdapter<IMXMLItem> implements IDesignModelListener, IStatefulMXMLModel.IStateChangeListener
{
	/**
	 * One adapter per model; getAdapter fills it and unshare empties it, both under the class
	 * lock.
	 */
	private static final Map<IMXMLModel, MXMLModelSharingAdapter> ourAdapters = new HashMap<IMXMLModel, MXMLModelSharingAdapter>();
	/**
	 * Shared by all adapters; while true, modelChanged holds events and new adapters defer their
	 * tree.
	 */
	private static boolean ourIgnoreChanges;

	private final IMXMLModel myModel;
	private final GenericModelProxyInterface myProxy;
	/**
	 * Count of share calls not yet ended; design stack frames keep the model shared separately,
	 * see unshare.
	 */
	private int myShares;
	/**
	 * Items sent in the current update pass; cleared at each pass start, so sendTree sends an item
	 * once per pass and later attribute events for it are skipped.
	 */
	private final Set<IMXMLItem> mySent = new HashSet<IMXMLItem>();
	private final List<DesignModelEvent> myHeld = new ArrayList<DesignModelEvent>();
	/** Shared while changes were ignored: the whole tree is sent when that ends. */
	private boolean myTreePending;

	private MXMLModelSharingAdapter(IMXMLModel model)
	{
		super(model);
		myModel = model;
		myProxy = SharedModelManager.getInstance().newSharedModel("MXMLModel", this);
		model.addModelListener(this);
		if (model instanceof IStatefulMXMLModel)
			((IStatefulMXMLModel)model).addStateChangeListener(this);
		// With no root yet nothing is sent; later ADD events send the items as they appear.
		if (!ourIgnoreChanges && model.getRoot() != null)
		{
			myProxy.beginUpdate();
			sendTree(model.getRoot());
			myProxy.endUpdate();
		}
		// Only an adapter built while ignoring defers its tree; held events are then dropped in
		// favour of sending the whole current tree.
		myTreePending = ourIgnoreChanges;
	}

	/** The adapter of the model, sharing the model first if it isn't shared. */
	public static synchronized MXMLModelSharingAdapter getAdapter(IMXMLModel model)
	{
		MXMLModelSharingAdapter a = ourAdapters.get(model);
		if (a == null)
			ourAdapters.put(model, a = new MXMLModelSharingAdapter(model));
		return a;
	}

	public static synchronized void share(IMXMLModel model)
	{
		getAdapter(model).myShares++;
	}

	/** Ends a share(); the model is released when no share and no design stack frame holds it. */
	public static synchronized void unshare(IMXMLModel model)
	{
		MXMLModelSharingAdapter a = ourAdapters.get(model);
		// Stops when the model is unknown, still shared, or shown in a design stack frame; e.g.
		// after two shares the first unshare leaves 1, the second reaches 0 and releases unless a
		// frame shows the model.
		if (a == null || --a.myShares > 0 || WorkspaceManager.getInstance().getDesignStack().getFrameForModel(model) != null)
			return;
		ourAdapters.remove(model);
		model.removeModelListener(a);
		if (model instanceof IStatefulMXMLModel)
			((IStatefulMXMLModel)model).removeStateChangeListener(a);
		SharedModelManager.getInstance().releaseSharedModel(model);
		a.dispose();
	}

	/** While true, no model changes are sent to the movies; those held are sent when it ends. */
	public static synchronized void ignoreChangesInAll(boolean ignore)
	{
		ourIgnoreChanges = ignore;
		// Turning ignoring on only sets the flag; the catch-up below runs only when it is turned
		// off.
		if (!ignore)
			for (MXMLModelSharingAdapter a : new ArrayList<MXMLModelSharingAdapter>(ourAdapters.values()))
			{
				IMXMLItem root = a.myModel.getRoot();
				boolean pending = a.myTreePending;
				a.myTreePending = false;
				if (pending && root != null)
				{
					// the tree was never sent: its current state stands for the held changes
					a.myHeld.clear();
					a.myProxy.beginUpdate();
					a.mySent.clear();
					a.sendTree(root);
					a.myProxy.endUpdate();
				}
				// Copied and cleared first, so replayed events take modelChanged's normal path
				// with an empty hold list.
				List<DesignModelEvent> held = new ArrayList<DesignModelEvent>(a.myHeld);
				a.myHeld.clear();
				for (DesignModelEvent e : held)
					a.modelChanged(e);
			}
	}

	/** The items of a node list from a movie: a list (or array) of {modelId, nodeId} maps. */
	public static List<IMXMLItem> deserializeItems(Object nodeList)
	{
		List<IMXMLItem> items = new ArrayList<IMXMLItem>();
		Collection<?> nodes = nodeList instanceof Object[] ? Arrays.asList((Object[])nodeList) : (Collection<?>)nodeList;
		for (Object n : nodes)
		{
			Map<?, ?> node = (Map<?, ?>)n;
			// Entries whose model id names no MXML adapter, or whose node id is unknown, are
			// skipped, so the result may be shorter than the input.
			Object adapter = SharedModelManager.getInstance().getAdapter((String)node.get("modelId"));
			IMXMLItem item = adapter instanceof MXMLModelSharingAdapter ? ((MXMLModelSharingAdapter)adapter).getNode((String)node.get("nodeId")) : null;
			if (item != null)
				items.add(item);
		}
		return items;
	}

	/** The item's tags (not its text) as nodes. */
	private void sendTree(IMXMLItem item)
	{
		// add returns false for an item already sent in this pass, which stops a second send of it
		// and its subtree.
		if (!mySent.add(item))
			return;
		sendNode(item);
		for (IMXMLItem c : item.getNonAttributeChildren())
			if (!(c instanceof IMixedContentString))
				sendTree(c);
	}

	private void sendNode(IMXMLItem item)
	{
		IMXMLItem parent = item.getParent();
		List<IMXMLItem> siblings = new ArrayList<IMXMLItem>();
		if (parent != null)
			for (IMXMLItem c : parent.getNonAttributeChildren())
				if (!(c instanceof IMixedContentString))
					siblings.add(c);
		// Siblings skip text: children [A, text, B, C] give [A, B, C]; for B, next is C and
		// previous is A. For the first sibling, or an item not found (i is -1), previous is null.
		int i = siblings.indexOf(item);
		// A copy of the tag's attributes in their iteration order; styles are sent as null.
		Map<String, Object> props = new LinkedHashMap<String, Object>(item.getTag().getAttributes());
		myProxy.nodeAdded(getOrCreateId(item), item.getAsClass(), item.getTag().getQName(), parent == null ? null : getOrCreateId(parent),
			i >= 0 && i + 1 < siblings.size() ? getOrCreateId(siblings.get(i + 1)) : null, i > 0 ? getOrCreateId(siblings.get(i - 1)) : null, props, null);
	}

	/** The items that leave with the viewed state are deleted from the movies' copy, those that appear are added. */
	public void stateChanged(IStatefulComponentInstance root, String oldState)
	{
		if (myTreePending)
			return; // the whole tree, as now viewed, is sent when ignoring ends
		myProxy.beginUpdate();
		mySent.clear();
		// Iterates over a copy of the known items, since forget is called inside the loop.
		for (IMXMLItem sent : new ArrayList<IMXMLItem>(itemToId.keySet()))
			if (!myModel.contains(sent))
			{
				myProxy.nodeDeleted(getId(sent));
				forget(sent);
			}
		sendNew(myModel.getRoot());
		myProxy.endUpdate();
	}

	/**
	 * Known items are walked into, since their children may be new; an item with no id is sent
	 * whole by sendTree.
	 */
	private void sendNew(IMXMLItem item)
	{
		for (IMXMLItem c : item.getNonAttributeChildren())
			if (c instanceof IMixedContentString)
				continue;
			else if (getId(c) == null)
				sendTree(c);
			else
				sendNew(c);
	}

	public void modelAboutToBeChanged(DesignModelEvent event) {}

	public void modelChanged(DesignModelEvent event)
	{
		if (ourIgnoreChanges)
		{
			myHeld.add(event);
			return;
		}
		myProxy.beginUpdate();
		mySent.clear();
		for (DesignModelEvent.ItemEvent e : event.getItems())
		{
			IMXMLItem item = e.getItem() instanceof IMXMLItem ? (IMXMLItem)e.getItem() : null;
			// Attribute and text events are reported on their owning tag, the only kind of node
			// the movies hold.
			boolean part = item != null && (item.isAttribute() || item instanceof IMixedContentString);
			if (part)
				item = item.getParent();
			if (item == null)
				continue;
			if (myModel instanceof IStatefulMXMLModel)
			{
				IMXMLItem base = item;
				item = ((IStatefulMXMLModel)myModel).getStatefulItem(base);
				// an item gone from the viewed state is known by the node sent for it
				if (item == null)
					for (IMXMLItem sent : itemToId.keySet())
						if (StatefulMXMLModelFactory.getBaseItem(sent) == base)
						{
							item = sent;
							break;
						}
				if (item == null)
					continue;
			}
			// && binds first: a whole-item delete, or any event whose item has left the model,
			// deletes its node; the id check covers items never sent.
			if (e.getType() == DesignModelEvent.Type.DELETE && !part || !myModel.contains(item))
			{
				String id = getId(item);
				if (id != null)
					myProxy.nodeDeleted(id);
				forget(item);
			}
			else if (e.getType() == DesignModelEvent.Type.ADD && !part || getId(item) == null)
				sendTree(item);
			else if (!mySent.contains(item))
			{
				// A removed attribute is sent with a null new value, since it is no longer among
				// the attributes resent below.
				if (e.getType() == DesignModelEvent.Type.DELETE && e.getItem() instanceof IAttribute)
					myProxy.propertyChanged(getId(item), ((IAttribute)e.getItem()).getName().getName(), null, null);
				// Every current attribute is resent, with old value null, not only the changed
				// one.
				for (Map.Entry<String, String> a : item.getTag().getAttributes().entrySet())
					myProxy.propertyChanged(getId(item), a.getKey(), null, a.getValue());
			}
		}
		myProxy.endUpdate();
	}
}
