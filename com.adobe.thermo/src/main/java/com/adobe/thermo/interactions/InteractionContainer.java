package com.adobe.thermo.interactions;

import com.adobe.flexbuilder.designmodel.ModelEditException;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class defines an interaction that can 
 * contain (own) child interactions.
 *
 */
abstract public class InteractionContainer extends Interaction {
    /**
     * List of the InteractionContainer's children.
     * Algorithms on the contents should be order
     * independent, and should follow the containment 
     * hierarchy (as stored in 'children' and not the child 
     * interaction's '_parent' variable);
     */
    private List<Interaction> _children;

    public InteractionContainer() {
        super();
        _children = new ArrayList<Interaction>();
    }
    
    /**
     * Adds an interaction as a child of the receiver.
     */
    public void addChild(Interaction newChild) {
        this._children.add(newChild);
        // The list is the authoritative hierarchy; the parent pointer is set after insertion to
        // mirror it.
        newChild.setParent(this);
    }

    /**
     * Adds an interaction at a specific index in the InteractionContainer.
     */
    public void addChildAt(Interaction newChild, int index) {
        // index must be in 0..size, otherwise the list throws IndexOutOfBoundsException before the
        // parent is set.
        this._children.add(index, newChild);
        newChild.setParent(this);
    }
    
    /**
     * Adds the new interaction before the next_sibling, sand-
     * wiching it into order.  (This works best if the interactions 
     * are implicitly ordered, i.e. the order of their children
     * equals the true order of the interactions being added.
     * 
     * If next_sibling is not in the container, the interaction
     * will be added to the end of the list.
     */
    public void insertChild(Interaction newChild, Interaction nextSibling) {
        // indexOf compares with equals; a null or absent sibling gives -1, so the child is
        // appended.
        int siblingIndex = this._children.indexOf(nextSibling);
        // If it's not here, toss it on the end
        if(siblingIndex == -1)
        	_children.add(newChild);
        else
        	_children.add(siblingIndex, newChild);
        newChild.setParent(this);
    }
    
    /**
     * Removes an interaction from the receiver's contents (and thus its children)
     * and nukes its parent pointer.
     */
    public void removeChild(Interaction toRemove) {
        // Only the first equal entry is removed. The parent is cleared even if toRemove was not a
        // child here.
        this._children.remove(toRemove);
        toRemove.setParent(null);
    }
    
    public List<Interaction> getContents() {
        // Returns the live list; adding to it directly skips setParent.
        return this._children;
    }
    
    @Override
    public void added(InteractionsModel m) throws ModelEditException {
        for (Interaction i : _children) {
            i.added(m);
        }
    }

    @Override
    public abstract boolean isCustom();

    @Override
    public abstract String toActionscriptCode();
    
    public String getName() { return "container"; }

    @Override
    public void removed(InteractionsModel m) throws ModelEditException {
        for (Interaction i : _children)
            i.removed(m);
    }

    /**
     * Clones the container and any contents recursively.
     */
    public InteractionContainer clone() {
        InteractionContainer toReturn = (InteractionContainer)super.clone();
        // A fresh list keeps the clone from sharing children with the original. addChild points
        // each copied child's parent at the clone.
        toReturn._children = new ArrayList<Interaction>();
        for (Interaction child : this._children) {
            Interaction newChild = child.clone();
            toReturn.addChild(newChild);
        }
        return toReturn;
    }
    
    /**
     * Tries to locate global targets anywhere in
     * the container.
     * 
     * @return a List of GLOBAL interaction targets.
     */
	public List<InteractionTarget> getGlobalTargets() {
		List<InteractionTarget> targets = new ArrayList<InteractionTarget>();
		for (Interaction child : _children) {
			// Only the children's targets are checked, never this container's own. Nested
			// containers are searched by the recursive call below.
			if((child._target != null) && 
				child._target.type == InteractionTarget.Type.GLOBAL)
				targets.add(child._target);
			if(child instanceof InteractionContainer)
				targets.addAll(((InteractionContainer)child).getGlobalTargets());
		}
		return targets;
	}
}
