/*
 * Tracks, for one MXML base model, which effect-target items differ between view states, and how
 * they differ: per-state property overrides and differences in inclusion or existence. It keeps a
 * map from each such item to an ItemDelta tree. A ModelVisitor walks the whole model, or one
 * subtree, and folds the deltas of non-target items into the delta of their nearest enclosing
 * target. While listening, the inner design-model listener turns change events into updated or
 * removed deltas. It batches every resulting notification into one asyncExec run on the workbench
 * display, wrapped in a supplemental undo transaction. Callers begin with startListening, which
 * also calls refresh, and finish with dispose; query methods return null rather than an empty
 * collection when nothing differs.
 */
package com.adobe.thermo.timeline;

import com.adobe.flexbuilder.designmodel.DesignModelEvent;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.IDesignModelListener;
import com.adobe.flexbuilder.mxmlmodel.Effect;
import com.adobe.flexbuilder.mxmlmodel.IBaseComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.IDeclarations;
import com.adobe.flexbuilder.mxmlmodel.IEffect;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IPropertyHolder;
import com.adobe.flexbuilder.mxmlmodel.IState;
import com.adobe.flexbuilder.mxmlmodel.ITransition;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexide.designitems.surface.DesignCommander;
import com.adobe.flexide.designitems.surface.DesignSurface;
import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.geometry.GeometryManager;
import com.adobe.thermo.interactions.Behavior;
import com.adobe.thermo.interactions.Interaction;
import com.adobe.thermo.interactions.InteractionsManager;
import com.adobe.thermo.interactions.InteractionsModel;
import com.adobe.thermo.interactions.PlayActionSequenceInteraction;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.undo.ThermoUndoSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.ui.PlatformUI;

/**
 * Listeners are notified of tracks, the model, the state list, transitions and action sequences,
 * always from the queued run, never directly inside a model event.
 */
public class StateDeltaModel {
	/**
	 * Construction does not attach to the model and leaves the delta map empty; startListening
	 * does both.
	 */
	public StateDeltaModel(IBaseMXMLModel model) {
		_baseModel = model;
		baseModelListener = new ModelChangeListener();
		listening = false;
		trackDeltas = new HashMap<IBaseMXMLItem, ItemDelta>();
		listeners = new ListenerList();
	}
	
	/**
	 * Stops listening before clearing _baseModel, because stopListening only detaches while the
	 * model is still set. Afterwards the query methods that check trackDeltas for null return
	 * their defaults.
	 */
	public void dispose() {
		stopListening();
		_baseModel = null;
		baseModelListener = null;
		trackDeltas = null;
		listeners.clear();
		listeners = null;
	}
	
	/**
	 * Rebuilds the map from nothing. The visitor yields one delta per legal effect target that has
	 * any delta at all, so items that are the same in every state get no entry.
	 */
	public void refresh() {
		trackDeltas.clear();
		if (_baseModel != null) {
			ModelVisitor visitor = new ModelVisitor();
			_baseModel.visit(visitor);
			for (ItemDelta delta : visitor.getDeltas()) {
				trackDeltas.put(delta.getItem(), delta);
			}
		}
	}
	
	/**
	 * Guarded by the listening flag, so repeated calls and calls after dispose do nothing.
	 */
	public void stopListening() {
		if (listening && _baseModel != null && baseModelListener != null) {
			_baseModel.removeModelListener(baseModelListener);
			listening = false;
		}
	}
	
	/**
	 * Refreshes right after attaching, so the map matches the model from the first event onward; a
	 * second call while already listening neither re-adds the listener nor refreshes.
	 */
	public void startListening() {
		if (!listening && _baseModel != null && baseModelListener != null) {
			_baseModel.addModelListener(baseModelListener);
			listening = true;
			refresh();
		}
	}
	
	/**
	 * Returns every tracked item sorted by the comparator, which puts higher offsets first:
	 * offsets 10 and 40 come out as 40, then 10. Returns null, not an empty set, when nothing is
	 * tracked.
	 */
	public Collection<IBaseMXMLItem> getChangedItems() {
		TreeSet<IBaseMXMLItem> result = null;
		if (trackDeltas != null && !trackDeltas.isEmpty()) {
			result = new TreeSet<IBaseMXMLItem>(itemComparator);
			result.addAll(trackDeltas.keySet());
		}
		return result;
	}
	
	/**
	 * Keeps only items whose delta tree has a property override naming either state, or an
	 * inclusion or existence change between them. An empty result becomes null.
	 */
	public Collection<IBaseMXMLItem> getChangedItems(String fromState, String toState) {
		TreeSet<IBaseMXMLItem> result = null;
		
		if (trackDeltas != null && !trackDeltas.isEmpty()) {
			result = new TreeSet<IBaseMXMLItem>(itemComparator);
			for (ItemDelta delta : trackDeltas.values()) {
				if(delta.hasDeltas(fromState, toState)) {
					result.add(delta.getItem());
				}
			}
			if (result.isEmpty()) {
				result = null;
			}
		}
		return result;
	}
	
	public IBaseMXMLModel getBaseModel() {
		return _baseModel;
	}
	
	/**
	 * An untracked item has no state differences, so the answer defaults to false.
	 */
	public boolean itemHasDeltas(IBaseMXMLItem item, String fromState, String toState) {
		boolean result = false;
		if (trackDeltas != null && trackDeltas.containsKey(item)) {
			result = trackDeltas.get(item).hasDeltas(fromState, toState);
		}
		return result;
	}
	
	/**
	 * An untracked item has no inclusion differences, so it is reported as included in every
	 * state.
	 */
	public boolean itemIncludedInState(IBaseMXMLItem item, String state) {
		boolean result = true;
		if (trackDeltas != null && trackDeltas.containsKey(item)) {
			result = trackDeltas.get(item).includedInState(state);
		}
		return result;
	}
	
	/**
	 * As with inclusion, an untracked item is treated as existing in every state.
	 */
	public boolean itemExistsInState(IBaseMXMLItem item, String state) {
		boolean result = true;
		if (trackDeltas != null && trackDeltas.containsKey(item)) {
			result = trackDeltas.get(item).existsInState(state);
		}
		return result;
	}
	
