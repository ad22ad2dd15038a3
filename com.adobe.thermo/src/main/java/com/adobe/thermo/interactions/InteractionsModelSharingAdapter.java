package com.adobe.thermo.interactions;

import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.thermo.core.sharedmodel.AbstractModelSharingAdapter;
import com.adobe.thermo.core.sharedmodel.SharedModelManager;
import com.adobe.thermo.interfaces.GenericModelProxyInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Adapter class that publishes the contents of an InteractionsModel
 * as a shared model through a GenericModelProxyInterface.
 */
class InteractionsModelSharingAdapter extends AbstractModelSharingAdapter<Interaction> implements IInteractionListener {
	
	/**
	 * Serves as both the shared model type and the hidden root's name.
	 */
	private final static String MODEL_TYPE = "interactions";
	
	private InteractionsModel _model;
	private GenericModelProxyInterface _proxy;
	private FakeRootInteraction _root;
	private List<Behavior> _knownBehaviors;
	
	/**
	 * Create an adapter to listen for changes on "model", and
	 * forward them to the shared model proxy
	 */
	public InteractionsModelSharingAdapter(InteractionsModel model) {
		super(model);
		_model = model;
		// Stored on the root as its baseModelID property, so clients can tell which design model
		// this interactions model belongs to.
		String baseModelID = SharedModelManager.getInstance().findModelId(model.getBaseModel());
		_knownBehaviors = new ArrayList<Behavior>();
		_proxy = (GenericModelProxyInterface) 
			(GenericModelProxyInterface) SharedModelManager.getInstance().newSharedModel(MODEL_TYPE, this);

		// The root is published first, with no parent or sibling, so every top-level behavior can
		// name it as its parent.
		_root = new FakeRootInteraction(baseModelID);
		_proxy.nodeAdded(
			getOrCreateId(_root), "instance", MODEL_TYPE, 
			null, null, "", _root.getProperties(_model.getBaseModel()), 
			new HashMap<String, Object>());
		
		// Registered last, after the root node exists, so incoming events can always refer to it.
		_model.addListener(this);
	}	
	
	public void dispose() {
		// Released by the model object, the same one passed to super.
		SharedModelManager.getInstance().releaseSharedModel(_model);
		_model.removeListener(this);
	}
	/**
	 * Return the specific Interaction that corresponds to the
	 * passed-in sharingID/URI.
	 */
	public Interaction getInteraction(String sharingID) {
		return (Interaction) this.getNode(sharingID);
	}

	/**
	 * Return this Interaction's unique sharingID
	 */
	public String getInteractionID(Interaction i) {
		return this.getId(i);
	}

	/**
	 * Dump the interaction model, for debugging
	 */
	public void dump() {
		_proxy.dump();
	}

	/**
	 * handleEvents: called by the InteractionsModel whenever a bunch
	 * interactions are added or removed as a group
	 */
	public void handleEvents(List<InteractionEvent> events) {
		try { 
			// The batch is bracketed by beginUpdate/endUpdate. The finally block still ends the
			// update if an add or remove throws.
			_proxy.beginUpdate();
			
			for (InteractionEvent e : events) {
				// Event types other than ADD and REMOVE are ignored.
				switch (e.getType()) {
				case ADD:
					this.add(e.getInteraction());
					break;
				case REMOVE:
					this.remove(e.getInteraction());
					break;
				}
			}
		} finally {
			_proxy.endUpdate();
		}
	}
	
	/**
	 * Add a single interaction to the sharing model.  If the interaction is a
	 * container, attempt to add its contents immediately.
	 */
	private void add(Interaction i) {
		if (i instanceof Behavior) {
			// Appended at the end, so a newly added behavior never has a next top-level sibling.
			_knownBehaviors.add((Behavior) i);
		}
		_proxy.nodeAdded(
			getOrCreateId(i), this.getType(i), i.getName(), 
			this.getParentID(i), this.getNextSiblingID(i), "", 
			i.getProperties(_model.getBaseModel()), null);

		// The parent is published before its children, in content order, so each child's parent ID
		// already exists.
		if (i instanceof InteractionContainer) {
			for (Interaction child : ((InteractionContainer) i).getContents() ) {
				this.add(child);
			}
		}
	}
	
