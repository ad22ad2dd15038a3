// Stand-in for the host IDE's MXML model: the selected items of a document view.
package com.adobe.flexbuilder.mxmlmodel;

import java.util.List;

import org.eclipse.jface.viewers.ISelectionChangedListener;

public interface ISelectionManager
{
	/** The uses a selection is taken for. */
	enum Type { artboard, layersPanel, group, convertToComponent, timelines }

	/** Which selected items a selection includes. */
	class SelectionFlags
	{
		public enum LayerChilrenOptions { NONE, ALL, CHILDREN_INDEPENDENT }
		public boolean layers, invisible, effects, masks, groupChildren, managedLayoutChildren;
		public LayerChilrenOptions layerChildren = LayerChilrenOptions.NONE;
	}
	List<IInstance> getSelection(boolean base, SelectionFlags flags);
	List<IInstance> getStatefulSelectionForLayersPanel();
	/** Adds items to the selection. */
	void add(List<? extends IInstance> items);
	/** Sets the selection without telling listeners (the panel that changed it already shows it). */
	void update(java.util.Collection<? extends IInstance> items);
	/** Sets the selection made in the timelines panel. */
	void setForTimelines(java.util.Collection<? extends IInstance> items);
	List<IInstance> getSelection();
	/** The selection filtered: the flags are (visual only, top level only, include layers, include non-visual, base items). */
	List<IInstance> getSelection(boolean visualOnly, boolean topOnly, boolean layers, boolean nonVisual, boolean base);
	List<IInstance> getSelectionForArtboard();
	List<IInstance> getBaseSelectionForArtboard();
	List<IInstance> getSelectionForLayersPanel();
	List<IInstance> getSelectionForGroup();
	List<IInstance> getSelectionForConvertToComponent();
	void set(IInstance item);
	void set(List<? extends IInstance> items);
	default void set(java.util.Collection<? extends IInstance> items) { set(new java.util.ArrayList<IInstance>(items)); }
	/** Takes the item out of the selection. */
	void remove(IInstance item);
	void clear();
	void selectAll();
	void addSelectionChangedListener(ISelectionChangedListener l);
	void removeSelectionChangedListener(ISelectionChangedListener l);
}