	/**
	 * Walks the delta tree under trackItem depth-first with an explicit stack. For each item it
	 * collects the names of properties overridden in fromState or toState, keyed by that item. For
	 * example, x overridden in "A" and alpha overridden in "C" give {item: [x]} for the pair "A"
	 * to "B". Items without matching properties are left out, and the map is null if the item is
	 * untracked or nothing matches.
	 */
	public Map<IBaseMXMLItem, Collection<String>> getChangedProperties(
																	   IBaseMXMLItem trackItem, 
																	   String fromState, 
																	   String toState) {
		Map<IBaseMXMLItem, Collection<String>> result = null;
		if (trackDeltas != null && trackDeltas.containsKey(trackItem)) {
			Stack<ItemDelta> itemsToProcess = new Stack<ItemDelta>();
			ItemDelta trackDelta = trackDeltas.get(trackItem);
			result = new HashMap<IBaseMXMLItem, Collection<String>>();
			itemsToProcess.push(trackDelta);
			while (!itemsToProcess.isEmpty()) {
				ItemDelta delta = itemsToProcess.pop();
				Set<String> properties = new HashSet<String>();
				if (delta.hasPropertyDeltas()) {
					for (PropertyDelta propertyDelta : delta.getPropertyDeltas()) {
						if (propertyDelta.hasState(fromState) || propertyDelta.hasState(toState)) {
							IBaseMXMLItem item = delta.getItem();
							String propertyName = propertyDelta.getName();
							// A property whose geometry GeometryManager reports as equal in both
							// states, against the current stateful model, is not a visible change,
							// so it is skipped.
							if (item instanceof IPropertyHolder &&
								GeometryManager.propertyEqualInStates(
																	  propertyName, 
																	  (IPropertyHolder) item, 
																	  fromState, 
																	  toState, 
																	  UIModel.getInstance().getCurrentMXMLModel())) {
								continue;
							}
							properties.add(propertyName);
						}
					}
				}
				if (!properties.isEmpty()) {
					result.put(delta.getItem(), properties);
				}
				if (delta.hasChildDeltas()) {
					itemsToProcess.addAll(delta.getChildDeltas());
				}
			}
			if (result.isEmpty()) {result = null;}
		}
		return result;
	}
	
	// ** Listener support
	
	public interface IListener {
		void tracksUpdated(Collection<IBaseMXMLItem> tracks);
		void modelUpdated(IBaseMXMLModel model);
		void stateListUpdated();
		void transitionChanged(ITransition transition);
		void allTransitionsChanged();
		void actionSequenceListUpdated();
		void actionSequenceChanged(IEffect sequence);
	}
	
	public void addListener(IListener newListener) {
		listeners.add(newListener);
	}
	
	public void removeListener(IListener listener) {
		listeners.remove(listener);
	}
	
	// ** Attribute access
	public boolean changesPending(IBaseMXMLItem track) {
		// If we're currently listening and changes are pending, remember the track so it
		// is included in the next update notification sent to listeners.
		if (_changesPending && track != null && listening) {
			additionalTracksToNotify.add(track);
		}
		return _changesPending;
	}
	
	/**
	 * Re-visits the subtree at trackItem and merges each fresh delta into the existing entry, or
	 * adds it. Entries at or under trackItem that no longer have any delta are then dropped.
	 * Returns both groups: if A and its descendant target B were tracked and now only A differs, B
	 * is removed and {A, B} is returned.
	 */
	public Collection<IBaseMXMLItem> updateTrackDelta(IBaseMXMLItem trackItem) {
		Set<IBaseMXMLItem> result = new HashSet<IBaseMXMLItem>();
		Set<IBaseMXMLItem> itemsToRemove = new HashSet<IBaseMXMLItem>();
		Set<IBaseMXMLItem> foundDeltaItems = new HashSet<IBaseMXMLItem>();
		ModelVisitor itemVisitor = new ModelVisitor();
		trackItem.visit(itemVisitor);
		for (ItemDelta delta : itemVisitor.getDeltas()) {
			IBaseMXMLItem itemToUpdate = delta.getItem();
			if (trackDeltas.containsKey(itemToUpdate)) {
				trackDeltas.get(itemToUpdate).update(delta);
			} else {
				trackDeltas.put(itemToUpdate, delta);
			}
			foundDeltaItems.add(itemToUpdate);
		}
		result.addAll(foundDeltaItems);
		// Remove old entries and add them to the changed list if no new deltas
		// were found for them.
		for (IBaseMXMLItem item : trackDeltas.keySet()) {
			if (!foundDeltaItems.contains(item) && 
				(trackItem == item || trackItem.isAncestorOf(item))) {
				itemsToRemove.add(item);
			}
		}
		result.addAll(itemsToRemove);
		for (IBaseMXMLItem item : itemsToRemove) {
			trackDeltas.remove(item);
		}
		return result;
	}
	
	
	/**
	 * Model being tracked; set to null by dispose, after which refresh and the state-name lookup
	 * skip it.
	 */
	private IBaseMXMLModel _baseModel = null;
	private ModelChangeListener baseModelListener = null;
	/**
	 * Set by modelAboutToBeChanged and always cleared at the end of modelChanged.
	 */
	private boolean _changesPending = false;
	// Store list of items to update in a set for uniqueness/speed
	private HashSet<IBaseMXMLItem> additionalTracksToNotify = new HashSet<IBaseMXMLItem>();
	private boolean listening = false;
	/**
	 * Keyed by legal effect-target items only; each value is that item's delta, including folded
	 * child deltas.
	 */
	private HashMap<IBaseMXMLItem, ItemDelta> trackDeltas = null;
	private ListenerList listeners = null;
	
	private static ItemComparator itemComparator = new ItemComparator();
	
	/**
	 * Orders by descending offset. Because TreeSet uses this comparator for identity, callers get
	 * items in reverse document order.
	 */
	private static class ItemComparator implements Comparator<IBaseMXMLItem> {
		public int compare(IBaseMXMLItem o1, IBaseMXMLItem o2) {
			return o2.getOffset() - o1.getOffset();
		}
	}
	
	
	// ** Listener utility methods
	