	/**
	 * Return the parent sharing-ID given an Interaction
	 * instance.  Behaviors always have the hidden root
	 * interaction as their parent.
	 */
	private String getParentID(Interaction i) {
		if (i.getParent() == null) {
			return this.getId(_root);
		} else {
			return this.getId(i.getParent());
		}
	}
	
	/**
	 * Return the type given an Interaction instance.
	 * All interaction model items are exposed as instances.
	 */
	private String getType(Interaction i) {
		return "instance";
	}
	
	/**
	 * Return the next sibling model ID, or NULL if there is
	 * no next sibling.
	 */
	private String getNextSiblingID(Interaction i) {
		InteractionContainer parent = i.getParent();

		if (parent == null) {
			// Get next topmost-level sibling
			assert(i instanceof Behavior);
			
			// indexOf matches by equals(), unlike the identity loop used for contained
			// interactions below.
			int index = _knownBehaviors.indexOf(i);
			if (index >= 0 && index + 1 < _knownBehaviors.size()) {
				return this.getId(_knownBehaviors.get(index + 1));
			}
		} else {
			List<Interaction> siblings = parent.getContents();
			Iterator<Interaction> iterator = siblings.iterator();
	
			// Can't just use indexOf() -- Interactions can be .equals() to
			// each other, and that probably isn't what we want here!
			while (iterator.hasNext()) {
				if (iterator.next() == i) {
					if (iterator.hasNext()) {
						// The element following i is its next sibling
						return this.getId(iterator.next());
					} else {
						return null; // Interaction is the last element
					}
	
				}
			}
		}
		
		// Also reached when i is not found in its parent's contents.
		return null; // Interaction is top-level and custom interactions add at end
	}
	
	/**
	 * Remove a single interaction from the model.
	 */
	private void remove(Interaction i) {
		if (i instanceof Behavior) {
			assert(_knownBehaviors.contains(i));
			// remove(Object) drops the first equal element.
			_knownBehaviors.remove(i);
		}
		
		assert(this.getId(i) != null);

		// Only the top node is deleted in the proxy, and its descendants' IDs are merely
		// forgotten. The ID must be read before forgetInteraction discards it.
		_proxy.nodeDeleted(this.getId(i));
		this.forgetInteraction(i);
	}
	
	/**
	 * Remove all interactions underneath i, then remove i
	 * ID mapping information
	 */
	private void forgetInteraction(Interaction i) {
		// Children are forgotten before their parent, depth first.
		if (i instanceof InteractionContainer) {
			for (Interaction child : ((InteractionContainer) i).getContents()) {
				this.forgetInteraction(child);
			}
		}
		
		forget(i);
	}
	
	/**
	 * The hidden "root" element of the InteractionsModel that contains top-level
	 * behaviors
	 */
	private static class FakeRootInteraction extends Interaction {

		private String _baseModelID;
		
		public FakeRootInteraction(String baseModelID) {
			_baseModelID = baseModelID;
		}
		
		@Override
		public String getName() {
			return MODEL_TYPE;
		}

		@Override
		public Map<String, Object> getProperties(com.adobe.flexbuilder.designmodel.IDesignModel model) {
			Map<String, Object> toReturn = new HashMap<String, Object>();
			
			// Expose the ID of the design model this interactions model belongs to
 			toReturn.put("baseModelID", _baseModelID);
 			
 			return toReturn;
		}

		@Override
		public void configureFromProperties(
			Map<String, Object> props,
			com.adobe.thermo.interactions.Interaction.IInteractionEditingContext context) {
			// The hidden root is never configured, classified or turned into code, so these
			// operations throw.
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean isCustom() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String toActionscriptCode() {
			throw new UnsupportedOperationException();
		}
	}
}
