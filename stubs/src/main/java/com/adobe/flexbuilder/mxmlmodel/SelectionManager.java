// Stand-in for the host IDE's MXML model: the selection of one document view, kept as base items and given out as the view's items.
package com.adobe.flexbuilder.mxmlmodel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.adobe.flexbuilder.designmodel.DesignModelEvent;
import com.adobe.flexbuilder.designmodel.IDesignModelListener;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;

public class SelectionManager implements ISelectionManager
{
	private final IMXMLModel model;
	private final List<Item> items = new ArrayList<Item>();
	private final CopyOnWriteArrayList<ISelectionChangedListener> listeners = new CopyOnWriteArrayList<ISelectionChangedListener>();

	/** Items that leave the document leave the selection, and its listeners are told. */
	public SelectionManager(IMXMLModel model)
	{
		this.model = model;
		model.addModelListener(new IDesignModelListener()
		{
			public void modelAboutToBeChanged(DesignModelEvent e) {}
			public void modelChanged(DesignModelEvent e)
			{
				if (items.removeIf(i -> !model.getBaseModel().contains(i)))
					fire();
			}
		});
	}

	public List<IInstance> getSelection(boolean visualOnly, boolean topOnly, boolean layers, boolean nonVisual, boolean base)
	{
		List<IInstance> r = new ArrayList<IInstance>();
		for (Item i : items)
		{
			if (!model.getBaseModel().contains(i) || topOnly && covered(i))
				continue;
			boolean layer = i instanceof IComponentInstance && i.isInstanceOf("mx.core.DesignLayer");
			boolean visual = i instanceof IComponentInstance && ((IComponentInstance)i).isVisual();
			if (layer ? layers : visual ? true : nonVisual && !visualOnly)
				r.add((IInstance)(base ? i : model instanceof StatefulMXMLModel ? ((StatefulMXMLModel)model).wrap(i) : i));
		}
		return r;
	}

	/** Whether an ancestor of the item is selected too. */
	private boolean covered(Item i)
	{
		for (Item p = i.parent; p != null; p = p.parent)
			if (items.contains(p))
				return true;
		return false;
	}

	/** The selection by flags: layers when asked, children of selected layers (ALL) too, effects when asked. */
	public List<IInstance> getSelection(boolean base, SelectionFlags f)
	{
		List<IInstance> r = new ArrayList<IInstance>();
		for (IInstance i : getSelection(false, false, f.layers, f.effects, base))
		{
			r.add(i);
			if (f.layerChildren == SelectionFlags.LayerChilrenOptions.ALL && i instanceof IDesignLayer)
				for (IMXMLItem c : ((IDesignLayer)i).getNonAttributeChildren())
					if (c instanceof IInstance && !r.contains(c))
						r.add((IInstance)c);
		}
		return r;
	}

	public List<IInstance> getStatefulSelectionForLayersPanel() { return getSelection(false, false, true, true, false); }

	public void add(List<? extends IInstance> list)
	{
		for (IInstance i : list)
			if (!items.contains(((Item)i).b))
				items.add(((Item)i).b);
		fire();
	}

	public void update(java.util.Collection<? extends IInstance> list)
	{
		items.clear();
		for (IInstance i : list)
			items.add(((Item)i).b);
	}

	public void setForTimelines(java.util.Collection<? extends IInstance> list) { set(new ArrayList<IInstance>(list)); }

	public List<IInstance> getSelection() { return getSelection(false, false, true, true, false); }
	public List<IInstance> getSelectionForArtboard() { return getSelection(true, true, false, false, false); }
	public List<IInstance> getBaseSelectionForArtboard() { return getSelection(true, true, false, false, true); }
	public List<IInstance> getSelectionForLayersPanel() { return getSelection(false, false, true, true, true); }
	public List<IInstance> getSelectionForGroup() { return getSelection(true, true, false, false, false); }
	public List<IInstance> getSelectionForConvertToComponent() { return getSelection(true, true, true, false, false); }

	public void set(IInstance item) { set(item == null ? List.<IInstance>of() : List.of(item)); }

	public void set(List<? extends IInstance> list)
	{
		items.clear();
		for (IInstance i : list)
			items.add(((Item)i).b);
		fire();
	}

	public void remove(IInstance item)
	{
		if (items.remove(((Item)item).b))
			fire();
	}

	public void clear() { items.clear(); fire(); }

	/** Selects the visual children of the root, a design layer's children in its place (layers are not art board items). */
	public void selectAll()
	{
		items.clear();
		selectChildren(model.getRoot());
		fire();
	}

	private void selectChildren(IComponentInstance holder)
	{
		for (IInstance i : holder.getInstances())
			if (i instanceof IDesignLayer)
				selectChildren((IDesignLayer)i);
			else if (i instanceof IComponentInstance)
				items.add(((Item)i).b);
	}

	private void fire()
	{
		SelectionChangedEvent e = new SelectionChangedEvent(provider, provider.getSelection());
		for (ISelectionChangedListener l : listeners)
			l.selectionChanged(e);
	}

	/** The selection as JFace sees it. */
	private final ISelectionProvider provider = new ISelectionProvider()
	{
		public ISelection getSelection() { return new StructuredSelection(SelectionManager.this.getSelection()); }
		@SuppressWarnings("unchecked")
		public void setSelection(ISelection s) { set(((StructuredSelection)s).toList()); }
		public void addSelectionChangedListener(ISelectionChangedListener l) { SelectionManager.this.addSelectionChangedListener(l); }
		public void removeSelectionChangedListener(ISelectionChangedListener l) { SelectionManager.this.removeSelectionChangedListener(l); }
	};
	public void addSelectionChangedListener(ISelectionChangedListener l) { listeners.addIfAbsent(l); }
	public void removeSelectionChangedListener(ISelectionChangedListener l) { listeners.remove(l); }
}