	private void updatedDeltas(IBaseMXMLModel changedModel, Collection<IBaseMXMLItem> changedTracks, boolean stateListChanged) {
		if (listeners != null && (changedModel != null || changedTracks != null || stateListChanged)) {
			for (Object obj : listeners.getListeners()) {
				IListener listener = (IListener) obj;
				if (stateListChanged) {listener.stateListUpdated();}
				if (changedModel != null) {listener.modelUpdated(changedModel);}
				if (changedTracks != null) {listener.tracksUpdated(changedTracks);}
			}
		}
	}

	/**
	 * Sends one transitionChanged call per listener for a single transition.
	 */
	private void updatedTransition(ITransition transition) {
		if (listeners != null) {
			for (Object obj : listeners.getListeners()) {
				IListener listener = (IListener) obj;
				listener.transitionChanged(transition);
			}
		}
	}

	private void updatedAllTransitions() {
		if (listeners != null) {
			for (Object obj : listeners.getListeners()) {
				IListener listener = (IListener) obj;
				listener.allTransitionsChanged();
			}
		}
	}
	
	private void updatedActionSequenceList() {
		if (listeners != null) {
			for (Object obj : listeners.getListeners()) {
				IListener listener = (IListener) obj;
				listener.actionSequenceListUpdated();
			}
		}
	}
	
	private void updatedActionSequence(IEffect sequence) {
		if (listeners != null) {
			for (Object obj : listeners.getListeners()) {
				IListener listener = (IListener) obj;
				listener.actionSequenceChanged(sequence);
			}
		}
	}
	
	// ** Inner classes 
	
	private class ModelChangeListener implements IDesignModelListener {
		public ModelChangeListener() {
			trackItems = new HashSet<IBaseMXMLItem>();
			checkDeletes = new HashSet<IBaseMXMLItem>();
		}
		
		/**
		 * resetRequired is sticky: once any event needs a reset it stays true until modelChanged
		 * takes the refresh path. Gathering is skipped during a reset because a full refresh
		 * replaces every delta anyway.
		 */
		public void modelAboutToBeChanged(DesignModelEvent event) {
			resetRequired = eventNeedsReset(event) || resetRequired;
			if (!resetRequired) {
				gatherTracksFromEvent(event);
			} else {
				trackItems.clear();
			}
			// Exposed through changesPending so that code running during the change can tell
			// whether tracks will be re-reported.
			_changesPending = resetRequired || (!trackItems.isEmpty() || !checkDeletes.isEmpty());
		}
		
		/**
		 * Each event classification is computed up front, before resetRequired is recomputed or
		 * any delta is touched. Processing order matters: deletions first, so removed items are
		 * not re-visited; then track updates, then re-added items, then extra tracks requested
		 * through changesPending; then queuing.
		 */
		public void modelChanged(DesignModelEvent event) {
			boolean resetStateLists = eventNeedsStateListReset(event);
			boolean resetTransitions = eventNeedsTransitionsReset(event);
			Collection<ITransition> affectedTransitions = getChangedTransitionsFromEvent(event);
			boolean resetSequenceLists = eventNeedsActionSequenceListReset(event);
			Collection<IEffect> affectedSequences = getChangedActionSequencesFromEvent(event);	
			
			resetRequired = eventNeedsReset(event) || resetRequired;
			if (!resetRequired) {
				Set<IBaseMXMLItem> updatedItems = new HashSet<IBaseMXMLItem>();
				Set<IBaseMXMLItem> readdedItems = new HashSet<IBaseMXMLItem>();
				gatherTracksFromEvent(event);
				// A deleted track still in the model afterwards, for instance a move reported as
				// delete plus add, is only reported as readded. A track that is truly gone has its
				// own delta and every descendant's delta dropped and reported, and is removed from
				// trackItems so updateTrackDelta never visits it.
				if (!checkDeletes.isEmpty()) {
					for (IBaseMXMLItem item : checkDeletes) {
						if (itemIsRemoved(item)) {
							Set<IBaseMXMLItem> itemsToRemove = new HashSet<IBaseMXMLItem>();
							if (trackDeltas.containsKey(item)) {itemsToRemove.add(item);}
							// Descendant entries are collected first and removed afterwards, which
							// avoids modifying trackDeltas during its own iteration.
							for (IBaseMXMLItem trackItem : trackDeltas.keySet()) {
								if (item.isAncestorOf(trackItem)) {
									itemsToRemove.add(trackItem);
								}
							}
							for (IBaseMXMLItem staleItem : itemsToRemove) {
								trackDeltas.remove(staleItem);
							}
							updatedItems.addAll(itemsToRemove);
							trackItems.remove(item);
						} else {
							readdedItems.add(item);
						}
					}
					checkDeletes.clear();
				}
				
				if (!trackItems.isEmpty()) {
					updatedItems.addAll(trackItems);
					// The returned set from each call covers both refreshed and dropped entries
					// under that track, so listeners learn of removals too.
					for (IBaseMXMLItem item : trackItems) {
						updatedItems.addAll(updateTrackDelta(item));
					}
					trackItems.clear();
				}
				if (!readdedItems.isEmpty()) {
					updatedItems.addAll(readdedItems);
				}
				if (!additionalTracksToNotify.isEmpty()) {
					updatedItems.addAll(additionalTracksToNotify);
					additionalTracksToNotify.clear();
				}
				if (!updatedItems.isEmpty()) {
					queueDeltaUpdate(updatedItems);
				}
				if (resetStateLists) {
					queueStateListReset();
				}
				// Each delta caches its state sets lazily, so they are cleared here once the state
				// list changed. This runs synchronously, before the queued notification reaches
				// listeners.
				if (resetStateLists) {
					for (ItemDelta delta : trackDeltas.values()) {delta.resetStateLists();}
				}
			} else {
				// A full reset discards the gathered tracks and deletes and re-arms resetRequired;
				// the queued run then refreshes and sends modelUpdated instead of per-track
				// updates.
				queueRefresh();
				trackItems.clear();
				checkDeletes.clear();
				resetRequired = false;
			}
			// A whole-list reset supersedes individual changes, so specific transitions are queued
			// only when no reset is needed; action sequences follow the same rule.
			if (resetTransitions) {
				queueTransitionListReset();
			} else if (affectedTransitions != null) {
				queueTransitionUpdate(affectedTransitions);
			}
			if (resetSequenceLists) {
				queueSequenceListReset();
			} else if (affectedSequences != null) {
				queueSequenceUpdate(affectedSequences);
			}

			// Cleared last so that changesPending reports true throughout the processing above.
			_changesPending = false;
		}
		
		/**
		 * Ignored while a refresh is pending, since the refresh rebuilds all deltas and notifies
		 * with modelUpdated.
		 */
		private void queueDeltaUpdate(Set<IBaseMXMLItem> changedItems) {
			if (!refreshPending) {
				updatedItemsPending.addAll(changedItems);
				if (!updatedItemsPending.isEmpty()) {
					runQueuedUpdates();
				}
			}
		}
		
		/**
		 * At most one state-list reset is queued per run, and none while a refresh is pending.
		 */
		private void queueStateListReset() {
			if (!refreshPending && !resetStateListPending) {
				resetStateListPending = true;
				runQueuedUpdates();
			}
		}
		
		private void queueTransitionListReset() {
			if (!resetTransitionListPending) {
				resetTransitionListPending = true;
				runQueuedUpdates();
			}
		}
		
		/**
		 * Individual transitions are dropped once a full transition-list reset is queued.
		 */
		private void queueTransitionUpdate(Collection<ITransition> transitions) {
			if (!resetTransitionListPending) {
				updatedTransitionsPending.addAll(transitions);
				if (!updatedTransitionsPending.isEmpty()) {
					runQueuedUpdates();
				}
			}
		}
		
		private void queueSequenceListReset() {
			if (!resetSequenceListPending) {
				resetSequenceListPending = true;
				runQueuedUpdates();
			}
		}
		
		private void queueSequenceUpdate(Collection<IEffect> sequences) {
			if (!resetSequenceListPending) {
				updatedSequencesPending.addAll(sequences);
				if (!updatedSequencesPending.isEmpty()) {
					runQueuedUpdates();
				}
			}
		}
		
		private void queueRefresh() {
			if (!refreshPending) {
				refreshPending = true;
				runQueuedUpdates();
			}
		}
		
		/**
		 * Coalesces bursts of model events: queuedUpdates keeps only one Runnable scheduled. Every
		 * queue call made before it runs only adds to the pending flags and sets.
		 */
		private void runQueuedUpdates() {
			if (!queuedUpdates) {
				queuedUpdates = true;
				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
					public void run() {
						// Cleared first, so that queue calls made by listeners during this run
						// schedule a fresh pass rather than being lost.
						queuedUpdates = false;
						
						// Start an undo transaction, flagged as supplemental since these
						// updates aren't user-initiated.
						ThermoUndoSystem.getInstance().beginSupplementalUndoTransaction("Updating timeline deltas");
						
						// Pending state is copied and then cleared before listeners run, so
						// changes they trigger accumulate for the next pass instead of mutating
						// the sets being delivered.
						boolean doRefresh = refreshPending;
						boolean resetTransitions = resetTransitionListPending;
						boolean resetActionSequences = resetSequenceListPending;
						boolean resetStateList = resetStateListPending;
						Set<ITransition> updatedTransitions = new HashSet<ITransition>(updatedTransitionsPending);
						Set<IEffect> updatedActionSequences = new HashSet<IEffect>(updatedSequencesPending);
						Set<IBaseMXMLItem> updatedTracks = new HashSet<IBaseMXMLItem>(updatedItemsPending);
						
						updatedItemsPending.clear();
						updatedTransitionsPending.clear();
						updatedSequencesPending.clear();
						refreshPending = false;
						resetStateListPending = false;
						resetTransitionListPending = false;
						resetSequenceListPending = false;
						
						try {
							runQueuedUpdatesNow(doRefresh, 
												resetTransitions, 
												resetActionSequences, 
												resetStateList, 
												updatedTransitions, 
												updatedActionSequences, 
												updatedTracks);
						} finally {
							// Always close the transaction.
							ThermoUndoSystem.getInstance().endSupplementalUndoTransaction();
						}
					}
				});
			}
		}
		
		/**
		 * Runs the refresh first, then transitions, then action sequences, then tracks. Track and
		 * state-list-only notifications are skipped after a refresh because modelUpdated already
		 * covered them, and the state-list flag then travels with the refresh call.
		 */
		private void runQueuedUpdatesNow(boolean doRefresh,
										 boolean resetTransitions,
										 boolean resetActionSequences,
										 boolean resetStateList,
										 Set<ITransition> updatedTransitions,
										 Set<IEffect> updatedActionSequences,
										 Set<IBaseMXMLItem> updatedTracks) {
			if (doRefresh) {
				refresh();
				updatedDeltas(_baseModel, null, resetStateList);
			}
			if (resetTransitions) {
				updatedAllTransitions();
			} else if (!updatedTransitions.isEmpty()){
				for (ITransition transition : updatedTransitions) {
					updatedTransition(transition);
				}
			}
			if (resetActionSequences) {
				updatedActionSequenceList();
			} else if (!updatedActionSequences.isEmpty()) {
				for (IEffect sequence : updatedActionSequences) {
					updatedActionSequence(sequence);
				}
			}
			if (!doRefresh) {
				if (!updatedTracks.isEmpty()) {
					updatedDeltas(null, updatedTracks, resetStateList);
				} else if (resetStateList) {
					updatedDeltas(null, null, true);
				}
			}
		}
		
		/**
		 * True while a Runnable is posted but has not yet started.
		 */
		private boolean queuedUpdates = false;
		/**
		 * When set, delta updates and state-list resets are not queued separately.
		 */
		private boolean refreshPending = false;
		private boolean resetStateListPending = false;
		private boolean resetTransitionListPending = false;
		private boolean resetSequenceListPending = false;
		private Set<IBaseMXMLItem> updatedItemsPending = new HashSet<IBaseMXMLItem>();
		private Set<ITransition> updatedTransitionsPending = new HashSet<ITransition>();
		private Set<IEffect> updatedSequencesPending = new HashSet<IEffect>();
		
		/**
		 * The removal of root <components> require a total model
		 * refresh. These components are value-added entities that
		 * don't have nice discrete entries in the model depth tree
		 * and so the elements under them must all be able to respond
		 * to tree depth changes such that the effective depth changes.
		 * It's easier to handle that with a total refresh.
		 * 
		 * @param event The model change event object 
		 */
		private boolean eventNeedsReset(DesignModelEvent event) {
			boolean result = false;
			for (DesignModelEvent.ItemEvent itemEvent : event.getItems()) {
				if (itemEvent.item != null && itemEvent.item.getDepth() == 0) {
					result = true;
					break;
				}
			}
			return result;
		}
		
		/**
		 * True when any event item is an element named "transitions".
		 */
		private boolean eventNeedsTransitionsReset(DesignModelEvent event) {
			boolean result = false;
			for (DesignModelEvent.ItemEvent itemEvent : event.getItems()) {
				IDesignItem item = itemEvent.item;
				if (item != null && item.getName() != null && "transitions".equals(item.getName().getName())) {
					result = true;
					break;
				}
			}
			return result;
		}
		
		/**
		 * True when any item is named "states", is an IState, or is a direct child of an IState,
		 * since any of these can change the set of state names.
		 */
		private boolean eventNeedsStateListReset(DesignModelEvent event) {
			boolean result = false;
			for (DesignModelEvent.ItemEvent itemEvent : event.getItems()) {
				IDesignItem item = itemEvent.item;
				if (item != null) {
					if (item.getName() != null && "states".equals(item.getName().getName())) {
						result = true;
					} else if (item instanceof IState) {
						result = true;
					} else if (item.getParentItem() instanceof IState) {
						result = true;
					}
				}
			}
			return result;
		}
		
		/**
		 * True when any item is a declarations block, a parallel effect sitting directly in
		 * declarations, or an element named "Script".
		 */
		private boolean eventNeedsActionSequenceListReset(DesignModelEvent event) {
			boolean result = false;
			for (DesignModelEvent.ItemEvent itemEvent : event.getItems()) {
				IDesignItem item = itemEvent.item;
				if (item != null) {
					if (item instanceof IDeclarations) {
						result = true;
						break;
					} else if (item instanceof IEffect && ((IEffect) item).isParallel()) {
						IEffect possibleSequence = (IEffect) item;
						if (possibleSequence.getParent() instanceof IDeclarations) {
							result = true;
							break;
						}
					} else if (item.getName() != null && "Script".equals(item.getName().getName())) {
						result = true;
						break;
					}
				}
			}
			return result;
		}
		
		/**
		 * Climbs each event item's parent chain to the nearest enclosing ITransition; returns null
		 * when no item lies inside one.
		 */
		private Collection<ITransition> getChangedTransitionsFromEvent(DesignModelEvent event) {
			Set<ITransition> result = new HashSet<ITransition>();
			
			for (DesignModelEvent.ItemEvent itemEvent : event.getItems()) {
				IDesignItem item = itemEvent.item;
				while (item != null) {
					if (item instanceof ITransition) {
						result.add((ITransition) item);
						break;
					} else {
						item = item.getParentItem();
					}
				}
			}
			
			if (result.isEmpty()) {result = null;}
			
			return result;
		}
		
		/**
		 * Finds every play-action-sequence interaction that references the sequence's ID and walks
		 * each interaction's parent chain. Each Behavior ancestor's source is mapped to the
		 * sequence's root effect. Returns an empty map when the root effect is null or the model
		 * has no interactions model.
		 */
		private Map<IDesignItem, IEffect> getActionSequenceSources(TimelineModel.ISequenceListEntry sequence) {
			IEffect rootEffect = sequence.getRootEffect();
			Map<IDesignItem, IEffect> result = new HashMap<IDesignItem, IEffect>();
			
			if (rootEffect != null) {
				InteractionsModel interactionsModel = InteractionsManager.getInstance().getModel(_baseModel);
				
				if (interactionsModel != null) {
					List<PlayActionSequenceInteraction> interactions = interactionsModel.getReferencingInteractions(sequence.getID());
					for (PlayActionSequenceInteraction interaction : interactions) {
						Interaction parent = interaction;
						
						while (parent != null) {
							if (parent instanceof Behavior) {
								result.put(((Behavior)parent).getSource(), sequence.getRootEffect());
							}
							parent = parent.getParent();
						}
					}
				}
			}
			
			return result;
		}
		
		/**
		 * Builds an index from source item to the sequences it triggers. Sequences with no source
		 * at all are added to the result unconditionally. Each event item then climbs its parents
		 * until it reaches an indexed source, adding its sequences, or reaches a parallel effect
		 * directly in declarations, adding that effect. Returns null when nothing matched.
		 */
		private Collection<IEffect> getChangedActionSequencesFromEvent(DesignModelEvent event) {
			Collection<TimelineModel.ISequenceListEntry> sequences = TimelineModel.getInstance().getActionSequences();
			Map <IDesignItem, Set<IEffect>> sources = new HashMap<IDesignItem, Set<IEffect>>();
			Set<IEffect> result = new HashSet<IEffect>();
			
			if (sequences != null) {
				for (TimelineModel.ISequenceListEntry sequence : sequences) {
					Map<IDesignItem, IEffect> sequenceSources = getActionSequenceSources(sequence);
					
					if (sequenceSources == null || sequenceSources.isEmpty()) {
						result.add(sequence.getRootEffect());
					} else {
						for (IDesignItem item : sequenceSources.keySet()) {
							if (!sources.containsKey(item)) {sources.put(item, new HashSet<IEffect>());}
							sources.get(item).add(sequenceSources.get(item));
						}
					}
				}
			}
			
			for (DesignModelEvent.ItemEvent itemEvent : event.getItems()) {
				IDesignItem item = itemEvent.item;
				while (item != null) {
					if (sources.containsKey(item)) {
						result.addAll(sources.get(item));
						break;
					} else if (item instanceof IEffect && ((IEffect) item).isParallel()) {
						IEffect possibleSequence = (IEffect) item;
						IMXMLItem sequenceParent = possibleSequence.getParent();
						if (sequenceParent instanceof IDeclarations) {
							result.add(possibleSequence);
							break;
						}
					}
					item = item.getParentItem();
				}
			}
			
			if (result.isEmpty()) {result = null;}
			
			return result;
		}
		
		/**
		 * Scan through events for identification of deltas. Need
		 * to add both any affected item at whatever level changed
		 * so that lower-level changes get picked up, and the specific
		 * track itself so that capture (in/out contents) operations
		 * work properly.
		 * 
		 * @param event The model change event object
		 */
		private void gatherTracksFromEvent(DesignModelEvent event) {
			if (event.hasItems()) {
				for (DesignModelEvent.ItemEvent itemEvent : event.getItems()) {
					IDesignItem item = itemEvent.item;
					IBaseMXMLItem trackItem = getTrackItemForItem(item);
					// Keeps trackItems minimal: a track is skipped if an ancestor track is already
					// queued, and adding a track removes any queued descendants. With B inside A,
					// queuing B and then A leaves only A, whose visit covers B.
					if (trackItem != null && !trackItems.contains(trackItem) && !setHasItemAncestor(trackItems, trackItem)) {
						removeItemDescendantsFromSet(trackItems, trackItem);
						trackItems.add(trackItem);
					}
					// Only deletions of an item that is itself a track are checked later; a
					// deleted inner item just causes its enclosing track to be re-visited.
					if (checkDeletes != null && itemEvent.type == DesignModelEvent.Type.DELETE && 
						item instanceof IBaseMXMLItem && 
						(IBaseMXMLItem) item == trackItem) {
						checkDeletes.add(trackItem);
					}
				}
			}
		}
		
		/**
		 * Starts at the parent, so the item's own presence in the set does not count as an
		 * ancestor.
		 */
		private boolean setHasItemAncestor(Set<IBaseMXMLItem> itemSet, IBaseMXMLItem item) {
			boolean result = false;
			item = item.getParent();
			
			while (item != null) {
				if (itemSet.contains(item)) {
					result = true;
					break;
				}
				item = item.getParent();
			}
			
			return result;
		}
		
		/**
		 * The walk starts at each item itself, so the ancestor is also removed if present; the
		 * caller adds it back immediately.
		 */
		private void removeItemDescendantsFromSet(Set<IBaseMXMLItem> itemSet, IBaseMXMLItem ancestor) {
			Set<IBaseMXMLItem> itemsToRemove = new HashSet<IBaseMXMLItem>();
			
			for (IBaseMXMLItem item : itemSet) {
				IBaseMXMLItem parent = item;
				
				while (parent != null) {
					if (parent == ancestor) {
						itemsToRemove.add(item);
						break;
					} else {
						parent = parent.getParent();
					}
				}
			}
			
			if (!itemsToRemove.isEmpty()) {
				itemSet.removeAll(itemsToRemove);
			}
		}
		
		/**
		 * An item counts as removed when its design model no longer contains it.
		 */
		private boolean itemIsRemoved(IBaseMXMLItem item) {
			return item.getDesignModel().contains(item) ? false : true;
		}
		
		/**
		 * Maps a stateful item to its base item, then climbs to the nearest legal effect target.
		 * Returns null when the item is neither kind or has no such ancestor.
		 */
		private IBaseMXMLItem getTrackItemForItem(IDesignItem item) {
			IBaseMXMLItem baseItem = null;
			if (item instanceof IBaseMXMLItem) {
				baseItem = (IBaseMXMLItem) item;
			} else if (item instanceof IMXMLItem) {
				baseItem = StatefulMXMLModelFactory.getBaseItem((IMXMLItem) item);
			}
			while (baseItem != null && !Effect.isLegalEffectTarget(baseItem)) {
				baseItem = baseItem.getParent();
			}
			return baseItem;
		}
		
		/**
		 * Tracks gathered across the two phases of one change; cleared after each modelChanged.
		 */
		private Set<IBaseMXMLItem> trackItems = null;
		/**
		 * Deleted track items awaiting the check in modelChanged against the model after the
		 * change.
		 */
		private Set<IBaseMXMLItem> checkDeletes = null;
		private boolean resetRequired = false;
	}
	
	/**
	 * preVisit pushes a delta for each base item, and attaches property items to the innermost
	 * open delta. postVisit pops the matching delta and, if it has any difference, saves it when
	 * the item is a legal effect target, or otherwise folds it into its parent's delta. A
	 * non-target delta with no open parent is discarded.
	 */
	private class ModelVisitor implements IDesignModel.IDesignModelVisitor {
		public ModelVisitor() {
			itemDeltas = new Stack<ItemDelta>();
			savedDeltas = new ArrayList<ItemDelta>();
		}
		
		public Collection<ItemDelta> getDeltas() {
			return savedDeltas;
		}
		
		public void postVisit(IDesignItem item) {
			// Property items never push, so their postVisit finds a different item on top and is
			// ignored.
			if (itemDeltas.size() > 0 && itemDeltas.peek().getItem() == item) {
				ItemDelta topDelta = itemDeltas.pop();
				if (topDelta.hasDeltas()) {
					if (Effect.isLegalEffectTarget(item)) {
						// top level target of the effect, stash it in
						// the savedDeltas collection
						savedDeltas.add(topDelta);
					} else if (itemDeltas.size() > 0) {
						// Not an effect target, and a parent delta
						// exists. Add this delta to that delta and
						// don't store separately.
						itemDeltas.peek().addChildDelta(topDelta);
					}
				}
			}
		}
		
		public void preVisit(IDesignItem item) {
			if (item instanceof IBaseMXMLProperty) {
				IBaseMXMLProperty property = (IBaseMXMLProperty) item;
				if (itemDeltas.size() > 0) {
					itemDeltas.peek().addPropertyDelta(property);
				}
			} else if (item instanceof IBaseMXMLItem) {
				itemDeltas.push(new ItemDelta((IBaseMXMLItem) item));
			}
		}
		
		private Stack<ItemDelta> itemDeltas = new Stack<ItemDelta>();
		private List<ItemDelta> savedDeltas = new ArrayList<ItemDelta>();
	}
	
	private class ItemDelta {
		/**
		 * The label is read from a private design-time attribute and compared in update, so a
		 * label edit alone counts as a change.
		 */
		public ItemDelta(IBaseMXMLItem item) {
			assert item != null;
			_item = item;
			if (_item instanceof IInstance) {
				_itemLabel = ((IInstance) _item).getPrivateAttribute("http://ns.adobe.com/fxg/2008/dt", 
																	 "userLabel");
			}
		}
		
		/**
		 * Clears the cached state sets; the next inclusion or existence query recomputes them from
		 * the item.
		 */
		public void resetStateLists() {
			allStates = null;
			extantStates = null;
			includedStates = null;
		}
		
		/**
		 * Merges a freshly visited delta for the same item: matching children and properties are
		 * updated recursively, new ones are added, missing ones are removed, and the label is
		 * replaced. Returns true if anything changed. Cached state sets are always reset, because
		 * inclusion may change even when nothing else does.
		 */
		public boolean update(ItemDelta newDelta) {
			boolean result = false;
			
			assert this._item == newDelta._item;
			
			if (_childDeltas == null) {
				if (newDelta._childDeltas != null) {
					_childDeltas = new HashMap<IBaseMXMLItem, ItemDelta>();
					_childDeltas.putAll(newDelta._childDeltas);
					result = true;
				}
			} else if (newDelta._childDeltas != null) {
				Set<IBaseMXMLItem> keysToRemove = new HashSet<IBaseMXMLItem>();
				for (Map.Entry<IBaseMXMLItem, ItemDelta> entry : newDelta._childDeltas.entrySet()) {
					if (_childDeltas.containsKey(entry.getKey())) {
						result = _childDeltas.get(entry.getKey()).update(entry.getValue()) || result;
					} else {
						_childDeltas.put(entry.getKey(), entry.getValue());
						result = true;
					}
				}
				for (IBaseMXMLItem key : _childDeltas.keySet()) {
					if (!newDelta._childDeltas.containsKey(key)) {
						keysToRemove.add(key);
					}
				}
				if (!keysToRemove.isEmpty()) {
					_childDeltas.keySet().removeAll(keysToRemove);
					result = true;
				}
			} else {
				_childDeltas.clear();
				_childDeltas = null;
				result = true;
			}
			
			
			if (_propertyDeltas != null) {
				if (newDelta._propertyDeltas != null) {
					Set<String> keysToRemove = new HashSet<String>();
					for (Map.Entry<String, PropertyDelta> entry : newDelta._propertyDeltas.entrySet()) {
						if (_propertyDeltas.containsKey(entry.getKey())) {
							result = _propertyDeltas.get(entry.getKey()).update(entry.getValue()) || result;
						} else {
							_propertyDeltas.put(entry.getKey(), entry.getValue());
							result = true;
						}
					}
					for (String key : _propertyDeltas.keySet()) {
						if (!newDelta._propertyDeltas.containsKey(key)) {
							keysToRemove.add(key);
						}
					}
					if (!keysToRemove.isEmpty()) {
						_propertyDeltas.keySet().removeAll(keysToRemove);
						result = true;
					}
				} else {
					_propertyDeltas.clear();
					_propertyDeltas = null;
					result = true;
				}
			} else if (newDelta._propertyDeltas != null) {
				_propertyDeltas = newDelta._propertyDeltas;
				result = true;
			}
			
			
			if ((_itemLabel == null && newDelta._itemLabel != null) ||
				(_itemLabel != null && !_itemLabel.equals(newDelta._itemLabel))) {
				_itemLabel = newDelta._itemLabel;
				result = true;
			}
			
			resetStateLists();
			
			return result;
		}
		
		/**
		 * True when the item has any child delta, any property override, or any state in which it
		 * is not both extant and included.
		 */
		public boolean hasDeltas() {
			if ((_childDeltas != null && _childDeltas.size() > 0) ||
				(_propertyDeltas != null && _propertyDeltas.size() > 0) ||
				hasInclusionDeltas()) {
				return true;
			} else {
				return false;
			}
		}
		
		/**
		 * Checks in order: own property overrides naming either state, then inclusion or existence
		 * flips between them, then each child delta recursively; it stops at the first hit.
		 */
		public boolean hasDeltas(String fromState, String toState) {
			boolean result = false;
			if (_propertyDeltas != null) {
				for (PropertyDelta propertyDelta : _propertyDeltas.values()) {
					Collection<String> states = propertyDelta.getStates();
					if (states.contains(fromState) || states.contains(toState)) {
						result = true;
						break;
					}
				}
			}
			if (!result) {
				result = hasInclusionDeltas(fromState, toState);
			}
			if (!result && _childDeltas != null) {
				for (ItemDelta itemDelta : _childDeltas.values()) {
					if (itemDelta.hasDeltas(fromState, toState)) {
						result = true;
						break;
					}
				}
			}
			return result;
		}
		
		public boolean includedInState(String state) {
			calcStateInclusion();
			return includedStates.contains(state);
		}
		
		public boolean existsInState(String state) {
			calcStateExistence();
			return extantStates.contains(state);
		}
		
		public void addChildDelta(ItemDelta childDelta) {
			if (childDelta != null && childDelta.hasDeltas()) {
				if (_childDeltas == null) {
					_childDeltas = new HashMap<IBaseMXMLItem, ItemDelta>();
				}
				_childDeltas.put(childDelta._item, childDelta);
			}
		}
		
		public boolean hasChildDeltas() {
			if (_childDeltas != null && !_childDeltas.isEmpty()) {
				return true;
			} else {
				return false;
			}
		}
		
		public Collection<ItemDelta> getChildDeltas() {
			return _childDeltas.values();
		}
		
		/**
		 * Records only overrides that are tied to a state and differ from the base value.
		 * Overrides of the same property in several states share one entry: width in "A" and width
		 * in "B" give one "width" delta with states {A, B}. The TreeMap keeps names sorted.
		 */
		public void addPropertyDelta(IBaseMXMLProperty property) {
			if (propertyHasDelta(property)) {
				boolean added = false;
				PropertyDelta delta = new PropertyDelta(property);
				if (_propertyDeltas == null) {
					_propertyDeltas = new TreeMap<String, PropertyDelta>();
				}
				if (_propertyDeltas.containsKey(delta._name)) {
					for (String state : delta.getStates()) {
						_propertyDeltas.get(delta._name).addState(state);
					}
					added = true;
				}
				if (!added) {
					_propertyDeltas.put(delta._name, delta);
				}
			}
		}
		
		public boolean hasPropertyDeltas() {
			if (_propertyDeltas != null && !_propertyDeltas.isEmpty()) {
				return true;
			} else {
				return false;
			}
		}
		
		public Collection<PropertyDelta> getPropertyDeltas() {
			return _propertyDeltas.values();
		}
		
		public IBaseMXMLItem getItem() {
			return _item;
		}
		
		/**
		 * False only when the item exists in, and is included in, every state of the root
		 * component.
		 */
		public boolean hasInclusionDeltas() {
			calcStateInclusion();
			calcStateExistence();
			return extantStates.containsAll(allStates) && includedStates.containsAll(allStates) ?
				false : true;
		}
		
		public boolean hasInclusionDeltas(String fromState, String toState) {
			return (hasExplicitInclusionDelta(fromState, toState) || hasExtantInclusionDelta(fromState, toState)) ?
				true : false;
		}
		
		/**
		 * XOR: included in "A" but not "B" gives true; included in both, or in neither, gives
		 * false.
		 */
		public boolean hasExplicitInclusionDelta(String fromState, String toState) {
			calcStateInclusion();
			boolean fromStateIncluded = includedStates.contains(fromState);
			boolean toStateIncluded = includedStates.contains(toState);
			return fromStateIncluded ^ toStateIncluded;
		}
		
		public boolean hasExtantInclusionDelta(String fromState, String toState) {
			calcStateExistence();
			boolean fromStateExtant = extantStates.contains(fromState);
			boolean toStateExtant = extantStates.contains(toState);
			return fromStateExtant ^ toStateExtant;
		}
		
		/**
		 * State names declared on the root component. Returns null when there is no model or the
		 * root is not a component instance.
		 */
		private Set<String> getAllStates() {
			Set<String> result = null;
			
			if (_baseModel != null) {
				IBaseMXMLItem root = _baseModel.getRoot();
				if (root instanceof IBaseComponentInstance) {
					result = new HashSet<String>();
					for (IState state : ((IBaseComponentInstance) root).getStates()) {
						result.add(state.getStateName());
					}
				}
			}
			
			return result;
		}
		
		/**
		 * Lazy: allStates and includedStates are computed together, once, until resetStateLists
		 * clears them.
		 */
		private void calcStateInclusion() {
			if (includedStates == null) {
				allStates = getAllStates();
				includedStates = _item.getIncludedStates(allStates);
			}
		}
		
		private void calcStateExistence() {
			if (extantStates == null) {
				extantStates = _item.getExtantStates();
			}
		}
		
		/**
		 * A property without a state name is a base value, not an override, so it never counts as
		 * a delta.
		 */
		private boolean propertyHasDelta(IBaseMXMLProperty property) {
			boolean result = false;
			String state = property.getState();
			if (state != null && state.length() > 0) {
				String propertyName = property.getPropertyName();
				Object propertyValue = property.getValue();
				result = !deltaIsMoot(propertyName, propertyValue);
			}
			return result;
		}
		
		/**
		 * An override is moot when it equals the item's base value. When the base has none, it is
		 * compared with the default reported by the commander of the active art-board surface, for
		 * the stateful item in the current model. If no default is available the override always
		 * counts.
		 */
		private boolean deltaIsMoot(String propertyName, Object propertyValue) {
			boolean result = false;
			if (_item instanceof IPropertyHolder) {
				Object rootValue = ((IPropertyHolder) _item).getPropertyValue(propertyName);
				if (rootValue != null) {
					result = rootValue.equals(propertyValue); 
				} else {
					IStatefulMXMLModel currentStatefulModel = UIModel.getInstance().getCurrentMXMLModel();
					IMXMLItem currentStatefulItem = currentStatefulModel != null ?
							currentStatefulModel.getStatefulItem(_item) : null;
							String effectiveDefault = currentStatefulItem != null ?
									getEffectiveDefault(currentStatefulItem, propertyName) : null;
							
									if (effectiveDefault != null) {
										result = effectiveDefault.equals(propertyValue);
									}
				}
			}
			return result;
		}		
		
		private String getEffectiveDefault(IMXMLItem item, String propertyName) {
			ArtBoardPart artBoard = ArtBoardPart.getCurrentInstance();
			DesignSurface surface = artBoard != null ? artBoard.getActiveSurface() : null;
			DesignCommander commander = surface != null ? surface.getCommander() : null;
			return commander != null ? commander.getItemAttributeDefault(item, propertyName) : null;
		}
		
		private IBaseMXMLItem _item;
		private String _itemLabel;
		private Map<String, PropertyDelta> _propertyDeltas;
		private Map<IBaseMXMLItem, ItemDelta> _childDeltas;
		private Set<String> extantStates = null;
		private Set<String> includedStates = null;
		private Set<String> allStates = null;
	}
	
	/**
	 * One overridden property name and the set of state names it is overridden in.
	 */
	private class PropertyDelta {
		public PropertyDelta(IBaseMXMLProperty property) {
			_name = property.getPropertyName();
			addState(property.getState());
		}
		
		/**
		 * Replaces the state set when it differs from the new one, and returns whether it did.
		 */
		public boolean update(PropertyDelta newDelta) {
			boolean result = false;
			
			assert _name == null && newDelta._name == null || 
				   (_name != null && _name.equals(newDelta._name));
			
			if (_states == null) {
				if (newDelta._states != null) {
					_states = new HashSet<String>();
					_states.addAll(newDelta._states);
					result = true;
				}
			} else if (!_states.equals(newDelta._states)) {
				_states.clear();
				_states.addAll(newDelta._states);
				result = true;
			}
			
			return result;
		}
		
		/**
		 * Null state names are ignored; the set is created on first use.
		 */
		public void addState(String state) {
			if (state != null) {
				if (_states == null) {
					_states = new HashSet<String>();
				}
				_states.add(state);
			}
		}
		
		public Collection<String> getStates() {
			return _states;
		}
		
		public boolean hasState(String state) {
			return _states.contains(state);
		}
		
		public String getName() {
			return _name;
		}
		
		private String _name;
		private Set<String> _states;
	}
}
