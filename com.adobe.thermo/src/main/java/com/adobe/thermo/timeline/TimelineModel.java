/*
 * Keeps the timeline panel's picture of the open document in one shared instance: cached, sorted
 * lists of state-to-state transitions and action sequences, the current selection of those
 * timelines and of effect bars, and one StateDeltaModel per document on the design stack.
 * Design-stack listeners swap the current models, pushing the outgoing delta model on a stack and
 * popping it back later. Delta-model callbacks throw away the cached lists, save the selection as
 * state names or IDs, rebuild and restore it. The nested Commands class is the JavaScript face of
 * all this: it turns entries into map-based info objects and wraps edits in edit batches on the
 * stateful model. Every selection change notifies TimelineModelInterface and refreshes the two
 * menu items.
 */
package com.adobe.thermo.timeline;

import com.adobe.flexbuilder.codemodel.common.ITypeConstants;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.DataBindingUtils;
import com.adobe.flexbuilder.mxmlmodel.Effect;
import com.adobe.flexbuilder.mxmlmodel.IBaseComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IEffect;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstanceHolder;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.IPropertyHolder;
import com.adobe.flexbuilder.mxmlmodel.ISelectionManager;
import com.adobe.flexbuilder.mxmlmodel.IState;
import com.adobe.flexbuilder.mxmlmodel.ITransition;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.util.Pair;
import com.adobe.flexbuilder.utils.osnative.PlayerControl;
import com.adobe.flexide.fcproject.FCPropertiesInfo;
import com.adobe.flexide.playerview.PlayerStageViewer;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.chrome.ThermoPanelChrome;
import com.adobe.thermo.core.Command;
import com.adobe.thermo.core.ListItemsAreSharedObjects;
import com.adobe.thermo.core.RemoteFunction;
import com.adobe.thermo.core.Synchronous;
import com.adobe.thermo.core.flashviews.FlashViewIds;
import com.adobe.thermo.core.importrepair.ImportRepairToken;
import com.adobe.thermo.core.menus.ContextMenu;
import com.adobe.thermo.core.remoteobject.IRemoteObjectImplementation;
import com.adobe.thermo.core.workspace.IDesignStackFrame;
import com.adobe.thermo.core.workspace.IDesignStackListener;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.geometry.GeometryManager;
import com.adobe.thermo.interfaces.TimelineModelInterface;
import com.adobe.thermo.modelmanipulation.editconflictmanager.EditConflictManager;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.preferences.DSMASettingPrefs;
import com.adobe.thermo.propertiespanel.PropertyInfo;
import com.adobe.thermo.undo.IEditStateSnapshotGenerator;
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
import java.util.TreeSet;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

/**
 * A model that keeps track of all of the interesting aspects of Interaction
 * Design in Flash.
 * 
 */
public class TimelineModel
{
	//
	// Private members
	//

	private TreeSet<ITransitionListEntry> transitions= null;
	/**
	 * Built on demand by getActionSequences from the effects in the declarations tag and sorted by
	 * SequenceComparator; it stays null while the document has no such effects, and
	 * clearActionSequencesList sets it back to null.
	 */
	private TreeSet<ISequenceListEntry> actionSequences= null;
	/**
	 * Transition selection. Most paths store null rather than an empty list when nothing is
	 * selected. It is kept exclusive with selectedActionSequences: selecting one kind drops the
	 * other.
	 */
	private List<ITransitionListEntry> selectedTransitions= null;
	private List<ISequenceListEntry> selectedActionSequences= null;
	/**
	 * setSelectedEffectBars(null) leaves this as an empty list, while clearSelection sets it to
	 * null, so callers test for both.
	 */
	private List<IEffectBar> selectedEffectBars = null;
	/**
	 * Names of a transition that setSelectedTransitionByStateName could not find.
	 * saveSelectedTransitions and selectStateTransition use them to select that transition once it
	 * exists. Any other explicit selection clears them.
	 */
	private String pendingSelectionFromState= null;
	private String pendingSelectionToState= null;
	/**
	 * Held as from/to name pairs rather than entries, because the entries are disposed and rebuilt
	 * between save and restore. restoreSelectedTransitions nulls it whether or not the restore
	 * succeeds.
	 */
	private List<Pair<String, String>> savedTransitionSelection= null;
	/**
	 * Saved sequence IDs. Besides saveSelectedActionSequences, Commands.setSelectedActionSequence
	 * fills it with an ID that has no entry yet, so the next restore can pick it up.
	 */
	private List<String> savedActionSequenceSelection= null;
	/**
	 * The stateful and base models are read from UIModel at construction and replaced by the
	 * design-stack listener whenever the current document changes.
	 */
	private IStatefulMXMLModel currentStatefulModel= null;
	private IBaseMXMLModel currentBaseModel= null;
	/**
	 * The delta model for currentBaseModel; it raises the IListener callbacks that invalidate the
	 * cached lists.
	 */
	private StateDeltaModel currentDeltaModel= null;
	/**
	 * framePushed pushes the outgoing delta model and framePopped pops it back, so the stack
	 * nesting follows the design stack. It is cleared when no document is left.
	 */
	private Stack<StateDeltaModel> savedDeltaModels= null;
	/**
	 * A single listener object, moved from one delta model to another as documents are pushed and
	 * popped.
	 */
	private StateDeltaModel.IListener currentDeltaModelListener= null;
	/**
	 * Remembered so that delta models created or restored later start or stop listening to match
	 * the last enableStateDifferencing call.
	 */
	private boolean stateDeltasEnabled= true;
	/**
	 * Total time that smoothTracks splits among the bar groups; setSmoothOptions replaces it
	 * before each smoothing run requested by Commands.
	 */
	private int smoothOptionDuration= 500;
	/**
	 * When true, smoothTracks plays fade-out, other and fade-in bars one after another instead of
	 * all starting at zero.
	 */
	private boolean smoothOptionStagger= false;
	/**
	 * When true, smoothTracks rewrites every bar's timing, not just bars that support duration and
	 * have none set.
	 */
	private boolean smoothOptionOverwrite= false;
	
	/**
	 * Gates the repeat, interruption and auto-reverse properties that Commands offers for a
	 * selected timeline.
	 */
	private static final boolean kEnableRootTimelineProperties= true;

	/**
	 * Comparators hold no state, so one shared instance of each serves every TreeSet the model
	 * builds.
	 */
	private static TransitionComparator transitionComparator= new TransitionComparator();
	private static SequenceComparator sequenceComparator= new SequenceComparator();
	/**
	 * Registered with the undo system in the constructor so undo and redo can capture and restore
	 * the timeline selection.
	 */
	private static SelectionSnapshotGenerator snapshotGenerator=
		new SelectionSnapshotGenerator();
		
	//
	// Public typedefs
	//

	//
	// Transition information that can be send to JavaScript
	//
	public static abstract class TransitionInfo
		extends HashMap<String, Object>
	{
		/**
		 * Needed because HashMap is Serializable; the info classes add no serialized fields of
		 * their own.
		 */
		private static final long serialVersionUID= 1L;

		/**
		 * Subclasses fill the map entries sent to JavaScript and implement these typed getters for
		 * Java callers; selectStateTransition, for one, matches on getFromState and getToState.
		 */
		public abstract String getFromState();
		public abstract String getToState();
		public abstract boolean getIsDefined();
	}

	//
	// Sequence information that can be sent to JavaScript
	//
	public static abstract class SequenceInfo
		extends HashMap<String, Object>
	{
		private static final long serialVersionUID= 1L;

		public abstract String getID();
		public abstract int getDuration();
	}

	//
	// Track information that can be sent to JavaScript
	//
	public static abstract class TrackInfo
		extends HashMap<String, Object>
	{
		private static final long serialVersionUID= 1L;

		/**
		 * Commands.getEffectBarTargetID reads getTargetID from a track's info to answer
		 * JavaScript.
		 */
		public abstract IMXMLItem getTarget();
		public abstract String getTargetID();
		public abstract String getTargetClass();
		public abstract String getModelID();
	}
	
	/**
	 * Map form of one effect bar's timing and identity, returned to JavaScript by
	 * Commands.getEffectBarData.
	 */
	public static abstract class EffectBarInfo
		extends HashMap<String, Object>
	{
		private static final long serialVersionUID= 1L;

		public abstract int getStartDelay();
		public abstract boolean supportsDuration();
		public abstract int getDuration();
		public abstract boolean supportsRepeat();
		public abstract int getRepeatDelay();
		public abstract int getRepeatCount();
		public abstract String getFriendlyName();
		public abstract boolean getIsAutomatic();
		public abstract boolean getIsVirtual();
		public abstract String getEditorID();
	}

	/**
	 * Returns the singleton TimelineModel, creating it on first use.
	 */
	public static TimelineModel getInstance()
	{
		// The first call runs the private constructor, which reads the current models from UIModel
		// and registers every listener; later calls return the same object.
		if (_instance == null)
			_instance= new TimelineModel();

		return _instance;
	}

	/**
	 * Returns the effective alpha of the effect item with respect to the given
	 * state. For example, if an item's alpha property is 0.25 and its visible
	 * property is true, then its alpha value is 0.25 and this function will
	 * return 0.25. If the item's visible property is false, its alpha value is
	 * 0, regardless of what that property is set to.
	 * 
	 * @param item The item whose alpha we want to compute.
	 * @param state The state in which to compute the effective alpha.
	 * @return The effective alpha value.
	 */
	public static float getEffectiveAlpha(IBaseMXMLItem item, String state)
	{
		// Items that are not property holders have no alpha or visibility to read, so they count
		// as fully opaque.
		float result= 1.0f;
		if (item instanceof IPropertyHolder)
		{
			// Get the alpha and visible property values of the given item.
			IStatefulMXMLModel currentStatefulModel=
				UIModel.getInstance().getCurrentMXMLModel();
			// visible is resolved for the given state through GeometryManager against UIModel's
			// current stateful model, so state overrides are taken into account.
			String visString= GeometryManager.getEffectivePropertyValueInState(
				"visible", (IPropertyHolder) item, state, currentStatefulModel);
			// A missing or empty visible value counts as visible, as does "true"; any other
			// string, such as "false", gives 0.
			if ((visString == null) || (visString.length() == 0) || visString.equals("true"))
			{
				// Visible. Get the alpha value of the given item.
				String alphaString= GeometryManager.getEffectivePropertyValueInState(
					"alpha", (IPropertyHolder) item, state, currentStatefulModel);
				// Example: alpha "0.25" gives 0.25; an empty or missing alpha keeps 1.0; "abc"
				// throws NumberFormatException and falls back to 1.0.
				try
				{
					if ((alphaString != null) && (alphaString.length() > 0))
						result= Float.parseFloat(alphaString);
				}
				catch (NumberFormatException e)
				{
					// Ignore. we'll use 1.0f instead.
					result= 1.0f;
				}
			}
			else
			{
				// The element is not visible so its effective alpha value is 0.
				result= 0.0f;
			}
		}

		return result;
	}

	/**
	 * The flag takes effect on the current delta model at once and is also stored, so delta models
	 * created or restored later follow it.
	 */
	public void enableStateDifferencing(boolean enabled)
	{
		stateDeltasEnabled= enabled;
		if (currentDeltaModel != null)
		{
			if (enabled)
				currentDeltaModel.startListening();
			else
				currentDeltaModel.stopListening();
		}
	}
	
	/**
	 * true returns the base model and false the stateful one; either can be null when no document
	 * is open.
	 */
	public IMXMLModel getMXMLModel(boolean base)
	{
		return (base ? currentBaseModel : currentStatefulModel);
	}
	
	/**
	 * Returns null when there is no base model or its root is not a component instance. Otherwise
	 * it returns state names in the root's state order, and the list can be empty.
	 */
	public Collection<String> getStates()
	{
		List<String> result= null;
		if (currentBaseModel != null)
		{
			IBaseMXMLItem rootItem= currentBaseModel.getRoot();
			if (rootItem instanceof IBaseComponentInstance)
			{
				IBaseComponentInstance component= (IBaseComponentInstance)rootItem;
				List<IState> states= component.getStates();
				result= new ArrayList<String>(states.size());
				for (IState state : states)
					result.add(state.getStateName());
				
				return result;
			}
		}
		
		return result;
	}
	
	/**
	 * Built once on demand and cached until clearTransitionsList nulls it. The result is null when
	 * no document is open or the root has no state list.
	 */
	public Collection<ITransitionListEntry> getTransitions()
	{
		if ((transitions == null) && (currentBaseModel != null))
		{
			Collection<String> stateNames= getStates();
			if (stateNames != null)
			{
				// Build the list of transition entries, one for each ordered pair of states.
				int fromStateIndex= 0;
				int toStateIndex= 0;
				// The TreeSet sorts by the indices set below, so iteration follows state order.
				// For states A, B, C the entries come out A→B, A→C, B→A, B→C, C→A, C→B; n states
				// give n*(n-1) entries.
				transitions= new TreeSet<ITransitionListEntry>(transitionComparator);
				for (String fromState : stateNames)
				{
					toStateIndex= 0;
					for (String toState : stateNames)
					{
						// Create a transition for every possible from/to combination in our list of states.
						if (fromState != toState)
						{
							// Create a transition item entry
							TransitionListEntry newEntry=
								new TransitionListEntry(currentBaseModel, fromState, toState);
							// The primary index is the from state's position in getStates and the
							// secondary index the to state's position; TransitionComparator
							// compares these before any names.
							newEntry.setSortIndex(fromStateIndex, toStateIndex);
							
							// Add it to our list
							transitions.add(newEntry);
						}
						
						// Incremented even when the pair is skipped, so the index stays equal to
						// the state's position in the list.
						toStateIndex++;
					}
					fromStateIndex++;
				}
			}
		}

		return transitions;
	}

	/**
	 * Only IEffect instances in the declarations tag become entries. The set is created on the
	 * first one found, so a null result means no document or no such effects.
	 */
	public Collection<ISequenceListEntry> getActionSequences()
	{
		if ((actionSequences == null) && (currentBaseModel != null))
		{
			IInstanceHolder declarations=
				currentBaseModel.getDeclarationsTag();
			if (declarations != null)
			{
				List <? extends IInstance> instances=
					declarations.getInstances();
				for (IInstance instance : instances)
				{
					if (instance instanceof IEffect)
					{
						if (actionSequences == null)
							actionSequences= new TreeSet<ISequenceListEntry>(sequenceComparator);
						actionSequences.add(new SequenceListEntry((IEffect)instance));
					}
				}
			}
		}
		
		return actionSequences;
	}
	
	/**
	 * Replaces the whole transition selection with those given entries found in the current
	 * transitions set and ignores the rest. The first kept entry is focused, and changeStates is
	 * passed to focusTransition. With no document it returns early: the selection stays as it was
	 * and no one is notified.
	 */
	public void setSelectedTransitions(Collection<ITransitionListEntry> entries, boolean changeStates)
	{
		// Reset the selection and make sure we've got the transitions (none without a document).
		if (getTransitions() == null)
			return;
		pendingSelectionFromState= null;
		pendingSelectionToState= null;
		if ((selectedActionSequences != null) &&
			!selectedActionSequences.isEmpty())
		{
			// Selecting transitions drops any action-sequence selection, keeping the two kinds
			// exclusive.
			selectedActionSequences= null;
		}
		// The list is reused when present, so callers holding it from getSelectedTransitions see
		// it change.
		if (selectedTransitions == null)
			selectedTransitions= new ArrayList<ITransitionListEntry>();
		else
			selectedTransitions.clear();
		
		// Select the given entries if they're valid for this model.
		for (ITransitionListEntry entry : entries)
			if (transitions.contains(entry))
				selectedTransitions.add(entry);
		
		// If we don't have any selected transitions, then reset the list to null,
		// otherwise send a focus event.
		if (selectedTransitions.isEmpty())
			selectedTransitions= null;
		else
			focusTransition(selectedTransitions.get(0), changeStates);

		// Notify listeners
		TimelineModelInterface.getInstance().listSelectionChanged();
		// Both menu items depend on the current selection, so their UI is refreshed after every
		// selection change.
		AddSelectionToTimelineMenuItem.getInstance().updateUI();
		SmoothTransitionMenuItem.getInstance().updateUI();
	}
	
	/**
	 * Matches by exact from and to names and always lets focusTransition change the viewed state.
	 * If no entry matches, for example a state that is not yet in the model, the names are kept as
	 * a pending selection for the next rebuild.
	 */
	public void setSelectedTransitionByStateName(String fromState, String toState)
	{
		// Reset the selection and make sure we've got the transitions (none without a document).
		if (getTransitions() == null)
			return;
		pendingSelectionFromState= null;
		pendingSelectionToState= null;
		if ((selectedActionSequences != null) &&
			!selectedActionSequences.isEmpty())
		{
			selectedActionSequences= null;
		}
		if (selectedTransitions == null)
			selectedTransitions= new ArrayList<ITransitionListEntry>();
		else
			selectedTransitions.clear();
		
		// Select the transition matching the given state names.
		for (ITransitionListEntry entry : transitions)
		{
			if (entry.getFromState().equals(fromState) && entry.getToState().equals(toState))
			{
				selectedTransitions.add(entry);
				break;
			}
		}
		
		// If we don't have any selected transitions, then reset the list to null,
		// otherwise send a focus event.
		if (selectedTransitions.isEmpty())
			selectedTransitions= null;
		else
			focusTransition(selectedTransitions.get(0), true);

		// If nothing selected it will be selected next time the states or actions change
		if (selectedTransitions == null)
		{
			// Set after the notifications' inputs are decided but before they are sent, so
			// listeners querying the model already see the pending names.
			pendingSelectionFromState= fromState;
			pendingSelectionToState= toState;
		}
		
		// Notify listeners
		TimelineModelInterface.getInstance().listSelectionChanged();
		AddSelectionToTimelineMenuItem.getInstance().updateUI();
		SmoothTransitionMenuItem.getInstance().updateUI();
	}
	
	/**
	 * Adds to the selection instead of replacing it. focusTransition runs only when the entry
	 * becomes the sole selection, so Ctrl-style additions do not move the viewed state. An entry
	 * missing from the list changes nothing, but listeners are still notified.
	 */
	public void selectTransition(ITransitionListEntry entry, boolean selectFirstState)
	{
		// Reset the selection and make sure we've got the transitions (none without a document).
		if (getTransitions() == null)
			return;
		pendingSelectionFromState= null;
		pendingSelectionToState= null;
		if ((selectedActionSequences != null) &&
			!selectedActionSequences.isEmpty())
		{
			selectedActionSequences= null;
		}
		
		// Select the given entry if it is valid for this model.
		if ((transitions != null) && transitions.contains(entry))
		{
			if (selectedTransitions == null)
				selectedTransitions= new ArrayList<ITransitionListEntry>();
			// Guards against adding the same entry twice when it is clicked again.
			if (!selectedTransitions.contains(entry))
				selectedTransitions.add(entry);
		}
		
		// Indicate that something has been selected.
		if (selectedTransitions != null && selectedTransitions.size() == 1)
			focusTransition(entry, selectFirstState);

		// Notify listeners
		TimelineModelInterface.getInstance().listSelectionChanged();
		AddSelectionToTimelineMenuItem.getInstance().updateUI();
		SmoothTransitionMenuItem.getInstance().updateUI();
	}
	
	/**
	 * Convenience form that lets focusTransition switch the viewed state to the entry's from
	 * state.
	 */
	public void selectTransition(ITransitionListEntry entry)
	{
		selectTransition(entry, true);
	}
	
	/**
	 * Leaves an empty list rather than null when the last entry is removed. In that case the
	 * TransitionManager selection is cleared so nothing stays highlighted.
	 */
	public void deselectTransition(ITransitionListEntry entry)
	{
		pendingSelectionFromState= null;
		pendingSelectionToState= null;
		if (selectedTransitions != null)
			selectedTransitions.remove(entry);
		if ((selectedTransitions == null) || selectedTransitions.isEmpty())
			TransitionManager.getInstance().selectionManager.clearSelection();
		
		// Notify listeners
		TimelineModelInterface.getInstance().listSelectionChanged();
		AddSelectionToTimelineMenuItem.getInstance().updateUI();
		SmoothTransitionMenuItem.getInstance().updateUI();
	}
	
	public Collection<ITransitionListEntry> getSelectedTransitions()
	{
		return selectedTransitions;
	}
	
	/**
	 * Transitions take precedence: sequences are checked only when no transition is selected. The
	 * result is true as soon as any selected timeline has a track with at least one bar that
	 * supports duration.
	 */
	public boolean canSmoothSelection()
	{
		boolean result= false;
		
		// First look for transitions
		Collection<ITransitionListEntry> selectedEntries= getSelectedTransitions();
		if ((selectedEntries != null) && !selectedEntries.isEmpty())
		{
			for (ITransitionListEntry entry : selectedEntries)
			{
				result= canSmoothTransition(entry);
				if (result)
					break;
			}
		}
		else
		{
			// Nope, look for action sequences instead.
			Collection<ISequenceListEntry> selectedActionSequenceEntries=
				getSelectedActionSequences();
			if ((selectedActionSequenceEntries != null) &&
				!selectedActionSequenceEntries.isEmpty())
			{
				for (ISequenceListEntry entry : selectedActionSequenceEntries)
				{
					result= canSmoothActionSequence(entry);
					if (result)
						break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Uses the same precedence as canSmoothSelection. All selected timelines are smoothed inside
	 * one edit batch on the stateful model, and finally closes the batch even when smoothing
	 * throws. smoothTracks opens its own nested batch on the base model.
	 */
	public void smoothSelection()
	{
		// First look for transitions
		Collection<ITransitionListEntry> selectedEntries= getSelectedTransitions();
		if ((selectedEntries != null) && !selectedEntries.isEmpty())
		{
			currentStatefulModel.beginEditBatch();
			try
			{
				for (ITransitionListEntry entry : selectedEntries)
					smoothTransition(entry);
			} finally
			{
				currentStatefulModel.endEditBatch();
			}
		}
		else
		{
			// Nope, look for action sequences instead.
			Collection<ISequenceListEntry> selectedActionSequenceEntries=
				getSelectedActionSequences();
			if ((selectedActionSequenceEntries != null) &&
				!selectedActionSequenceEntries.isEmpty())
			{
				currentStatefulModel.beginEditBatch();
				try
				{
					for (ISequenceListEntry entry : selectedActionSequenceEntries)
						smoothActionSequence(entry);
				} finally
				{
					currentStatefulModel.endEditBatch();
				}
			}
		}
	}
	
	/**
	 * The duration arrives from JavaScript as a double and is truncated, so 499.9 becomes 499. The
	 * options stay in the fields until the next call.
	 */
	public void setSmoothOptions(boolean stagger, double duration, boolean overwrite)
	{
		smoothOptionDuration= (int)duration;
		smoothOptionStagger= stagger;
		smoothOptionOverwrite= overwrite;
	}

	/**
	 * Adds one sequence and drops any transition selection. getActionSequences is called first so
	 * the cached set exists before the contains test. When the entry becomes the only selected
	 * sequence, its timeline is focused and selectSources is called on it.
	 */
	public void selectActionSequence(ISequenceListEntry entry)
	{
		// Reset the transition selection and make sure we've got the sequences.
		if ((selectedTransitions != null) &&
			!selectedTransitions.isEmpty())
		{
			selectedTransitions= null;
		}
		getActionSequences();
		
		// Select the given entry if it is valid for this model.
		if ((actionSequences != null) && actionSequences.contains(entry))
		{
			if (selectedActionSequences == null)
				selectedActionSequences= new ArrayList<ISequenceListEntry>();
			if (selectedActionSequences != null)
				selectedActionSequences.add(entry);
		}
		
		// Indicate that something has been selected.
		if (selectedActionSequences != null && selectedActionSequences.size() == 1)
		{
			focusActionSequence(entry);
			entry.selectSources();
		}

		// Notify listeners
		TimelineModelInterface.getInstance().listSelectionChanged();
		AddSelectionToTimelineMenuItem.getInstance().updateUI();
		SmoothTransitionMenuItem.getInstance().updateUI();
	}
	
	/**
	 * Removes the entry and notifies listeners; an empty list, not null, is left behind.
	 */
	public void deselectActionSequence(ISequenceListEntry entry)
	{
		if (selectedActionSequences != null)
			selectedActionSequences.remove(entry);

		// Notify listeners
		TimelineModelInterface.getInstance().listSelectionChanged();
		AddSelectionToTimelineMenuItem.getInstance().updateUI();
		SmoothTransitionMenuItem.getInstance().updateUI();
	}
	
	public Collection<ISequenceListEntry> getSelectedActionSequences()
	{
		return selectedActionSequences;
	}
	
	/**
	 * Reuses or creates the list, so a null or empty argument leaves an empty list, never null,
	 * and null bars are skipped. When bars are given, their IInstance targets become the workspace
	 * selection through setForTimelines, so the stage follows the timeline. The
	 * effectBarSelectionChanged notification is sent in every case.
	 */
	public void setSelectedEffectBars(Collection<IEffectBar> effectBars)
	{
		if (selectedEffectBars != null)
			selectedEffectBars.clear();
		else
			selectedEffectBars= new ArrayList<IEffectBar>();
		if ((effectBars != null) && !effectBars.isEmpty())
		{
			// Taken for the current base model and may be null when no document is open, in which
			// case only the bar list changes.
			ISelectionManager selectionManager=
				WorkspaceManager.getSelectionManager(currentBaseModel);
			for (IEffectBar bar : effectBars)
			{
				if (bar != null)
				{
					selectedEffectBars.add(bar);
				}
			}
			
			// Sync up the selection in DSMA with the targets of the selected bars
			if (selectionManager != null)
			{
				ArrayList<IInstance> newSelection=
					new ArrayList<IInstance>();
				for (IEffectBar bar : selectedEffectBars)
				{
					IMXMLItem target= bar.getTarget();
					// Only targets that are IInstance can go into the workspace selection; other
					// targets still count as selected bars.
					if (target instanceof IInstance)
						newSelection.add((IInstance)target);
				}
				selectionManager.setForTimelines(newSelection);
			}
		}

		// Notify listeners
		TimelineModelInterface.getInstance().effectBarSelectionChanged();
	}
	
	public Collection<IEffectBar> getSelectedEffectBars()
	{
		return selectedEffectBars;
	}
	
	/**
	 * Membership uses the list's contains, that is, the bars' equals.
	 */
	public boolean isSelectedEffectBar(IEffectBar bar)
	{
		if ((selectedEffectBars != null) && selectedEffectBars.contains(bar))
			return true;

		return false;
	}
	
	/**
	 * Sets all three selections to null instead of emptying them and sends both list and bar
	 * notifications. clearTransitionsList and clearActionSequencesList call this, which is why
	 * every rebuild saves the selection first and restores it afterwards.
	 */
	public void clearSelection()
	{
		// Reset the selection and notify listeners
		selectedTransitions= null;
		selectedActionSequences= null;
		selectedEffectBars= null;
		TransitionManager.getInstance().selectionManager.clearSelection();
		TimelineModelInterface.getInstance().listSelectionChanged();
		TimelineModelInterface.getInstance().effectBarSelectionChanged();
		AddSelectionToTimelineMenuItem.getInstance().updateUI();
		SmoothTransitionMenuItem.getInstance().updateUI();
	}
	
	/**
	 * Intersects the workspace selection with the tracks of the selected transitions or, when none
	 * are selected, of the selected sequences. It returns null rather than an empty set when
	 * nothing matches. The result is a new set on each call, so callers may change it.
	 */
	public Collection<ITrackListEntry> getSelectedTracks()
	{
		Set<ITrackListEntry> selectedTracks= null;
		
		// Get our selected items from DSMA
		ISelectionManager.SelectionFlags selFlags= new ISelectionManager.SelectionFlags();
		selFlags.layers= true;
		selFlags.layerChildren= ISelectionManager.SelectionFlags.LayerChilrenOptions.CHILDREN_INDEPENDENT;
		selFlags.invisible= true;
		selFlags.effects= false;
		selFlags.masks= true;
		selFlags.groupChildren= true;
		// Uses UIModel's current base model rather than the currentBaseModel field; both are
		// normally the same document.
		ISelectionManager selManager=
			WorkspaceManager.getSelectionManager(UIModel.getInstance().getCurrentBaseModel());
		List <? extends IInstance> selection= selManager.getSelection(true, selFlags);
		
		// Find all the selected items that are being used by the selected transition/sequence
		if ((selection != null) && !selection.isEmpty())
		{
			Set<ITrackListEntry> allTracks= new HashSet<ITrackListEntry>();
			if ((selectedTransitions != null) && !selectedTransitions.isEmpty())
			{
				for (ITransitionListEntry entry : selectedTransitions)
				{
					Collection<ITrackListEntry> entryTracks= entry.getTracks();
					if ((entryTracks != null) && !entryTracks.isEmpty())
						allTracks.addAll(entry.getTracks());
				}
			}
			else if ((selectedActionSequences != null) && !selectedActionSequences.isEmpty())
			{
				for (ISequenceListEntry entry : selectedActionSequences)
				{
					Collection<ITrackListEntry> entryTracks= entry.getTracks();
					if ((entryTracks != null) && !entryTracks.isEmpty())
						allTracks.addAll(entry.getTracks());
				}
			}

			for (ITrackListEntry track : allTracks)
			{
				// A track is selected when its target object appears in the workspace selection,
				// compared with the list's contains.
				if (selection.contains(track.getTarget()))
				{
					if (selectedTracks == null)
						selectedTracks= new HashSet<ITrackListEntry>();
					selectedTracks.add(track);
				}
			}
		}
		
		return selectedTracks;
	}
	
	/**
	 * Adds tracks only when exactly one transition or one sequence is selected, and a single
	 * transition wins. Items pass through Effect.isLegalEffectTarget and are mapped to base items,
	 * so state-specific views of the same object end up as one entry in the set.
	 */
	public void addCurrentSelectionToCurrentTimeline()
	{
		if (currentBaseModel != null)
		{
			// Get what's currently selected.
			ISelectionManager sm=
				WorkspaceManager.getSelectionManager(currentBaseModel);
			List <? extends IMXMLItem> selectedItems=
				sm.getSelection(true, false, true, true, false);
			
			// Filter out anything that we can't animate.
			Set<IBaseMXMLItem> baseItems= new HashSet<IBaseMXMLItem>();
			if ((selectedItems != null) && !selectedItems.isEmpty())
			{
				for (IMXMLItem item : selectedItems)
				{
					if (Effect.isLegalEffectTarget(item))
						baseItems.add(StatefulMXMLModelFactory.getBaseItem(item));
				}
			}

			// Were any of the selected items animatable?
			if (!baseItems.isEmpty())
			{
				// See if a transition or sequence is selected.
				Collection<ITransitionListEntry> selectedTransitions=
					getInstance().getSelectedTransitions();
				Collection<ISequenceListEntry> selectedSequences=
					getInstance().getSelectedActionSequences();
				if ((selectedTransitions != null) && (selectedTransitions.size() == 1))
				{
					// Add a track for the animatable items.
					ITransitionListEntry transitionEntry=
						(ITransitionListEntry)selectedTransitions.iterator().next();
					transitionEntry.createTracks(baseItems);
				}
				else if ((selectedSequences != null) && (selectedSequences.size() == 1))
				{
					// Add a track for the animatable items.
					ISequenceListEntry sequenceEntry=
						(ISequenceListEntry)selectedSequences.iterator().next();
					sequenceEntry.createTracks(baseItems);
				}
			}
		}
	}
	
	/**
	 * Looks first at the current delta model, then through the saved stack, matching the base
	 * model by identity. It returns null for a model that has no delta model here.
	 */
	public StateDeltaModel getDeltaModel(IBaseMXMLModel model)
	{
		StateDeltaModel result= null;
		if ((currentDeltaModel != null) && (currentDeltaModel.getBaseModel() == model))
			result= currentDeltaModel;
		else if ((savedDeltaModels != null) && (savedDeltaModels.size() > 0))
		{
			for (StateDeltaModel deltaModel : savedDeltaModels)
			{
				if (deltaModel.getBaseModel() == model)
				{
					result= deltaModel;
					break;
				}
			}
		}
		
		return result;
	}

	/**
	 * Runs when the user picks an effect type. If promptUser returns false nothing happens. Legal
	 * stage-selected targets get tracks in every selected transition (or, failing that, every
	 * selected sequence) and one new bar per track. Otherwise the selected tracks with legal
	 * targets are used directly. preCreateEffectBars runs before any edit and clearUserData after
	 * it.
	 */
	public void addNewEffect(IEffectBarFactory factory)
	{
		// Tell the factory to prompt for data if necessary
		if (factory.promptUser())
		{
			// Get our target item selection from DSMA
			ISelectionManager.SelectionFlags selFlags= new ISelectionManager.SelectionFlags();
			selFlags.layers= true;
			selFlags.layerChildren= ISelectionManager.SelectionFlags.LayerChilrenOptions.CHILDREN_INDEPENDENT;
			selFlags.invisible= true;
			selFlags.effects= false;
			selFlags.masks= true;
			selFlags.groupChildren= true;
			// Same flags as getSelectedTracks: layers, invisible items, masks and group children
			// count, effects do not.
			ISelectionManager selManager=
				WorkspaceManager.getSelectionManager(UIModel.getInstance().getCurrentBaseModel());
			List <? extends IInstance> selection= selManager.getSelection(true, selFlags);
			HashSet<IBaseMXMLItem> selectedTargets= new HashSet<IBaseMXMLItem>();
			if ((selection != null) && !selection.isEmpty())
			{
				// Create a set of target items for the effects
				for (IMXMLItem item : selection)
					if (factory.isLegalEffectTarget(item))
						selectedTargets.add(StatefulMXMLModelFactory.getBaseItem(item));
			}
			
			// Any effect bars we create in this call.
			boolean doSelectNewBars= false;
			// Collects every bar created so they can be selected together at the end.
			HashSet<IEffectBar> newBars= new HashSet<IEffectBar>();
			if (!selectedTargets.isEmpty())
			{
				// Create effect bars for all of the item selected in each transition or sequence   
				HashSet<ITrackListEntry> allTracksToEdit= new HashSet<ITrackListEntry>();
				// The factory sees the full target set once, before any track or bar is created.
				factory.preCreateEffectBars(selectedTargets);
				currentStatefulModel.beginEditBatch();
				try
				{
					if ((selectedTransitions != null) && !selectedTransitions.isEmpty())
					{
						// New bars are selected only when a single timeline was the target. For
						// example, with two transitions selected, bars are created in both but the
						// bar selection stays unchanged.
						doSelectNewBars= (selectedTransitions.size() == 1);
						for (ITransitionListEntry transition : selectedTransitions)
						{
							Collection<ITrackListEntry> tracksToEdit= 
								transition.createTracks(selectedTargets);
							if ((tracksToEdit != null) && !tracksToEdit.isEmpty())
								allTracksToEdit.addAll(tracksToEdit);
						}
					}
					else if ((selectedActionSequences != null) && !selectedActionSequences.isEmpty())
					{
						doSelectNewBars= (selectedActionSequences.size() == 1);
						for (ISequenceListEntry sequence : selectedActionSequences)
						{
							Collection<ITrackListEntry> tracksToEdit= 
								sequence.createTracks(selectedTargets);
							if ((tracksToEdit != null) && !tracksToEdit.isEmpty())
								allTracksToEdit.addAll(tracksToEdit);
						}
					}
					
					// Create the effect bars in all of the tracks.
					if (!allTracksToEdit.isEmpty())
					{
						for (ITrackListEntry track : allTracksToEdit)
						{
							// The second argument is makeDefaultManual. A null result means no bar
							// was made for that track.
							IEffectBar effectBar= track.createChildEffect(factory, true);
							if (effectBar != null)
								newBars.add(effectBar);
						}
					}
				} finally
				{
					// finally closes the batch and discards the prompted data even when creation
					// throws, so the next addNewEffect prompts afresh.
					currentStatefulModel.endEditBatch();
					factory.clearUserData();
				}
			}
			else
			{
				// See if we have a track or two selected that we can use for the new effect bar(s).
				Collection<ITrackListEntry> selectedTracks= getSelectedTracks();
				// Tracks whose target the factory rejects are collected and dropped from the fresh
				// set getSelectedTracks returned, so no bar is attempted on them.
				Set<ITrackListEntry> invalidTracks= new HashSet<ITrackListEntry>();
				if ((selectedTracks != null) && !selectedTracks.isEmpty())
				{
					for (ITrackListEntry entry : selectedTracks)
					{
						IMXMLItem targetItem= entry.getTarget();
						if (factory.isLegalEffectTarget(targetItem))
							selectedTargets.add(StatefulMXMLModelFactory.getBaseItem(targetItem));
						else
							invalidTracks.add(entry);
					}
					selectedTracks.removeAll(invalidTracks);
					if (!selectedTargets.isEmpty())
					{
						// Same order as the first branch: the factory sees the targets before the
						// batch opens.
						factory.preCreateEffectBars(selectedTargets);
						currentStatefulModel.beginEditBatch();
						try
						{
							for (ITrackListEntry entry : selectedTracks)
							{
								IEffectBar effectBar= entry.createChildEffect(factory, true);
								if (effectBar != null)
									newBars.add(effectBar);
							}
							
							// We've created some effect bars
							doSelectNewBars= true;
						} finally
						{
							currentStatefulModel.endEditBatch();	
							factory.clearUserData();
						}
					}
				}
			}
			
			// Select the new effect bars, if there are any
			if (doSelectNewBars && !newBars.isEmpty())
				setSelectedEffectBars(newBars);
		}
	}

	//
	// Public cookie objects for JavaScript JSRPC
	//
	
	public static synchronized Commands getCommands()
	{
		// Synchronized lazy creation, so concurrent JavaScript calls share one Commands object.
		if (_commands == null)
			_commands= new Commands();

		return _commands;
	}
	
	//
	// Private methods
	//

	/**
	 * Private constructor, use getInstance() to get the singleton TimelineModel.
	 * Creates the delta model to track state changes in the currently selected base model.
	 */
	private TimelineModel()
	{
		// Captures whatever document UIModel reports now; without one, only the listeners and the
		// snapshot generator are set up, and the design-stack listener takes over later.
		currentStatefulModel= UIModel.getInstance().getCurrentMXMLModel();
		currentBaseModel= UIModel.getInstance().getCurrentBaseModel();
		// Created even without a document, because framePushed may need to push onto it later.
		savedDeltaModels= new Stack<StateDeltaModel>();
		if (currentBaseModel != null)
		{
			// Start listening for changes to the selected item(s)
			ISelectionManager selectionManager=
				WorkspaceManager.getSelectionManager(currentBaseModel);
			if (selectionManager != null)
				selectionManager.addSelectionChangedListener(selectionChangeListener);
			
			// Start listening for changes to the model's states.
			currentDeltaModel= new StateDeltaModel(currentBaseModel);
			// Honours the stateDeltasEnabled field's initial value.
			if (stateDeltasEnabled)
				currentDeltaModel.startListening();
			else
				currentDeltaModel.stopListening();
		}
		// The static stateChangeListener re-selects a transition when the viewed state changes.
		if (currentStatefulModel != null)
			currentStatefulModel.addStateChangeListener(stateChangeListener);
		// Registered once, because the constructor runs once for the single instance.
		ThermoUndoSystem.getInstance().registerSnapshotGenerator(snapshotGenerator);
		
		// Listen for state list or track changes in the model.
		currentDeltaModelListener=
			new StateDeltaModel.IListener()
			{
				// Acts only for the current document. Both selections are saved before clearing,
				// because clearing calls clearSelection, which nulls them. Transitions are
				// restored first; sequences are tried only if that fails, and failing both, the
				// viewed state's transition is selected.
				public void modelUpdated(IBaseMXMLModel model)
				{
					// Make sure we have the current delta model.
					if (model == currentBaseModel)
					{
						// Save the current selection, invalidate the current list of
						// transitions, and restore the selected transition(s).
						saveSelectedTransitions();
						saveSelectedActionSequences();
						clearTransitionsList();
						clearActionSequencesList();
						if (!restoreSelectedTransitions() &&
							!restoreSelectedActionSequences())
						{
							selectCurrentStateTransition();
						}
					}
				}
				
				// Only transitions depend on the state list, so only that list is cleared. The
				// clear also clears the selection, after which the transition for the viewed state
				// is selected if there is one.
				public void stateListUpdated()
				{
					// Invalidate the transitions list. Select the current state's transition if nothing is selected.
					clearTransitionsList();
					if (((selectedTransitions == null) || selectedTransitions.isEmpty()) &&
						((selectedActionSequences == null) || selectedActionSequences.isEmpty()))
					{
						IStatefulComponentInstance statefulRoot=
							UIModel.getInstance().getCurrentStatefulRoot();
						String currentState=
							(statefulRoot != null ? statefulRoot.getViewedState() : null);
						if (currentState != null)
							selectStateTransition(currentState);
					}
				}

				// Makes sure both lists exist (building them if needed), then forwards the changed
				// targets to every transition and sequence entry inside one edit batch. _instance
				// here is the same object as this model.
				public void tracksUpdated(Collection<IBaseMXMLItem> tracks)
				{
					if ((tracks != null) && !tracks.isEmpty())
					{
						currentStatefulModel.beginEditBatch();
						try
						{
							// Update transition tracks
							Collection<ITransitionListEntry> transitionEntries= getTransitions();
							Collection<ISequenceListEntry> sequenceEntries= getActionSequences();
							if (transitionEntries != null)
							{
								for (ITransitionListEntry entry : transitionEntries)
									entry.tracksUpdated(tracks);
							}
	
							// Update sequence tracks
							if (sequenceEntries != null)
							{
								for (ISequenceListEntry entry : sequenceEntries)
									entry.tracksUpdated(tracks);
							}
						} finally
						{
							currentStatefulModel.endEditBatch();
						}
						
						// If something is selected, update the smooth menu item.
						if (((_instance.selectedTransitions != null) && !_instance.selectedTransitions.isEmpty()) ||
							((_instance.selectedActionSequences != null) && !_instance.selectedActionSequences.isEmpty()))
						{
							SmoothTransitionMenuItem.getInstance().updateUI();
						}
					}
				}
				
				// Resets only the entries whose from and to names equal those of the changed
				// transition; transitions between other states keep their tracks.
				public void transitionChanged(ITransition transition)
				{
					String fromState= null;
					String toState= null;
					Collection<ITransitionListEntry> transitionEntries= getTransitions();
					fromState= transition.getFromState();
					toState= transition.getToState();
					if (transitionEntries != null)
					{	
						for (ITransitionListEntry entry : transitionEntries)
						{
							if (entry.getFromState().equals(fromState) &&
								entry.getToState().equals(toState))
							{
								entry.reset();
							}
						}
					}
				}
				
				// Every entry is reset and announced individually, then the whole list is
				// announced, so JavaScript can refresh rows before the list.
				public void allTransitionsChanged()
				{
					Collection<ITransitionListEntry> transitionEntries= getTransitions();
					if (transitionEntries != null)
					{
						for (ITransitionListEntry entry : transitionEntries)
						{
							entry.reset();
							TimelineModelInterface.getInstance().transitionListEntryChanged(
								entry.getFromState(), entry.getToState());
						}
						TimelineModelInterface.getInstance().transitionListChanged();
					}
				}

				// The entry is matched by identity of its root effect and passed null as the
				// changed-track collection. The notification goes out by ID even when no entry
				// matched.
				public void actionSequenceChanged(IEffect sequence)
				{
					// Update sequence tracks
					Collection<ISequenceListEntry> sequenceEntries= getActionSequences();
					if (sequenceEntries != null)
					{
						for (ISequenceListEntry entry : sequenceEntries)
							if (sequence == entry.getRootEffect())
								entry.tracksUpdated(null);
					}
					TimelineModelInterface.getInstance().actionSequenceListEntryChanged(
						sequence.getID());
				}

				// Only the sequences list is rebuilt, yet the transition selection is saved too,
				// because clearActionSequencesList calls clearSelection and wipes it as well.
				public void actionSequenceListUpdated()
				{
					// Save the current selection, invalidate the current list of
					// action sequences, and restore the selected action sequence(s).
					saveSelectedTransitions();
					saveSelectedActionSequences();
					clearActionSequencesList();
					if (!restoreSelectedTransitions() &&
						!restoreSelectedActionSequences())
					{
						selectCurrentStateTransition();
					}
				}
			};
		
		if (currentDeltaModel != null)
			currentDeltaModel.addListener(currentDeltaModelListener);
		
		// Listen for design stack changes (to get new models).
		WorkspaceManager.getInstance().getDesignStack().addListener(
			new IDesignStackListener()
			{
				// Fires when a design frame closes. If the current document changed, listeners are
				// moved off the old model, the delta model saved by the matching framePushed is
				// popped, and listeners are attached to the restored one. Whatever happened, the
				// cached lists and effect stashes are cleared and the state-change listener is
				// updated.
				public void framePopped(IDesignStackFrame poppedFrame)
				{
					IBaseMXMLModel newBaseModel=
						UIModel.getInstance().getCurrentBaseModel();	
					if (currentBaseModel != newBaseModel)
					{
						// Stop listening to the current model.
						if (currentBaseModel != null)
						{
							ISelectionManager selectionManager=
								WorkspaceManager.getSelectionManager(currentBaseModel);
							if (selectionManager != null)
								selectionManager.removeSelectionChangedListener(selectionChangeListener);
						}
						// The outgoing delta model is stopped and detached before the switch so it
						// raises no callbacks for a document that is no longer shown.
						if (currentDeltaModel != null)
						{
							currentDeltaModel.stopListening();
							currentDeltaModel.removeListener(currentDeltaModelListener);
						}
						// No document left: every saved delta model is dropped along with the
						// current one.
						if (newBaseModel == null)
						{
							currentBaseModel= null;
							currentDeltaModel= null;
							savedDeltaModels.clear();
						}
						else
						{
							currentBaseModel= newBaseModel;
							// Pairs with the push in framePushed, so the restored delta model
							// belongs to the document being returned to.
							currentDeltaModel= savedDeltaModels.pop();
						}
	
						// Start listening to the new model.
						if (currentDeltaModel != null)
						{
							currentDeltaModel.addListener(currentDeltaModelListener);		
							if (stateDeltasEnabled)
								currentDeltaModel.startListening();
							else
								currentDeltaModel.stopListening();
						}
						if (currentBaseModel != null)
						{
							ISelectionManager selectionManager=
								WorkspaceManager.getSelectionManager(currentBaseModel);
							if (selectionManager != null)
								selectionManager.addSelectionChangedListener(selectionChangeListener);
						}
					}

					// Invalidate the transitions and action sequences list.
					clearTransitionsList();
					clearActionSequencesList();
					updateStateChangeListener();
					
					// Invalidate the stash as all the effects are gone anyway
					// for any new document in the workspace.
					EffectStash.clearStashes();
					// With no document open, notifications still queued for the panel are
					// cancelled.
					if (newBaseModel == null)
						TimelineModelInterface.getInstance().cancelNotifications();
				}
				
				// Fires when a design frame opens on a different, non-null document. The current
				// delta model is stopped, detached and pushed for framePopped to restore, and a
				// fresh one is built for the new document.
				public void framePushed(IDesignStackFrame newFrame)
				{
					IBaseMXMLModel newBaseModel=
						UIModel.getInstance().getCurrentBaseModel();	
					if ((currentBaseModel != newBaseModel) && (newBaseModel != null))
					{
						// Stop listening to the current selection.
						if (currentBaseModel != null)
						{
							ISelectionManager selectionManager=
								WorkspaceManager.getSelectionManager(currentBaseModel);
							if (selectionManager != null)
								selectionManager.removeSelectionChangedListener(selectionChangeListener);
						}
						currentBaseModel= newBaseModel;
						if (currentDeltaModel != null)
						{
							currentDeltaModel.stopListening();
							currentDeltaModel.removeListener(currentDeltaModelListener);
							// Pushed only when a delta model exists, so the stack depth can fall
							// below the design stack depth when the first document was pushed with
							// no model open.
							savedDeltaModels.push(currentDeltaModel);
						}
	
						// Start listening to the new model.
						currentDeltaModel= new StateDeltaModel(currentBaseModel);
						currentDeltaModel.addListener(currentDeltaModelListener);
						if (stateDeltasEnabled)
							currentDeltaModel.startListening();
						else
							currentDeltaModel.stopListening();
						if (currentBaseModel != null)
						{
							ISelectionManager selectionManager=
								WorkspaceManager.getSelectionManager(currentBaseModel);
							if (selectionManager != null)
								selectionManager.addSelectionChangedListener(selectionChangeListener);
						}
					}
	
					// Invalidate the transitions and action sequences list.
					clearTransitionsList();
					clearActionSequencesList();
					updateStateChangeListener();
					
					// Invalidate the stash as all the effects are gone anyway
					// for any new document in the workspace.
					EffectStash.clearStashes();
				}
				
				// Moves the static stateChangeListener from the old stateful model to the new one.
				// When the model changed, the transition for the newly viewed state is selected.
				private void updateStateChangeListener()
				{
					IStatefulMXMLModel newStatefulModel=
						UIModel.getInstance().getCurrentMXMLModel();
					if (currentStatefulModel != newStatefulModel)
					{
						if (currentStatefulModel != null)
							currentStatefulModel.removeStateChangeListener(stateChangeListener);
						currentStatefulModel= newStatefulModel;
						if (currentStatefulModel != null)
							currentStatefulModel.addStateChangeListener(stateChangeListener);
						selectCurrentStateTransition();
					}
				}
			});
	}

	/**
	 * True only when every given bar appears in some track of the transition; null or empty bars,
	 * or a transition without tracks, give false. Example: bars {b1, b2} with tracks holding only
	 * b1 leave b2 unfound, so the result is false.
	 */
	private boolean transitionContainsEffects(
		ITransitionListEntry transition,
		Collection<IEffectBar> effects)
	{
		boolean result= false;
		
		if ((transition != null) && (effects != null) && !effects.isEmpty())
		{
			HashSet<IEffectBar> effectsToFind= new HashSet<IEffectBar>();
			Collection<ITrackListEntry> tracks= transition.getTracks();
			if ((tracks != null) && !tracks.isEmpty())
			{
				effectsToFind.addAll(effects);
				for (ITrackListEntry track : tracks)
				{
					Collection<IEffectBar> trackEffects= track.getEffectBars();
					if (trackEffects != null)
					{
						effectsToFind.removeAll(trackEffects);
					}
				}
				result= effectsToFind.isEmpty();
			}
		}
		
		return result;
	}

	/**
	 * Same test as transitionContainsEffects for a sequence; here the tracks collection is used
	 * without a null check.
	 */
	private boolean actionSequenceContainsEffects(
		ISequenceListEntry sequence,
		Collection<IEffectBar> effects)
	{
		boolean result= false;
		
		if ((sequence != null) && (effects != null) && !effects.isEmpty())
		{
			HashSet<IEffectBar> effectsToFind= new HashSet<IEffectBar>();
			Collection<ITrackListEntry> tracks= sequence.getTracks();
			effectsToFind.addAll(effects);
			for (ITrackListEntry track : tracks)
			{
				Collection<IEffectBar> trackEffects= track.getEffectBars();
				if (trackEffects != null)
				{
					effectsToFind.removeAll(trackEffects);
				}
			}
			result= effectsToFind.isEmpty();
		}
		
		return result;
	}

	/**
	 * Drops the bar selection unless all selected bars belong to this transition, then makes
	 * TransitionManager show the transition's timeline. When changeStates is set and this is the
	 * only selected transition, the viewed state switches to the from state. The viewed state is
	 * read before TransitionManager is called.
	 */
	private void focusTransition(ITransitionListEntry entry, boolean changeStates)
	{
		// Get current state.
		IStatefulComponentInstance statefulRoot=
			UIModel.getInstance().getCurrentStatefulRoot();
		String currentState=
			(statefulRoot != null ? statefulRoot.getViewedState() : null);
			
		// Send a focus event for the Properties panel, etc.
		String fromState= entry.getFromState();
		String toState= entry.getToState();
		
		// Before selecting the timeline, deselect the effect bars unless they all
		// belong to this transition.
		Collection<IEffectBar> selectedBars= getSelectedEffectBars();
		if (!transitionContainsEffects(entry, selectedBars))
			setSelectedEffectBars(null);
		TransitionManager.getInstance().setSelectedTimelineByStateName(fromState, toState);
		if (changeStates && (currentState != null) && (statefulRoot != null) &&
			(selectedTransitions != null) && (selectedTransitions.size() == 1))
		{
			// Change the current state accordingly.
			if (!currentState.equals(fromState))
				statefulRoot.setViewedState(fromState);
		}
	}
	
	/**
	 * Drops the bar selection unless all selected bars belong to the sequence, then looks up the
	 * sequence's ID in the base model and takes the first match that is an IEffect.
	 * TransitionManager is told only when such an effect is found.
	 */
	private void focusActionSequence(ISequenceListEntry entry)
	{
		// Send a focus event for the Properties panel etc.
		String sequenceID= entry.getID();
		IComponentInstance sequence= null;

		// Before selecting the timeline, deselect the effect bars unless they all
		// belong to this action sequence.
		findSequence:
		{
			Collection<IEffectBar> selectedBars= getSelectedEffectBars();
			if (!actionSequenceContainsEffects(entry, selectedBars))
				setSelectedEffectBars(null);
			if (_instance.currentBaseModel != null)
			{
				Set<IMXMLItem> potentialSequences=
					_instance.currentBaseModel.findItemsByID(sequenceID);
				for (IMXMLItem item : potentialSequences)
				{
					if (item instanceof IEffect)
					{
						sequence= (IComponentInstance)item;
						// Leaves the labelled block at the first effect found; other items with
						// the same ID are ignored.
						break findSequence;
					}
				}
			}
		}
		if (sequence != null)
			TransitionManager.getInstance().setSelectedTimeline(sequence);
	}
	
	/**
	 * A non-null selection is saved as name pairs, even when the list is empty. With no selection
	 * but a pending name pair, that pair is saved instead. Otherwise the earlier saved value stays
	 * untouched.
	 */
	private void saveSelectedTransitions()
	{
		if (selectedTransitions != null)
		{
			savedTransitionSelection=
				new ArrayList<Pair<String, String>>(selectedTransitions.size());
			for (ITransitionListEntry transition : selectedTransitions)
			{
				savedTransitionSelection.add(
					new Pair<String, String>(transition.getFromState(), transition.getToState()));
			}
		}
		else if ((pendingSelectionFromState != null) && (pendingSelectionToState != null))
		{
			savedTransitionSelection= new ArrayList<Pair<String, String>>(1);
			savedTransitionSelection.add(
				new Pair<String, String>(pendingSelectionFromState, pendingSelectionToState));
		}
	}
	
	/**
	 * All or nothing: if any saved pair no longer has an entry, for example after a state rename,
	 * nothing is selected and false is returned. findTransition rebuilds the list on demand.
	 */
	private boolean restoreSelectedTransitions()
	{
		boolean result= false;
		
		if ((savedTransitionSelection != null) && !savedTransitionSelection.isEmpty())
		{
			ArrayList<ITransitionListEntry> entriesToSelect=
				new ArrayList<ITransitionListEntry>(savedTransitionSelection.size());
			boolean selectionGood= true;
			for (Pair<String, String> savedSelection : savedTransitionSelection)
			{
				String fromState= savedSelection.getLeft();
				String toState= savedSelection.getRight();
				ITransitionListEntry savedEntry=
					findTransition(fromState, toState);
				if (savedEntry == null)
				{
					selectionGood= false;
					break;
				}
				entriesToSelect.add(savedEntry);
			}
			
			// Restore the selection if it was good
			if (selectionGood)
			{
				// false keeps the restore from switching the viewed state.
				setSelectedTransitions(entriesToSelect, false);
				result= true;
			}
		}

		// Cleared on every path so a stale saved selection cannot be restored twice.
		savedTransitionSelection= null;
		
		return result;
	}
	
	/**
	 * The selection is cleared before the entries are disposed so nothing keeps pointing at
	 * disposed entries. The set is then nulled so the next getTransitions rebuilds it. The
	 * notification goes out even when the list was already null.
	 */
	private void clearTransitionsList()
	{
		clearSelection();
		if (transitions != null)
		{
			for (ITransitionListEntry transition : transitions)
				transition.disposeTracks();
			// Cleared before being dropped, in case another holder still has the set.
			transitions.clear();
			transitions= null;
		}
		
		// We have an invalid model so notify listeners
		TimelineModelInterface.getInstance().transitionListChanged();
	}
	
	/**
	 * Saves the IDs only when a selection list exists; otherwise it keeps any ID stored earlier,
	 * such as one from Commands.setSelectedActionSequence.
	 */
	private void saveSelectedActionSequences()
	{
		if (selectedActionSequences != null)
		{
			savedActionSequenceSelection= new ArrayList<String>();
			for (ISequenceListEntry sequence : selectedActionSequences)
				savedActionSequenceSelection.add(sequence.getID());
		}
	}
	
	/**
	 * All or nothing like restoreSelectedTransitions, but it fills the list directly instead of
	 * calling selectActionSequence, so selectSources is not called. Only a single restored
	 * sequence is focused.
	 */
	private boolean restoreSelectedActionSequences()
	{
		boolean result= false;
		
		if ((savedActionSequenceSelection != null) && !savedActionSequenceSelection.isEmpty())
		{
			ArrayList<ISequenceListEntry> entriesToSelect=
				new ArrayList<ISequenceListEntry>(savedActionSequenceSelection.size());
			boolean selectionGood= true;
			for (String savedID : savedActionSequenceSelection)
			{
				ISequenceListEntry savedEntry=
					findActionSequence(savedID);
				if (savedEntry == null)
				{
					selectionGood= false;
					break;
				}
				entriesToSelect.add(savedEntry);
			}
			
			// Restore the selection if it was good
			if (selectionGood)
			{
				// Set before the notifications so the caller skips its fallback once any saved
				// sequence is restored.
				result= true;
				
				// If we have selected transitions, clear the selection.
				if ((selectedTransitions != null) && !selectedTransitions.isEmpty())
					selectedTransitions= null;
				
				// Select the saved entries.
				if (selectedActionSequences == null)
					selectedActionSequences= new ArrayList<ISequenceListEntry>();
				// Entries are appended to whatever list already exists.
				for (ISequenceListEntry entryToSelect : entriesToSelect)
					if (selectedActionSequences != null)
						selectedActionSequences.add(entryToSelect);
				
				// Indicate that something has been selected.
				if ((selectedActionSequences != null) && (selectedActionSequences.size() == 1))
					focusActionSequence(selectedActionSequences.get(0));

				// Notify listeners
				TimelineModelInterface.getInstance().listSelectionChanged();
				AddSelectionToTimelineMenuItem.getInstance().updateUI();
				SmoothTransitionMenuItem.getInstance().updateUI();
			}
		}

		savedActionSequenceSelection= null;
		
		return result;
	}
	
	/**
	 * Same order as clearTransitionsList: clear the selection, dispose the tracks, null the set,
	 * notify.
	 */
	private void clearActionSequencesList()
	{
		clearSelection();
		if (actionSequences != null)
		{
			for (ISequenceListEntry actionSequence : actionSequences)
				actionSequence.disposeTracks();
			actionSequences.clear();
			actionSequences= null;
		}
		
		// We have an invalid model so notify listeners
		TimelineModelInterface.getInstance().actionSequenceListChanged();
	}
	
	/**
	 * Exact name match over the transitions list, which is built if needed; returns null when
	 * nothing matches or no document is open.
	 */
	private ITransitionListEntry findTransition(String fromState, String toState)
	{
		ITransitionListEntry result= null;
		// Goes through _instance so the static callers and Commands reach the same cached list.
		Collection<ITransitionListEntry> entries= _instance.getTransitions();
		if (entries != null)
		for (ITransitionListEntry entry : entries)
		{
			if (entry.getFromState().equals(fromState) &&
				entry.getToState().equals(toState))
			{
				result= entry;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Exact ID match over the sequences list, which is built if needed; returns null when nothing
	 * matches.
	 */
	private ISequenceListEntry findActionSequence(String sequenceID)
	{
		ISequenceListEntry result= null;
		Collection<ISequenceListEntry> sequenceEntries= _instance.getActionSequences();
		if (sequenceEntries != null)
		{
			for (ISequenceListEntry entry : sequenceEntries)
			{
				if (entry.getID().equals(sequenceID))
				{
					result= entry;
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Matches the track by identity of its target; a null target, an unknown transition or a
	 * transition without tracks gives null.
	 */
	private ITrackListEntry findTrack(String fromState, String toState, IBaseMXMLItem trackTarget)
	{
		ITrackListEntry result= null;
		ITransitionListEntry transition= findTransition(fromState, toState);
		if (transition != null)
		{
			Collection<ITrackListEntry> tracks= transition.getTracks();
			if ((tracks != null) && (tracks.size() > 0))
			{
				// Find the track for the target item we're looking for.
				if (trackTarget != null)
				{
					for (ITrackListEntry track : tracks)
					{
						if (track.getTarget() == trackTarget)
						{
							result= track;
							break;
						}
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * True when the transition has tracks and at least one bar among them supports duration.
	 */
	private boolean canSmoothTransition(ITransitionListEntry transition)
	{
		boolean result= false;
		Collection<ITrackListEntry> tracks= transition.getTracks();
		if ((tracks != null) && !tracks.isEmpty())
		{
			result= canSmoothTracks(tracks);
		}
		return result;
	}

	private boolean canSmoothActionSequence(ISequenceListEntry actionSequence)
	{
		boolean result= false;
		Collection<ITrackListEntry> tracks= actionSequence.getTracks();
		if ((tracks != null) && !tracks.isEmpty())
		{
			result= canSmoothTracks(tracks);
		}
		return result;
	}

	/**
	 * Stops at the first bar that supports duration, so the result is true as soon as one is
	 * found.
	 */
	private boolean canSmoothTracks(Collection<ITrackListEntry> tracks)
	{
		boolean result= false;
		for (ITrackListEntry track : tracks)
		{
			Collection<IEffectBar> effects= track.getEffectBars();
			if (effects != null && !effects.isEmpty())
			{
				for (IEffectBar effect : effects)
				{
					result= effect.supportsDuration();
					if (result)
						break;
				}
			}
			if (result)
				break;
		}
		return result;
	}

	private void smoothTransition(ITransitionListEntry transition)
	{
		Collection<ITrackListEntry> tracks= transition.getTracks();
		if ((tracks != null) && !tracks.isEmpty())
		{
			smoothTracks(tracks);
		}
	}

	private void smoothActionSequence(ISequenceListEntry actionSequence)
	{
		Collection<ITrackListEntry> tracks= actionSequence.getTracks();
		if ((tracks != null) && !tracks.isEmpty())
		{
			smoothTracks(tracks);
		}
	}

	/**
	 * Example: duration 500, stagger on, with fade-out, other and fade-in bars: numDivisions 3,
	 * partialDuration 166, extraDuration 2. Fade-out bars get 166 starting at 0, others 168
	 * starting at 166, fade-in bars 166 starting at 334, which adds up to 500. Without stagger
	 * every group gets the full 500 starting at 0.
	 */
	private void smoothTracks(Collection<ITrackListEntry> tracks)
	{
		assert (tracks != null) && !tracks.isEmpty();

		// If staggering the transition/sequence, compute the duration and start
		// delay scaling factors based on the number of track types we have.
		int numDivisions= 1;
		// Grows only when staggering, which gives the groups their fade-out, other, fade-in order.
		int startDelay= 0;
		Set<IEffectBar> fadeInBars= new HashSet<IEffectBar>();
		Set<IEffectBar> fadeOutBars= new HashSet<IEffectBar>();
		// Bars are grouped as fade-in, fade-out or other so the staggered order can be applied.
		Set<IEffectBar> otherBars= new HashSet<IEffectBar>();

		// Update all the tracks so we don't miss any possible bars.
		for (ITrackListEntry track : tracks)
			track.update();
		
		// For each track in the transition/sequence...
		for (ITrackListEntry track : tracks)
		{
			// Get a list of effects that support duration and have no duration currently set.
			Collection<IEffectBar> trackBars= track.getEffectBars();
			if (trackBars != null)
			{
				for (IEffectBar bar : trackBars)
				{
					// With overwrite, every bar qualifies, including bars that do not support
					// duration. Without it, only bars that support duration and report 0 from
					// getDuration(true) are changed.
					if (smoothOptionOverwrite || (bar.supportsDuration() && (bar.getDuration(true) == 0)))
					{
						// Only EffectBar exposes a virtual effect type; any other IEffectBar
						// implementation goes into otherBars.
						if (bar instanceof EffectBar)
						{
							EffectBar.VirtualEffectType effectType=
								((EffectBar)bar).getVirtualEffectType();
							if (effectType == EffectBar.VirtualEffectType.FadeIn)
								fadeInBars.add(bar);
							else if (effectType == EffectBar.VirtualEffectType.FadeOut)
								fadeOutBars.add(bar);
							else
								otherBars.add(bar);
						}
						else
							otherBars.add(bar);
					}
				}
			}
		}
		// Counts the non-empty groups, for example 2 when there are fade-ins and moves but no
		// fade-outs; without stagger the count stays 1.
		if (smoothOptionStagger)
		{
			numDivisions=
				((fadeInBars.isEmpty() ? 0 : 1) +
				 (fadeOutBars.isEmpty() ? 0 : 1) +
				 (otherBars.isEmpty() ? 0 : 1));
		}
		// numDivisions is 0 only when staggering with no qualifying bars, which also keeps the
		// division below from running with a zero divisor.
		if (numDivisions > 0)
		{
			// Set the property values for all the effects that will currently
			// animate during the fade out stage first, then other types of effects
			// (such as move), then the effects that will animate during the fade in.
			int partialDuration= smoothOptionDuration / numDivisions;
			// The remainder of the integer division goes to the other group, so the staggered
			// durations still add up to smoothOptionDuration.
			int extraDuration= smoothOptionDuration - (partialDuration * numDivisions);
			// Nested inside the stateful-model batch the callers open; finally closes it even if a
			// setter throws.
			currentBaseModel.beginEditBatch();
			try
			{
				if (!fadeOutBars.isEmpty())
				{
					for (IEffectBar bar : fadeOutBars)
					{
						bar.setDuration(partialDuration);
						bar.setStartDelay(startDelay);
					}
					// Fade-in bars start only after the fade-out stage has finished.
					if (smoothOptionStagger)
						startDelay += partialDuration;
				}
				if (!otherBars.isEmpty())
				{
					for (IEffectBar bar : otherBars)
					{
						// Only this group checks supportsDuration, so bars chosen through
						// overwrite that lack duration get just a start delay here.
						if (bar.supportsDuration())
							bar.setDuration(partialDuration + extraDuration);
						bar.setStartDelay(startDelay);
					}
					if (smoothOptionStagger)
						startDelay += (partialDuration + extraDuration);
				}
				if (!fadeInBars.isEmpty())
				{
					for (IEffectBar bar : fadeInBars)
					{
						bar.setDuration(partialDuration);
						bar.setStartDelay(startDelay);
					}
				}
			} finally
			{
				currentBaseModel.endEditBatch();
			}
		}
	}

	//
	// Private member classes
	//

	/*
	 * Compares two ITransitionListEntry objects, sorts using the entry's sort indices.
	 * Compares the primary indices first and if these match, compares the secondary
	 * indices. If these also match, then it uses the string comparator to compare the
	 * fromState and toState strings.
	 */
	private static class TransitionComparator
		implements Comparator<ITransitionListEntry>
	{
		/**
		 * Subtraction of small list positions cannot overflow. Example: A→B has (0,1) and B→A has
		 * (1,0), so 0-1 = -1 sorts A→B first; the names break ties only when both index pairs are
		 * equal.
		 */
		public int compare(ITransitionListEntry o1, ITransitionListEntry o2)
		{
			int result= o1.getPrimarySortIndex() - o2.getPrimarySortIndex();
			if (result == 0)
				result= o1.getSecondarySortIndex() - o2.getSecondarySortIndex();
			if (result == 0)
				result= o1.getFromState().compareTo(o2.getFromState());
			if (result == 0)
				result= o1.getToState().compareTo(o2.getToState());
			
			return result;
		}
	}

	/*
	 * Compares two ISequenceListEntry objects, sorts by root effect offset value.
	 */
	private static class SequenceComparator
		implements Comparator<ISequenceListEntry>
	{
		/**
		 * Orders entries by root effect offset, so the sequence appearing earlier in the
		 * declarations sorts first.
		 */
		public int compare(ISequenceListEntry o1, ISequenceListEntry o2)
		{
			int result=
				o1.getRootEffect().getOffset() - o2.getRootEffect().getOffset();
			
			return result;
		}
	}

	/*
	 * Computes a snapshot of the current selection.
	 */
	private static class SelectionSnapshotGenerator
		implements IEditStateSnapshotGenerator
	{
		/**
		 * The undo system calls this to capture the selection as it is now; running the returned
		 * Runnable later reapplies it.
		 */
		public Runnable takeSnapshot()
		{
			return new SelectionSnapshot();
		}
	}
	
	private static class SelectionSnapshot
		implements Runnable
	{
		/**
		 * Captures only while the model holds no saved selection of its own. It tests the model's
		 * saved lists, while saveSelection fills this snapshot's own fields.
		 */
		public SelectionSnapshot()
		{
			// Don't overwrite saved selections if we have them
			if (((_instance.savedActionSequenceSelection == null) || _instance.savedActionSequenceSelection.isEmpty()) &&
				((_instance.savedTransitionSelection == null) || _instance.savedTransitionSelection.isEmpty()))
			{
				saveSelection();
			}
		}
		
	    /**
	     * Skips restoring while the model holds a saved selection, leaving the model's own restore
	     * to handle it.
	     */
	    public void run()
	    {
			// Don't restore selection if we have something saved
			if (((_instance.savedActionSequenceSelection == null) || _instance.savedActionSequenceSelection.isEmpty()) &&
				((_instance.savedTransitionSelection == null) || _instance.savedTransitionSelection.isEmpty()))
			{
				restoreSelection();
			}
		}

	    /**
	     * Records the selection by names and IDs rather than object references: transitions as
	     * name pairs, sequences by ID, bars by the sharing adapter's ID, which restoreSelection
	     * turns back into bars with getBar. Empty selections are stored as null, and the pending
	     * names are copied too.
	     */
	    private void saveSelection()
	    {
			Collection<ITransitionListEntry> currentSelectedTransitions=
				_instance.getSelectedTransitions();
			Collection<ISequenceListEntry> currentSelectedActionSequences=
				_instance.getSelectedActionSequences();
			Collection<IEffectBar> currentSelectedEffectBars=
				_instance.getSelectedEffectBars();
			if ((currentSelectedTransitions != null) && !currentSelectedTransitions.isEmpty())
			{
				savedTransitionSelection= new HashSet<Pair<String, String>>();
				for (ITransitionListEntry transition : currentSelectedTransitions)
				{
				    String fromState= transition.getFromState();
				    String toState= transition.getToState();
				    savedTransitionSelection.add(new Pair<String, String>(fromState, toState)); 
				}
			}
			else
				savedTransitionSelection= null;
			if ((currentSelectedActionSequences != null) && !currentSelectedActionSequences.isEmpty())
			{
				savedActionSequenceSelection= new HashSet<String>();
				for (ISequenceListEntry sequence : currentSelectedActionSequences)
					savedActionSequenceSelection.add(sequence.getID());
			}
			else
				savedActionSequenceSelection= null;
			// Effect bars are stored as sharing-adapter IDs so restoreSelection can look them up
			// again with getBar.
			if ((currentSelectedEffectBars != null) && !currentSelectedEffectBars.isEmpty())
			{
				savedEffectBarSelection= new HashSet<String>();
				for (IEffectBar bar : currentSelectedEffectBars)
					savedEffectBarSelection.add(EffectBar.getSharingAdapter().getId(bar));
			}
			else
				savedEffectBarSelection= null;
			savedPendingSelectionFromState= _instance.pendingSelectionFromState;
			savedPendingSelectionToState= _instance.pendingSelectionToState;
		}
	    
	    private void restoreSelection()
	    {
	    	// Restore effect bar selection first, so any track selection gleaned
	    	// from the transition or action sequence restore thereafter will not
	    	// clear the effect bar selection.
			if (savedEffectBarSelection != null)
			{
				HashSet<IEffectBar> barsToSelect= new HashSet<IEffectBar>();
				for (String barID : savedEffectBarSelection)
				{
					// IDs whose bars no longer exist are skipped one by one, so a partial bar
					// selection can still come back.
					IEffectBar bar= EffectBar.getSharingAdapter().getBar(barID);
					if (bar != null)
						barsToSelect.add(bar);
				}
				if (!barsToSelect.isEmpty())
					_instance.setSelectedEffectBars(barsToSelect);
			}
			
			// Now restore the transition or action sequence selection.
			if (savedActionSequenceSelection != null)
			{
				HashSet<ISequenceListEntry> entries= new HashSet<ISequenceListEntry>();
				for (String sequenceID : savedActionSequenceSelection)
				{
					ISequenceListEntry entry=
						_instance.findActionSequence(sequenceID);
					if (entry != null)
						entries.add(entry);
				}
				if (!entries.isEmpty())
				{
					// Reset so that the selectActionSequence calls below rebuild the list from the
					// restored entries alone; the first call focuses the sequence.
					_instance.selectedActionSequences= null;
					for (ISequenceListEntry toSelect : entries)
						_instance.selectActionSequence(toSelect);
				}
			}
			// Reapplied by name, and if that transition still does not exist,
			// setSelectedTransitionByStateName records the names as pending again.
			if ((savedPendingSelectionFromState != null) && (savedPendingSelectionToState != null))
			{
				_instance.setSelectedTransitionByStateName(
					savedPendingSelectionFromState, savedPendingSelectionToState);
			}
			if (savedTransitionSelection != null)
			{
				HashSet<ITransitionListEntry> entries= new HashSet<ITransitionListEntry>();
				for (Pair<String, String> transitionStates : savedTransitionSelection)
				{
					ITransitionListEntry entry=
						_instance.findTransition(transitionStates.getLeft(), transitionStates.getRight());
					if (entry != null)
						entries.add(entry);
				}
				if (!entries.isEmpty())
					_instance.setSelectedTransitions(entries, false);
				else if (savedTransitionSelection.size() == 1)
				{
					// When none of the saved transitions resolves and exactly one was saved, it is
					// retried by name, which records it as pending if the transition has not
					// reappeared.
					Pair<String, String> savedTransition=
						savedTransitionSelection.iterator().next();
					_instance.setSelectedTransitionByStateName(
						savedTransition.getLeft(), savedTransition.getRight());
				}
			}
		}

	    /**
	     * Per-snapshot copies, independent of the model's own save fields.
	     */
	    private String savedPendingSelectionFromState= null;
		private String savedPendingSelectionToState= null;
		private HashSet<Pair<String, String>> savedTransitionSelection= null;
		private HashSet<String> savedActionSequenceSelection= null;
		private HashSet<String> savedEffectBarSelection= null;
	}
	
	//
	// Private static methods and members.
	//
	
	private static void selectCurrentStateTransition()
	{
		// Get current state.
		IStatefulComponentInstance statefulRoot=
			UIModel.getInstance().getCurrentStatefulRoot();
		// Does nothing when there is no stateful root or no viewed state.
		String currentState=
			(statefulRoot != null ? statefulRoot.getViewedState() : null);
		if (currentState != null)
			selectStateTransition(currentState);
	}
	
	/**
	 * Picks from the transitions touching the viewed state, as Commands.getCurrentStateTransitions
	 * reports them. The pending pair wins, then the first transition that leaves the viewed state,
	 * then the first in the list. Example: viewed state B, list [A→B, B→A, B→C], no pending names
	 * gives B→A. The pick is selected without changing the viewed state.
	 */
	private static void selectStateTransition(String currentState)
	{
		// Try and select the transition associated with this state.
		List<TransitionInfo> currentStateTransitions= 
			_commands.getCurrentStateTransitions();
		if ((currentStateTransitions != null) && (currentStateTransitions.size() > 0))
		{
			// Pick a default (the first transition) just in case we can't find one
			// using the search logic below.
			ITransitionListEntry entryToSelect= null;
			// The fallback when neither the pending pair nor a transition leaving the viewed state
			// is found.
			TransitionInfo firstTransition= currentStateTransitions.get(0);

			// First look for a transition matching the pending selection
			// (if there is one)
			TransitionInfo bestTransition= null;
			// Cleared directly, without notifications; the selectTransition call below sends them.
			_instance.selectedTransitions= null;
			_instance.selectedActionSequences= null;
			for (TransitionInfo trans : currentStateTransitions)
			{
				if ((_instance.pendingSelectionFromState != null) &&
					(_instance.pendingSelectionToState != null) &&
					_instance.pendingSelectionFromState.equals(trans.getFromState()) &&
					_instance.pendingSelectionToState.equals(trans.getToState()))
				{
					bestTransition= trans;
					break;
				}
				
				// Select ideally based on the transition that starts from here.
				// If the pending selection strings are null then break right away.
				if ((bestTransition == null) && currentState.equals(trans.getFromState()))
				{
					// When pending names exist, the loop keeps going after this match in case a
					// later transition matches them exactly.
					bestTransition= trans;
					if ((_instance.pendingSelectionFromState == null) ||
						(_instance.pendingSelectionToState == null))
					{
						break;
					}
				}
			}

			// If we have a best transition pick the matching transition entry,
			// otherwise use the first one in the list.
			if (bestTransition != null)
			{
				entryToSelect=
					_instance.findTransition(bestTransition.getFromState(), bestTransition.getToState());
			}
			else
			{
				entryToSelect=
					_instance.findTransition(firstTransition.getFromState(), firstTransition.getToState());
			}
			
			// Select the transition entry as long as we've found a matching one.
			if (entryToSelect != null)
				_instance.selectTransition(entryToSelect, false);
		}
	}

	/**
	 * Set by getInstance. The static listeners below reach the model through it.
	 */
	private static TimelineModel _instance= null;
	/**
	 * Set by getCommands. selectStateTransition and stateChangeListener read it to get the
	 * transitions for the viewed state.
	 */
	private static Commands _commands= null;
	/**
	 * Registered with the workspace selection manager of the current document. It only ever
	 * shrinks the bar selection to bars lying in tracks whose targets are still selected. Example:
	 * b1 in track T1 and b2 in T2, and the stage now selects only T1's target: the selection
	 * becomes {b1}.
	 */
	private static ISelectionChangedListener selectionChangeListener=
		new ISelectionChangedListener()
		{
			public void selectionChanged(SelectionChangedEvent event)
			{
				// Only contract the effect bar selection, never expand it.  
				Collection<IEffectBar> selectedBars= 
					_instance.getSelectedEffectBars();
				// With no bar selection there is nothing to shrink.
				if (selectedBars != null)
				{
					Set<IEffectBar> newSelectedBars= new HashSet<IEffectBar>();
					Collection<ITrackListEntry> selectedTracks= 
						_instance.getSelectedTracks();
					if ((selectedTracks != null) && ! selectedTracks.isEmpty())
					{
						// Tracks whether any bar dropped out, so an unchanged selection sends no
						// notification.
						boolean selectionChanged= false;
						for (IEffectBar bar : selectedBars)
						{
							if (isBarInSelectedTrack(bar, selectedTracks))
								newSelectedBars.add(bar);
							else
								selectionChanged= true;
						}
						
						// Only update the effect bar selection if the selection
						// has been shrunk.
						if (selectionChanged)
							_instance.setSelectedEffectBars(newSelectedBars);
					}
					else if (!selectedBars.isEmpty())
					{
						// We have effect bars selected but no tracks, so
						// clear our effect bars selection.
						_instance.setSelectedEffectBars(newSelectedBars);
					}
				}
			}
			
			// True when any selected track's bar collection contains the bar.
			private boolean isBarInSelectedTrack(IEffectBar bar,
				Collection<ITrackListEntry> selectedTracks)
			{
				boolean result= false;

				// Return true if the given effect bar is in a track that is currently selected.
				for (ITrackListEntry track : selectedTracks)
				{
					if ((track.getEffectBars() != null) &&
						track.getEffectBars().contains(bar))
					{
						result= true;
						break;
					}
				}
				
				return result;
			}
		};
	/**
	 * When the viewed state changes, selects a transition for it, unless exactly one sequence is
	 * selected or the single selected transition already starts or ends in that state. Example:
	 * with A→B selected, viewing B keeps it; viewing C selects a transition for C.
	 */
	private static IStatefulMXMLModel.IStateChangeListener stateChangeListener=
		new IStatefulMXMLModel.IStateChangeListener()
		{
			public void stateChanged(IStatefulComponentInstance componentInstance, String oldState)
			{
				// Only automatically update the view state if we don't have a
				// transition/sequence already selected for the state we are currently
				// viewing.
				IStatefulComponentInstance statefulRoot=
					UIModel.getInstance().getCurrentStatefulRoot();
				String currentState=
					(statefulRoot != null ? statefulRoot.getViewedState() : null);
				
				// Select the transition associated with this state if one isn't selected
				// already 
				if ((_commands != null) && (currentState != null))
				{
					SequenceInfo selectedSequence= 
						_commands.getSelectedActionSequence();
					// getSelectedActionSequence returns non-null only for exactly one selected
					// sequence, so several selected sequences do not block the reselect.
					if (selectedSequence == null)
					{
						List<TransitionInfo> selectedTransitions= 
							_commands.getSelectedTransitions();
						boolean changeStates= true;
						if ((selectedTransitions != null) && (selectedTransitions.size() == 1))
						{
							// See if the currently viewed state is the from or to state of 
							// the current transition selection.
							TransitionInfo selectedTransition= selectedTransitions.get(0);
							if (currentState.equals(selectedTransition.getFromState()) ||
								currentState.equals(selectedTransition.getToState()))
							{
								// The viewed state belongs to the selected transition, so the
								// selection is kept.
								changeStates= false;
							}
						}
						if (changeStates)
							selectStateTransition(currentState);
					}
				}
			}
		};
		
	//
	// Public cookies
	//
	
	/**
	 * The central command factory and interface for the Timeline panel interaction
	 * JavaScript UI. There is a singleton instance for use in JavaScript.
	 */
	public static class Commands
		implements IRemoteObjectImplementation
	{
		/**
		 * Key added with a null value to every map returned by the property queries below, right
		 * before it is returned.
		 */
		private static final String kValidObjectCookie= "isValidObject";
		
		/**
		 * Bring the panel up if it's not up already and bring it to the front.
		 * External interface for JavaScript.
		 */
		@Command @RemoteFunction
		public void showPanel()
		{
			// Show the panel
			ThermoPanelChrome.showPanel("com.adobe.thermo.timeline.Timeline");
		}
		
		/**
		 * Show a menu of possible effects the user can add to the current selection in
		 * the given view.
		 * 
		 * @param x	The horizontal screen coordinate of the top left corner of the menu.
		 * @param y	The vertical screen coordinate of the top left corner of the menu.
		 */
		@Command @RemoteFunction("x,y")
		public void showAddEffectMenu(double x, double y)
		{
			// Create and display the menu.
			ContextMenu menu= AddEffectMenu.createMenu();
			// The menu can be null, in which case nothing is shown. The timeline panel's stage
			// control is looked up by the ordinal of its view ID and told a native popup is about
			// to open. The coordinates are truncated to int.
			if (menu != null)
			{
				String viewId= Integer.toString(FlashViewIds.TimelinePanel.ordinal());
				PlayerControl stage= PlayerStageViewer.getStageControlForView(viewId);
				stage.aboutToOpenNativePopup();
				menu.show((int)x, (int)y);
			}
		}
		
		/**
		 * Passes on the model's list as it is when that is a List. With a document but no states,
		 * the list holds one dummy state name derived from the root's class. With no document the
		 * list is empty, never null.
		 */
		@RemoteFunction @Synchronous
		public List<String> getStates()
		{
			List<String> result= null;
			Collection<String> states= _instance.getStates();
			if (states != null)
			{
				if (states instanceof List<?>)
					result= (List<String>)states;
				else
				{
					result= new ArrayList<String>();
					result.addAll(states);
				}
			}
			else
				result= new ArrayList<String>();
			// A document whose root declares no states still gets one row, for the dummy state.
			if (result.isEmpty() && (_instance.currentBaseModel != null))
			{
				IBaseMXMLItem rootItem= _instance.currentBaseModel.getRoot();
				if (rootItem instanceof IInstance)
				{
					result.add(TimelineModelInterface.getInstance().getTransitionDummyStateName(
						((IInstance)rootItem).getAsClass()));
				}
			}
			return result;
		}
		
		/**
		 * Hides a transition whose opposite direction is set to auto-reverse. Example: with B→A
		 * auto-reversing, A→B is left out, since B→A covers the way back. The result is null when
		 * there are no transitions.
		 */
		@RemoteFunction @Synchronous
		public List<TransitionInfo> getTransitions()
		{
			// Get our list of transition entries from the timeline model
			List<TransitionInfo> result= null;
			Collection<ITransitionListEntry> transitionEntries= _instance.getTransitions();
			if ((transitionEntries != null) && transitionEntries.size() > 0)
			{
				// Get the transition info objects we're
				// going to send to JavaScript
				result= new ArrayList<TransitionInfo>();
				for (ITransitionListEntry entry : transitionEntries)
				{
					// Skip transitions whose reverse transition is auto reversing
					ITransitionListEntry reverseEntry=
						_instance.findTransition(entry.getToState(), entry.getFromState());
					if ((reverseEntry == null) || !reverseEntry.getAutoReverse())
						result.add(entry.getTransitionInfo());
				}
			}
			
			return result;
		}

		/**
		 * Only transitions with isDefined true are listed; null stands in for an empty list.
		 */
		@RemoteFunction @Synchronous
		public List<TransitionInfo> getDefinedTransitions()
		{
			// Get our list of transition entries from the timeline model
			List<TransitionInfo> result= new ArrayList<TransitionInfo>();
			Collection<ITransitionListEntry> transitionEntries= _instance.getTransitions();
			if (transitionEntries != null)
			{
				// Get the transition info objects we're
				// going to send to JavaScript
				for (ITransitionListEntry entry : transitionEntries)
				{
					// Only include defined transitions
					if (entry.isDefined())
						result.add(entry.getTransitionInfo());
				}
			}
			
			if (result.isEmpty())
				result= null;

			return result;
		}

		/**
		 * Keeps transitions that start or end in the viewed state and hides those whose reverse
		 * auto-reverses. With no viewed state every transition is returned, including those that
		 * would be hidden. Null means none.
		 */
		@RemoteFunction @Synchronous
		public List<TransitionInfo> getCurrentStateTransitions()
		{
			// Get our list of transition entries from the timeline model
			List<TransitionInfo> result= new ArrayList<TransitionInfo>();
			Collection<ITransitionListEntry> transitionEntries= _instance.getTransitions();
			IStatefulComponentInstance statefulRoot=
				UIModel.getInstance().getCurrentStatefulRoot();
			String currentState=
				(statefulRoot != null ? statefulRoot.getViewedState() : null);
			if (transitionEntries != null)
			{
				// Get the transition info objects whose from or to state name match the
				// current state name.
				if (currentState != null)
				{
					for (ITransitionListEntry entry : transitionEntries)
					{
						if (currentState.equals(entry.getFromState()) ||
							currentState.equals(entry.getToState()))
						{
							// Skip transitions whose reverse transition is auto reversing
							ITransitionListEntry reverseEntry= 
								_instance.findTransition(entry.getToState(), entry.getFromState());
							if ((reverseEntry == null) || !reverseEntry.getAutoReverse())
								result.add(entry.getTransitionInfo());
						}
					}
				}
				else
				{
					// No current state so just include all transitions.
					for (ITransitionListEntry entry : transitionEntries)
						result.add(entry.getTransitionInfo());
				}
			}
			
			// Return null rather than an empty list.
			if (result.isEmpty())
				result= null;

			return result;
		}
		
		/**
		 * Case-insensitive search split on single spaces: every word must appear in the from or
		 * the to name. Example: "main det" matches Main→Details. Empty words, from "" or doubled
		 * spaces, always count as matched, so "" matches everything. Null means no match.
		 */
		@RemoteFunction("filter") @Synchronous
		public List<TransitionInfo> getFilteredTransitions(String filter)
		{
		    // Get our list of transition entries from the timeline model
			List<TransitionInfo> result= new ArrayList<TransitionInfo>();
			Collection<ITransitionListEntry> transitionEntries= _instance.getTransitions();
			if(transitionEntries != null)
			{
				// Split filter strings into words
				String[] words= filter.toUpperCase().split(" ");
				// Each word adds at most one match, so matched can never exceed toMatch.
				int toMatch= words.length;
				int matched= 0;
				for (ITransitionListEntry entry : transitionEntries)
				{
					// Convert to upper case
					String fromStateName= entry.getFromState().toUpperCase();
					String toStateName= entry.getToState().toUpperCase();
					matched= 0;
					for (String word : words)
					{
						if (word.length() == 0)
						{
							matched++;
						}
						else if (fromStateName.contains(word))
						{
							matched++;
						}
						else if (toStateName.contains(word))
						{
							matched++;
						}
					}
					if (matched >= toMatch)
					{
						result.add(entry.getTransitionInfo());
					}
				}
			}
			
			// Return null rather than an empty list.
			if (result.isEmpty())
				result= null;

			return result;
		}
		
		/**
		 * Null when no such transition exists.
		 */
		@RemoteFunction("fromState,toState") @Synchronous
		public TransitionInfo getTransitionInfo(String fromState, String toState)
		{
			ITransitionListEntry entry= _instance.findTransition(fromState, toState);
			TransitionInfo result= null;
			if (entry != null)
				result= entry.getTransitionInfo();
			
			return result;
		}
		
		/**
		 * Null, not an empty list, when nothing is selected.
		 */
		@RemoteFunction @Synchronous
		public List<TransitionInfo> getSelectedTransitions()
		{
			List<TransitionInfo> result= null;
			Collection<ITransitionListEntry> selectedEntries= _instance.getSelectedTransitions();
			if ((selectedEntries != null) && !selectedEntries.isEmpty())
			{
				result= new ArrayList<TransitionInfo>();
				for (ITransitionListEntry entry : selectedEntries)
					result.add(entry.getTransitionInfo());
			}
			
			return result;
		}
		
		/**
		 * Adds to the selection, and for the first transition selected, switches the viewed state
		 * to its from state.
		 */
		@Command @RemoteFunction("fromState,toState")
		public void selectTransition(String fromState, String toState)
		{
			ITransitionListEntry toSelect= _instance.findTransition(fromState, toState);
			if (toSelect != null)
				_instance.selectTransition(toSelect);
		}
		
		/**
		 * Only an entry already selected is deselected; unknown names do nothing.
		 */
		@Command @RemoteFunction("fromState,toState")
		public void deselectTransition(String fromState, String toState)
		{
			Collection<ITransitionListEntry> selectedEntries= _instance.getSelectedTransitions();
			ITransitionListEntry toDeselect= null;
			// The labelled block is left as soon as the matching selected entry is found.
			findEntry:
			{
				if (selectedEntries != null)
				{
					for (ITransitionListEntry entry : selectedEntries)
					{
						if (entry.getFromState().equals(fromState) &&
							entry.getToState().equals(toState))
						{
							toDeselect= entry;
							break findEntry;
						}
					}
				}
			}
			if (toDeselect != null)
				_instance.deselectTransition(toDeselect);
		}
		
		/**
		 * Each map needs both fromState and toState. Maps missing either, or naming no existing
		 * transition, are skipped. The matches replace the whole selection and may change the
		 * viewed state; an empty result clears the selection.
		 */
		@Command @RemoteFunction("transitions")
		public void setSelectedTransitions(List<Map<String,Object> > transitions)
		{
			// Get what transitions exist.
			Collection<ITransitionListEntry> entries= _instance.getTransitions();
			
			// And walk through the transitions passed in and only select them if they do exist.
			List<ITransitionListEntry> toSelect= new ArrayList<ITransitionListEntry>();
			// continue nextMap goes on to the next map after the first matching entry.
			nextMap:
				for (Map<String, Object> transMap : transitions)
				{
					String fromState= transMap.containsKey("fromState") ? (String)transMap.get("fromState") : null;
					String toState= transMap.containsKey("toState") ? (String)transMap.get("toState") : null;
					if ((fromState != null) && (toState != null) && (entries != null))
					{
						for (ITransitionListEntry entry : entries)
						{
							if (entry.getFromState().equals(fromState) &&
								entry.getToState().equals(toState))
							{
								toSelect.add(entry);
								continue nextMap;
							}
						}
					}
				}
			_instance.setSelectedTransitions(toSelect, true);
		}

		/**
		 * See canSmoothSelection for the precedence between transitions and sequences.
		 */
		@RemoteFunction @Synchronous
		public boolean canSmoothSelectedTransitions()
		{
			return _instance.canSmoothSelection();
		}

		/**
		 * The options are stored first because smoothTracks reads them from the model's fields.
		 */
		@Command @RemoteFunction
		public void smoothSelectedTransitions(boolean stagger, double duration, boolean overwrite)
		{
			_instance.setSmoothOptions(stagger, duration, overwrite);
			_instance.smoothSelection();
		}

		/**
		 * Only tracks that hold at least one bar are sent. Null means an unknown transition or one
		 * with no tracks; an empty list means tracks without bars.
		 */
		@RemoteFunction("fromState,toState") @Synchronous
		public List<TrackInfo> getTracks(String fromState, String toState)
		{
			List<TrackInfo> result= null;
			ITransitionListEntry transition= _instance.findTransition(fromState, toState);
			if (transition != null)
			{
				Collection<ITrackListEntry> tracks= transition.getTracks();
				if ((tracks != null) && (tracks.size() > 0))
				{
					// Get the tracks for the transition that have effect bars.
					result= new ArrayList<TrackInfo>();
					for (ITrackListEntry entry : tracks)
					{
						Collection<IEffectBar> effectBars= entry.getEffectBars();
						if ((effectBars != null) && (effectBars.size() > 0))
							result.add(entry.getTrackInfo());
					}
				}
			}
			
			return result;
		}

		/**
		 * False for an unknown transition or a target with no track in it.
		 */
		@RemoteFunction("fromState,toState,trackItem") @Synchronous
		public boolean isTrackSelected(String fromState, String toState, IBaseMXMLItem trackTarget)
		{
			boolean result= false;
			ITrackListEntry track=
				_instance.findTrack(fromState, toState, trackTarget);
			if (track != null)
				result= track.isTargetSelected();
			
			return result;
		}

		/**
		 * Bars are returned as sharing-adapter IDs, which JavaScript sends back to identify them.
		 * Null when the track is missing or has no bars.
		 */
		@RemoteFunction("fromState,toState,track") @Synchronous
		public List<String> getEffectBars(String fromState, String toState, IBaseMXMLItem trackTarget)
		{
			List<String> result= null;		
			ITrackListEntry track=
				_instance.findTrack(fromState, toState, trackTarget);
			if (track != null)
			{
				Collection<IEffectBar> effectBars= track.getEffectBars();
				if ((effectBars != null) && (effectBars.size() > 0))
				{
					result= new ArrayList<String>();
					for (IEffectBar bar : effectBars)
						result.add(EffectBar.getSharingAdapter().getId(bar));
				}
			}
			
			return result;
		}

		/**
		 * 0 when the transition does not exist.
		 */
		@RemoteFunction @Synchronous
		public int getTransitionDuration(String fromState, String toState)
		{
			int result= 0;
			ITransitionListEntry transition=
				_instance.findTransition(fromState, toState);
			if (transition != null)
			{
				result= transition.getDuration();
			}
			
			return result;
		}

		/**
		 * Only sequences referenced from an interaction are returned. The list can be empty rather
		 * than null when sequences exist but none is referenced.
		 */
		@RemoteFunction @Synchronous
		public List<SequenceInfo> getActionSequences()
		{
			// Get our list of sequence entries from the timeline model
			List<SequenceInfo> result= null;
			Collection<ISequenceListEntry> sequenceEntries= _instance.getActionSequences();
			if ((sequenceEntries != null) && (sequenceEntries.size() > 0))
			{
				// Get the sequence info objects we're
				// going to send to JavaScript
				result= new ArrayList<SequenceInfo>();
				for (ISequenceListEntry entry : sequenceEntries)
				{
					// Only return sequences that are referenced from an interaction
					if (entry.isReferencedFromInteraction())
						result.add(entry.getSequenceInfo());
				}
			}
			
			return result;
		}

		/**
		 * The canCreate check runs before the lookup, so the sequence list is built only for IDs
		 * it accepts.
		 */
		@RemoteFunction("sequenceID") @Synchronous
		public SequenceInfo getActionSequenceInfo(String sequenceID)
		{
			SequenceInfo result= null;
			if ((_instance.currentBaseModel != null) &&
				SequenceListEntry.canCreate(sequenceID, _instance.currentBaseModel))
			{
				ISequenceListEntry entry=
					_instance.findActionSequence(sequenceID);
				if (entry != null)
					result= entry.getSequenceInfo();
			}
			
			return result;
		}
		
		/**
		 * Null unless exactly one sequence is selected.
		 */
		@RemoteFunction @Synchronous
		public SequenceInfo getSelectedActionSequence()
		{
			SequenceInfo result= null;
			Collection<ISequenceListEntry> selectedSequences= _instance.getSelectedActionSequences();
			if ((selectedSequences != null) && (selectedSequences.size() == 1))
			{
				result=
					selectedSequences.iterator().next().getSequenceInfo();
			}
			
			return result;
		}
		
		/**
		 * Single selection: the list is reset before selectActionSequence adds the one entry. An
		 * ID with no entry yet is stored in the model's saved list and the transition selection is
		 * dropped. With the sequence selection null, saveSelectedActionSequences leaves that ID in
		 * place for the next restore to select.
		 */
		@Command @RemoteFunction("sequenceID")
		public void setSelectedActionSequence(String sequenceID)
		{
			ISequenceListEntry toSelect= _instance.findActionSequence(sequenceID);
			_instance.selectedActionSequences= null;
			if (toSelect != null)
			{
				_instance.selectActionSequence(toSelect);
			}
			else
			{
				// Save the ID in case this is a new selection not yet in the model.
				if (_instance.savedActionSequenceSelection == null)
					_instance.savedActionSequenceSelection= new ArrayList<String>();
				else
					_instance.savedActionSequenceSelection.clear();
				_instance.selectedTransitions= null;
				_instance.savedActionSequenceSelection.add(sequenceID);
			}
		}
		
		/**
		 * Unlike getTracks, tracks without bars are included as well.
		 */
		@RemoteFunction("sequenceID") @Synchronous
		public List<TrackInfo> getActionSequenceTracks(String sequenceID)
		{
			List<TrackInfo> result= null;
			if ((_instance.currentBaseModel != null) &&
				SequenceListEntry.canCreate(sequenceID, _instance.currentBaseModel))
			{
				ISequenceListEntry entry=
					_instance.findActionSequence(sequenceID);
				if (entry != null)
				{
					Collection<ITrackListEntry> tracks= entry.getTracks();
					if ((tracks != null) && (tracks.size() > 0))
					{
						result= new ArrayList<TrackInfo>();
						for (ITrackListEntry trackEntry : tracks)
							result.add(trackEntry.getTrackInfo());
					}
				}
			}
			
			return result;
		}

		/**
		 * False when the sequence or its track for this item does not exist.
		 */
		@RemoteFunction("sequenceID,trackItem") @Synchronous
		public boolean isActionSequenceTrackSelected(String sequenceID, IBaseMXMLItem trackItem)
		{
			boolean result= false;
			ITrackListEntry track=
				findActionSequenceTrack(sequenceID, trackItem);
			if (track != null)
				result= track.isTargetSelected();
			
			return result;
		}

		@RemoteFunction("sequenceID,trackItem") @Synchronous
		public List<String> getActionSequenceEffectBars(String sequenceID, IBaseMXMLItem trackItem)
		{
			List<String> result= null;
			ITrackListEntry track=
				findActionSequenceTrack(sequenceID, trackItem);
			if (track != null)
			{
				Collection<IEffectBar> effectBars= track.getEffectBars();
				if ((effectBars != null) && (effectBars.size() > 0))
				{
					result= new ArrayList<String>();
					for (IEffectBar bar : effectBars)
						result.add(EffectBar.getSharingAdapter().getId(bar));
				}
			}
			
			return result;
		}

		/**
		 * Matches the track by identity of its target; null when the item, the sequence or its
		 * tracks are missing.
		 */
		private ITrackListEntry findActionSequenceTrack(String sequenceID, IBaseMXMLItem trackItem)
		{
			ITrackListEntry result= null;
			ISequenceListEntry entry= _instance.findActionSequence(sequenceID);
			if (entry != null)
			{
				Collection<ITrackListEntry> tracks= entry.getTracks();
				if ((tracks != null) && (tracks.size() > 0))
				{
					// Find the track for the target item we're looking for.
					if (trackItem != null)
					{
						for (ITrackListEntry track : tracks)
						{
							if (track.getTarget() == trackItem)
							{
								result= track;
								break;
							}
						}
					}
				}
			}
			
			return result;
		}

		/**
		 * Null in, null out.
		 */
		@RemoteFunction("effectBar") @Synchronous
		public EffectBarInfo getEffectBarData(IEffectBar effectBar)
		{
			EffectBarInfo result= null;
			if (effectBar != null)
				result= effectBar.getEffectBarInfo();
			
			return result;
		}

		/**
		 * Null when the bar is null or has no parent track.
		 */
		@RemoteFunction("effectBar") @Synchronous
		public String getEffectBarTargetID(IEffectBar effectBar)
		{
			String result= null;
			if (effectBar != null)
			{
				ITrackListEntry parentTrack= effectBar.getParentTrackListEntry();
				if (parentTrack != null)
				{
					result=
						parentTrack.getTrackInfo().getTargetID(); 
				}
			}
			
			return result;
		}

		/**
		 * A single bar is asked canMakeAutomatic(); with several bars each is asked with the whole
		 * selection and the first refusal gives false. No selection gives false.
		 */
		@RemoteFunction @Synchronous
		public boolean canMakeSelectedEffectBarsAutomatic()
		{
			boolean result= false;
			
			Collection<IEffectBar> selectedBars=
				_instance.getSelectedEffectBars();
			
			if ((selectedBars != null) && !selectedBars.isEmpty())
			{
				// At first glance if we have one or more effect bars they can be made automatic
				result= true;
				
				// One bar is judged on its own; the collection overload is used only for groups.
				if (selectedBars.size() == 1)
				{
					result= selectedBars.iterator().next().canMakeAutomatic();
				}
				// But if we have more than one make sure they can all be made automatic.
				else
				{
					// Make sure all selected bars can be made automatic
					for (IEffectBar bar : selectedBars)
					{
						if (bar.canMakeAutomatic(selectedBars))
							continue;
						
						// One that can't, then we're done
						result= false;
						break;
					}
				}
			}
			
			return result;
		}
		
		@Command @RemoteFunction
		public void clearSelection()
		{
			_instance.clearSelection();
		}

		/**
		 * Bars take precedence over transitions, and transitions over a single sequence. Example:
		 * two bars give the "TimelineEffectBars.multiple" message formatted with 2. Several
		 * selected sequences, or nothing selected, give null.
		 */
		@RemoteFunction @Synchronous
		public String getPIHeading()
		{
			String result= null;
			Collection<IEffectBar> selectedBars=
				_instance.getSelectedEffectBars();
			Collection<ITransitionListEntry> selectedTransitionEntries=
				_instance.getSelectedTransitions();
			Collection<ISequenceListEntry> selectedSequenceEntries=
				_instance.getSelectedActionSequences();
			if ((selectedBars != null) && !selectedBars.isEmpty())
			{
				int numBars= selectedBars.size();
				if (numBars == 1)
				{
					IEffectBar bar= selectedBars.iterator().next();
					result= bar.getFriendlyName(true);
				}
				else if (numBars > 1)
					result= ThermoMessages.format("TimelineEffectBars.multiple", numBars);
			}
			else if ((selectedTransitionEntries != null) && !selectedTransitionEntries.isEmpty())
			{
				result=
					ThermoMessages.getString(selectedTransitionEntries.size() == 1 ?
											 "Timeline.transition" : "Timeline.transitions");
			}
			else if ((selectedSequenceEntries != null) && (selectedSequenceEntries.size() == 1))
				result= ThermoMessages.getString("Timeline.actionSequence");
									
			return result;
		}
		
		/**
		 * Leaves an empty bar selection, not null, and sends the bar notification.
		 */
		@Command @RemoteFunction @Synchronous
		public void clearSelectedEffectBars()
		{
			_instance.setSelectedEffectBars(null);
		}
		
		/**
		 * Hands over to the model, which also moves the workspace selection to the bars' targets.
		 */
		@Command @RemoteFunction("effectBars") @ListItemsAreSharedObjects
		public void setSelectedEffectBars(List<IEffectBar> effectBars)
		{
			_instance.setSelectedEffectBars(effectBars);
		}
		
	    /**
	     * The outer keys are sharing-adapter bar IDs; IDs with no bar are skipped. String values
	     * are set as properties. Other values are read only for "duration" and "startDelay", as
	     * Doubles truncated to int (250.7 becomes 250); any other non-string value is ignored.
	     */
	    @Command @RemoteFunction("effectBarProperties")
	    public void setPropertiesOnEffectBars(Map<String,Map<String,Object> > effectBarProperties)
	    {
	    	if (effectBarProperties != null)
	    	{
				_instance.currentStatefulModel.beginEditBatch();
				try
				{
			    	for (String barID : effectBarProperties.keySet())
			    	{
			    		IEffectBar bar= EffectBar.getSharingAdapter().getBar(barID);
			    		if (bar != null)
			    		{
			    			Map<String, Object> properties= effectBarProperties.get(barID);
			    			for (String propertyName : properties.keySet())
			    			{
			    				if (properties.get(propertyName) instanceof String)
			    					bar.setProperty(propertyName, (String)properties.get(propertyName));
			    				else if (propertyName.equals("duration"))
			    					bar.setDuration(((Double)properties.get(propertyName)).intValue());
			    				else if (propertyName.equals("startDelay"))
			    					bar.setStartDelay(((Double)properties.get(propertyName)).intValue());
			    			}
			    		}
			    	}
				} finally
				{
					_instance.currentStatefulModel.endEditBatch();
				}
	    	}
	    }
	    
		/**
		 * Applies every entry to a copy of the bar selection inside one batch. Unlike
		 * setPropertiesOnEffectBars, a null value is passed to setProperty as null.
		 */
		@Command @RemoteFunction("properties")
		public void setPropertiesOnSelectedEffectBars(Map<String, Object> properties)
		{
			if (properties != null)
			{
				_instance.currentStatefulModel.beginEditBatch();
				try
				{
					// Work on a copy of the selection, since editing the bars may change it.
					HashSet<IEffectBar> selectedBars=
						new HashSet<IEffectBar>(_instance.getSelectedEffectBars());
					
					// Set the given properties on the selected effect bars.
					for (IEffectBar bar : selectedBars)
					{
						// Set all the properties on the bar
						for (String propertyName : properties.keySet())
						{
							Object value= properties.get(propertyName);
							if ((value == null) || (value instanceof String))
							{
								// Simple string properties
								bar.setProperty(propertyName, (String)value);
							}
							else if (propertyName.equals("duration"))
								bar.setDuration(((Double)value).intValue());
							else if (propertyName.equals("startDelay"))
								bar.setStartDelay(((Double)value).intValue());
						}
					}
				} finally
				{
					_instance.currentStatefulModel.endEditBatch();
				}
			}
		}
		
		/**
		 * Each named property is cleared on every selected bar, all in one edit batch.
		 */
		@Command @RemoteFunction("properties")
		public void clearPropertiesOnSelectedEffectBars(List<String> properties)
		{
			if (properties != null)
			{
				_instance.currentStatefulModel.beginEditBatch();
				try
				{
					// Work on a copy of the selection, since editing the bars may change it.
					HashSet<IEffectBar> selectedBars=
						new HashSet<IEffectBar>(_instance.getSelectedEffectBars());
					
					// Clear the given properties on the selected effect bars.
					for (IEffectBar bar : selectedBars)
					{
						// Clear the given property on the bar.
						for (String property : properties)
							bar.clearProperty(property);
					}
				} finally
				{
					_instance.currentStatefulModel.endEditBatch();
				}
			}
		}
		
		/**
		 * True when at least one selected bar is not both virtual and automatic; no selection
		 * gives false.
		 */
		@RemoteFunction @Synchronous
		public boolean canDeleteSelectedEffectBars()
		{
			boolean result= false;
			Collection<IEffectBar> selectedBars=
				_instance.getSelectedEffectBars();
			if (selectedBars != null && !selectedBars.isEmpty())
			{
				// Make sure that there is at least one bar in the selection
				// that is not both virtual and automatic
				for (IEffectBar bar : selectedBars)
				{
					if (!bar.isVirtual() ||	!bar.isAutomatic())
					{
						result= true;
						break;
					}
				}
			}
			
			return result;
		}
		
		@Command @RemoteFunction
		public void deleteSelectedEffectBars()
		{
			// Created before any edit and repaired in finally, after the batch has closed.
			ImportRepairToken importRepairToken=
				new ImportRepairToken();
			_instance.currentStatefulModel.beginEditBatch();
			try
			{
				// Work on a copy of the selection, since removing the bars may change it.
				HashSet<IEffectBar> selectedBars=
					new HashSet<IEffectBar>(_instance.getSelectedEffectBars());
				HashSet<ITrackListEntry> editedTracks=
					new HashSet<ITrackListEntry>();
				for (IEffectBar bar : selectedBars)
				{
					// Parent tracks are collected before removal, so tracks left empty can be
					// found afterwards.
					editedTracks.add(bar.getParentTrackListEntry());
					bar.remove();
				}
				
				for (ITrackListEntry track : editedTracks)
				{
					// Remove the track if there are no effects left.
					Collection<IEffectBar> remainingBars= track.getEffectBars();
					// A track with no bars left is removed from whichever transition or sequence
					// it belongs to; both links are checked.
					if ((remainingBars == null) || remainingBars.isEmpty())
					{
						ITransitionListEntry transition= track.getTransitionListEntry();
						ISequenceListEntry sequence= track.getActionSequenceListEntry();
						if (transition != null)
							transition.removeTrack(track);
						if (sequence != null)
							sequence.removeTrack(track);
					}
				}
				
				// Clear effect bar selection
				_instance.setSelectedEffectBars(null);
			} finally
			{
				_instance.currentStatefulModel.endEditBatch();
				importRepairToken.repair();
			}
		}
		
		/**
		 * Null when the selection is null; an empty list when it is empty.
		 */
		@RemoteFunction @Synchronous
		public List<String> getSelectedEffectBars()
		{
			List<String> result= null;
			Collection<IEffectBar> selectedBars=
				_instance.getSelectedEffectBars();
			if (selectedBars != null)
			{
				result= new ArrayList<String>();
				for (IEffectBar bar : selectedBars)
					result.add(EffectBar.getSharingAdapter().getId(bar));
			}
			
			return result;
		}

		/**
		 * The editor ID shared by all selected bars. Null when there are no bars or when any bar's
		 * ID differs from the first.
		 */
		@RemoteFunction @Synchronous
		public String getCommonSelectedEffectBarEditorID()
		{
			String result= null;
			Collection<IEffectBar> effectBars=
				_instance.getSelectedEffectBars();
			if (effectBars != null)
			{
				for (IEffectBar bar : effectBars)
				{
					if (result == null)
					{
						result= bar.getEditorID(); 
					}
					else if (!result.equals(bar.getEditorID()))
					{
						result= null;
						break;
					}
				}
			}
			
			return result;
		}
		
		/**
		 * The first bar's map becomes the result and is narrowed in place: retainAll keeps the
		 * names every bar supports, and duration and repeat entries go when a bar lacks them.
		 * Example: {duration, alpha, repeatCount} with a second bar {duration, alpha} that lacks
		 * repeat gives {duration, alpha}.
		 */
		@RemoteFunction @Synchronous @ListItemsAreSharedObjects
		public Map<String, PropertyInfo> getSupportedSelectedEffectBarProperties() 
		{
			Map<String, PropertyInfo> result= null;
			Collection<IEffectBar> effectBars=
				_instance.getSelectedEffectBars();
			if (effectBars != null)
			{
				for (IEffectBar bar : effectBars)
				{
					if (result == null)
						result= bar.getSupportedProperties();
					else
					{
						Set<String> propertyNames=
							bar.getSupportedProperties().keySet();
						result.keySet().retainAll(propertyNames);
					}
					
					// Remove properties not supported by all effect bars
					if (!bar.supportsDuration())
						result.remove("duration");
					if (!bar.supportsRepeat())
					{
						result.remove("repeatCount");
						result.remove("repeatDelay");
					}
				}
			}
			
			// The marker goes in only when bars were selected.
			if (result != null)
				result.put(kValidObjectCookie, null);

			return result;
		}
		
		/**
		 * Merged value of one property across the selected bars, sent to JavaScript as a map with
		 * value, isBinding and isIndeterminate keys.
		 */
		class EffectPropertyValue
			extends HashMap<String, Object>
		{
			private static final long serialVersionUID= 1L;
			public static final String kValue= "value";
			public static final String kIsBinding= "isBinding";
			public static final String kIsIndeterminate= "isIndeterminate";
			
			public EffectPropertyValue(String value, boolean isBinding)
			{
				put(kValue, value);
				put(kIsBinding, isBinding);
				put(kIsIndeterminate, false);
			}
			
			/**
			 * The first differing value marks the property indeterminate and removes the value
			 * key, and it stays that way. isBinding only ever turns true. Example: "10", "10",
			 * "20" ends indeterminate with no value.
			 */
			public void addValue(String newValue, boolean isBinding)
			{
				// Once indeterminate, later values are not compared.
				if ((Boolean)get(kIsIndeterminate) == false) 
				{
					if(((newValue == null) && (get(kValue) != null)) ||	
							((newValue != null) && !newValue.equals(get(kValue))))
					{
						put(kIsIndeterminate, true);
						remove(kValue);
					}
				}
				if (isBinding)
					put(kIsBinding, true);
			}	
		}
		
		/**
		 * Keys come from the first bar's supported properties that have a non-null value, and
		 * later bars only merge into those keys. A later bar that lacks a property merges null,
		 * which marks it indeterminate. Properties the first bar lacks never appear.
		 */
		@RemoteFunction @Synchronous @ListItemsAreSharedObjects
		public Map<String, EffectPropertyValue> getCommonSelectedEffectBarPropertyValues()
		{
			Map<String, EffectPropertyValue> result= null;
			Collection<IEffectBar> effectBars=
				_instance.getSelectedEffectBars();
			if (effectBars != null)
			{
				for (IEffectBar bar : effectBars)
				{
					Set<String> barProperties= bar.getSupportedProperties().keySet();
					if (result == null)
					{
						result= new HashMap<String, EffectPropertyValue>();
						for (String propertyName : barProperties)
						{
							String propertyValue= bar.getProperty(propertyName);
							boolean isBinding= ((propertyValue != null) &&
								DataBindingUtils.hasBinding(propertyValue));
							// Properties without a value on the first bar are left out entirely.
							if (propertyValue != null)
								result.put(propertyName, new EffectPropertyValue(propertyValue, isBinding));
						}
					}
					else
					{
						for (String propertyName : result.keySet())
						{
							if (!barProperties.contains(propertyName))
								result.get(propertyName).addValue(null, false);	
							else
							{
								String propertyValue= bar.getProperty(propertyName);
								boolean isBinding= ((propertyValue != null) &&
									DataBindingUtils.hasBinding(propertyValue));
								result.get(propertyName).addValue(propertyValue, isBinding);
							}
						}
					}
				}
			}
			
			if (result != null)
				result.put(kValidObjectCookie, null);

			return result;
		}
		
		/**
		 * The first bar's easer class name starts the value; any differing later name marks it
		 * indeterminate. Null when no bars are selected.
		 */
		@RemoteFunction @Synchronous @ListItemsAreSharedObjects
		public EffectPropertyValue getCommonSelectedEaserClassName()
		{
			EffectPropertyValue result= null;
			Collection<IEffectBar> effectBars=
				_instance.getSelectedEffectBars();
			if (effectBars != null)
			{
				for (IEffectBar bar : effectBars)
				{
					if (result == null)
					{
						result= new EffectPropertyValue(bar.getEaserClassName(), false);
					}
					else
					{
						result.addValue(bar.getEaserClassName(), false);
					}
				}
			}
			
			if (result != null)
				result.put(kValidObjectCookie, null);
			
			return result;
		}
		
		/**
		 * A null or empty easer name clears the easer on every given bar; otherwise all get the
		 * same name, in one edit batch.
		 */
		@Command @RemoteFunction("effectBars,easer") @ListItemsAreSharedObjects
		public void setEaser(List<IEffectBar> effectBars, String easerName)
		{
			_instance.currentStatefulModel.beginEditBatch();
			try
			{
				if ((easerName != null) && (easerName.length() > 0))
				{
					for (IEffectBar bar : effectBars)
						bar.setEaser(easerName);
				}
				else
				{
					for (IEffectBar bar : effectBars)
						bar.setEaser(null);
				}
			} finally
			{
				_instance.currentStatefulModel.endEditBatch();
			}
		}
		
		/**
		 * Null unless exactly one transition is selected.
		 */
		private ITransitionListEntry getTransitionForPI()
		{
			ITransitionListEntry result= null;
			Collection<ITransitionListEntry> entries=
				_instance.getSelectedTransitions();
			if ((entries != null) && (entries.size() == 1))
				result= entries.iterator().next();
			
			return result;
		}

		/**
		 * Null unless exactly one sequence is selected.
		 */
		private ISequenceListEntry getSequenceForPI()
		{
			ISequenceListEntry result= null;
			Collection<ISequenceListEntry> entries=
				_instance.getSelectedActionSequences();
			if ((entries != null) && (entries.size() == 1))
				result= entries.iterator().next();
			
			return result;
		}
		
		@RemoteFunction @Synchronous
		public boolean areTimelinePropertiesEnabled()
		{
			return kEnableRootTimelineProperties;
		}
		
		/**
		 * Offered only for one selected sequence or one defined transition. repeatCount and
		 * repeatDelay are numbers from 0 to 1000000000; a transition also gets
		 * interruptionBehavior, with the values "stop" and "end", and the boolean autoReverse.
		 * Null otherwise.
		 */
		@RemoteFunction @Synchronous
		public Map<String, PropertyInfo> getSupportedSelectedTimelineProperties()
		{
			Map<String, PropertyInfo> result= null;
			ITransitionListEntry transition= getTransitionForPI();
			ISequenceListEntry sequence= getSequenceForPI();
			if (((sequence != null) || ((transition != null) && transition.isDefined())) &&
				kEnableRootTimelineProperties)
			{
				String kMaxPropertyValue= Integer.toString(1000000000);
				String kZeroPropertyValue= Integer.toString(0);
				result= new HashMap<String, PropertyInfo>();
				PropertyInfo repeatCount= new PropertyInfo();
				PropertyInfo repeatDelay= new PropertyInfo();
				repeatCount.setPropertyType(FCPropertiesInfo.FCPropertyInfo.PropertyType.Property);
				repeatCount.setValueType(ITypeConstants.Number);
				repeatCount.setMinValue(kZeroPropertyValue, true);
				repeatCount.setMaxValue(kMaxPropertyValue, false);
				result.put("repeatCount", repeatCount);
				repeatDelay.setPropertyType(FCPropertiesInfo.FCPropertyInfo.PropertyType.Property);
				repeatDelay.setValueType(ITypeConstants.Number);
				repeatDelay.setMinValue(kZeroPropertyValue, true);
				repeatDelay.setMaxValue(kMaxPropertyValue, false);
				result.put("repeatDelay", repeatDelay);
				// Sequences have no interruption behavior or auto-reverse, so those two are added
				// only for a transition.
				if (sequence == null)
				{
					PropertyInfo interruptionBehavior= new PropertyInfo();
					PropertyInfo autoReverse= new PropertyInfo();
					List<String> supportedInterruptionBehaviors= new ArrayList<String>(2);
					supportedInterruptionBehaviors.add("stop");
					supportedInterruptionBehaviors.add("end");
					interruptionBehavior.setPropertyType(FCPropertiesInfo.FCPropertyInfo.PropertyType.Property);
					interruptionBehavior.setValueType(ITypeConstants.String);
					interruptionBehavior.setValues(supportedInterruptionBehaviors);
					autoReverse.setPropertyType(FCPropertiesInfo.FCPropertyInfo.PropertyType.Property);
					autoReverse.setValueType(ITypeConstants.Boolean);
					result.put("interruptionBehavior", interruptionBehavior);
					result.put("autoReverse", autoReverse);
				}
			}
			if (result != null)
				result.put(kValidObjectCookie, null);
			
			return result;
		}

		/**
		 * A single transition is checked before a single sequence; the two cannot both be selected
		 * at once. Values are sent as strings, with autoReverse as "true" or "false".
		 */
		@RemoteFunction @Synchronous
		public Map<String, EffectPropertyValue> getSelectedTimelinePropertyValues() 
		{
			Map<String, EffectPropertyValue> result= null;
			ITransitionListEntry transition= getTransitionForPI();
			ISequenceListEntry sequence= getSequenceForPI();
			if ((transition != null) && kEnableRootTimelineProperties)
			{
				result= new HashMap<String, EffectPropertyValue>();
				result.put("repeatCount", 
					new EffectPropertyValue(Integer.toString(transition.getRepeatCount()), false));
				result.put("repeatDelay", 
					new EffectPropertyValue(Integer.toString(transition.getRepeatDelay()), false));
				result.put("interruptionBehavior", 
					new EffectPropertyValue(transition.getInterruptionBehavior(), false));
				result.put("autoReverse", 
					new EffectPropertyValue((transition.getAutoReverse() ? "true" : "false"), false));
			}
			else if ((sequence != null) && kEnableRootTimelineProperties)
			{
				result= new HashMap<String, EffectPropertyValue>();
				result.put("repeatCount", 
					new EffectPropertyValue(Integer.toString(sequence.getRepeatCount()), false));
				result.put("repeatDelay", 
					new EffectPropertyValue(Integer.toString(sequence.getRepeatDelay()), false));
			}

			if (result != null)
				result.put(kValidObjectCookie, null);

			return result;
		}

		/**
		 * "interruptionBehavior" is stored as given. Repeat values are parsed as integers, and an
		 * unparseable one resets repeatCount to 1 or repeatDelay to 0; "abc" for repeatCount
		 * stores 1. Other property names are ignored.
		 */
		@Command @RemoteFunction
		public void setPropertyOnSelectedTimeline(String property, String value)
		{
			ITransitionListEntry transition= getTransitionForPI();
			ISequenceListEntry sequence= getSequenceForPI();
			if (transition != null)
			{
				if ("interruptionBehavior".equals(property))
					transition.setInterruptionBehavior(value);
				else
				{
					try
					{
						int integerValue= Integer.parseInt(value);
						if ("repeatCount".equals(property))
							transition.setRepeatCount(integerValue);
						else if ("repeatDelay".equals(property))
							transition.setRepeatDelay(integerValue);
					}
					catch (NumberFormatException exception)
					{
						if ("repeatCount".equals(property))
							transition.setRepeatCount(1);
						else if ("repeatDelay".equals(property))
							transition.setRepeatDelay(0);
					}
				}
			}
			else if (sequence != null)
			{
				try
				{
					int integerValue= Integer.parseInt(value);
					if ("repeatCount".equals(property))
						sequence.setRepeatCount(integerValue);
					else if ("repeatDelay".equals(property))
						sequence.setRepeatDelay(integerValue);
				}
				catch (NumberFormatException exception)
				{
					if ("repeatCount".equals(property))
						sequence.setRepeatCount(1);
					else if ("repeatDelay".equals(property))
						sequence.setRepeatDelay(0);
				}
			}
		}

		/**
		 * Resets to the same defaults that a failed parse uses: "stop", 1 and 0.
		 */
		@Command @RemoteFunction
		public void clearPropertyOnSelectedTimeline(String property)
		{
			ITransitionListEntry transition= getTransitionForPI();
			ISequenceListEntry sequence= getSequenceForPI();
			if (transition != null)
			{
				if ("interruptionBehavior".equals(property))
					transition.setInterruptionBehavior("stop");
				else if ("repeatCount".equals(property))
					transition.setRepeatCount(1);
				else if ("repeatDelay".equals(property))
					transition.setRepeatDelay(0);
			}
			else if (sequence != null)
			{
				if ("repeatCount".equals(property))
					sequence.setRepeatCount(1);
				else if ("repeatDelay".equals(property))
					sequence.setRepeatDelay(0);
			}
		}

		/**
		 * Needs one defined transition. It then also needs either the stored
		 * autoReverseDeletionWarning setting, which setDontShowAutoReverseWarning sets to true
		 * when the warning is turned off, or an undefined reverse transition.
		 */
		@RemoteFunction @Synchronous
		public boolean canSetAutoReverse()
		{
			boolean result= false;
			ITransitionListEntry transition= getTransitionForPI();
			if ((transition != null) && transition.isDefined())
			{
				// If we're not showing a warning, then we can set auto reverse.
				// Also, if the reverse transition is not defined, then we can set auto reverse.
				ITransitionListEntry reverseTransition=
					_instance.findTransition(transition.getToState(), transition.getFromState());
				if (DSMASettingPrefs.getInstance().getDsmaSettingForKey("thermo.pref.dsma.autoReverseDeletionWarning") ||
					(reverseTransition == null) || !reverseTransition.isDefined())
				{
					result= true;
				}
			}
			
			return result;
		}

		/**
		 * The value is stored under the same key canSetAutoReverse reads.
		 */
		@Command @RemoteFunction
		public void setDontShowAutoReverseWarning(boolean dontShow)
		{
			DSMASettingPrefs.getInstance().setDsmaSettingForKey("thermo.pref.dsma.autoReverseDeletionWarning", dontShow);
		}

		/**
		 * Acts only for one defined transition whose flag actually changes. Turning auto-reverse
		 * on removes the non-virtual bars of a defined reverse transition before the flag is set.
		 * The transition list change is then announced, since getTransitions hides the reversed
		 * direction.
		 */
		@Command @RemoteFunction
		public void setAutoReverse(boolean autoReverse)
		{
			ITransitionListEntry transition= getTransitionForPI();
			if ((transition != null) && transition.isDefined() &&
				(transition.getAutoReverse() != autoReverse))
			{
				_instance.currentStatefulModel.beginEditBatch();
				try
				{
					if (autoReverse)
					{
						// Delete what is in the reverse transitions, if anything.
						ITransitionListEntry reverseTransition=
							_instance.findTransition(transition.getToState(), transition.getFromState());
						if (reverseTransition.isDefined())
						{
							// Collect the effect bars of the reverse transition and
							// remove the ones that aren't virtual.
							Set<IEffectBar> effectsToDelete= new HashSet<IEffectBar>();
							Collection<ITrackListEntry> tracks= reverseTransition.getTracks();
							for (ITrackListEntry track : tracks)
							{
								Collection<IEffectBar> effects= track.getEffectBars();
								if ((effects != null) && !effects.isEmpty())
									effectsToDelete.addAll(effects);
							}
							if (!effectsToDelete.isEmpty())
							{
								for (IEffectBar bar : effectsToDelete)
								{
									// Virtual bars are left in place; only real bars are removed.
									if (!bar.isVirtual())
										bar.remove();
								}
							}
						}
					}
					transition.setAutoReverse(autoReverse);
					TimelineModelInterface.getInstance().transitionListChanged();
				} finally
				{
					_instance.currentStatefulModel.endEditBatch();
				}
			}
		}

		/**
		 * False for an unknown transition.
		 */
		@RemoteFunction @Synchronous
		public boolean isAutoReverse(String fromState, String toState)
		{
			boolean result= false;
			ITransitionListEntry transition= _instance.findTransition(fromState, toState);
			if (transition != null)
				result= transition.getAutoReverse();
				
			return result;
		}

		@Command @RemoteFunction
		public void previewSelectedTimeline()
		{
			TimelinePreview.getInstance().previewSelection();
		}

		@Command @RemoteFunction
		public void stopPreview()
		{
			TimelinePreview.getInstance().stopPreview();
		}

		/**
		 * false is passed through to TimelinePreview in both directions.
		 */
		@Command @RemoteFunction("enabled")
		public void setPreviewEnabled(boolean enabled)
		{
			if (!enabled)
				TimelinePreview.getInstance().disable(false);
			else
				TimelinePreview.getInstance().enable(false);
		}
		
		/**
		 * True when something is selected in the current document other than the document root
		 * alone; false with no document.
		 */
		@RemoteFunction @Synchronous
		public boolean canAddAction()
		{
			boolean result= false;
	
			if (_instance.currentBaseModel != null)
			{
				// Get what's currently selected.
				List<? extends IInstance> selectedItems=
					WorkspaceManager.getInstance().getSelection(_instance.currentBaseModel);
				// Make sure there is something selected
				if ((selectedItems != null) && (selectedItems.size() > 0))
				{
					// If only the document root is selected, there's no action to create.
					result= true;
					if (selectedItems.size() == 1)
					{
						IInstance item= selectedItems.get(0);
						if (item.isRoot())
							result= false;
					}
				}
			}
			
			return result;
		}

        // Result codes: 0 = ok, 1 = items have effects, 2 = properties in use.
        @RemoteFunction("items") @Synchronous @ListItemsAreSharedObjects
        public int canReplaceFill(List<IComponentInstance> items)
        {
            // 2 when some item's fill property cannot be deleted; this is checked first and wins.
            // Otherwise 1 when the fillStrokeDeletionWarning setting is false and an item has fill
            // effects; otherwise 0.
            int result= 0;
            if (result == 0)
            {
                boolean b= canRemoveProperty(items, "fill");
                if (!b)
                    result= 2;
            }
            if (result == 0)
            {
                // The effect check runs only while the warning is still shown; once it is turned
                // off, the result stays 0.
                if (!DSMASettingPrefs.getInstance().getDsmaSettingForKey("thermo.pref.dsma.fillStrokeDeletionWarning"))
                {
                    boolean b= FillStrokeEffectBar.checkItemsForEffects(items, "fill");
                    if (b)
                        result= 1;
                }
            }
            return result;
        }

        // Result codes: 0 = ok, 1 = items have effects, 2 = properties in use.
        @RemoteFunction("items") @Synchronous @ListItemsAreSharedObjects
        public int canReplaceStroke(List<IComponentInstance> items)
        {
            // Same checks as canReplaceFill for the stroke property.
            int result= 0;
            if (result == 0)
            {
                boolean b= canRemoveProperty(items, "stroke");
                if (!b)
                    result= 2;
            }
            if (result == 0)
            {
                if (!DSMASettingPrefs.getInstance().getDsmaSettingForKey("thermo.pref.dsma.fillStrokeDeletionWarning"))
                {
                    boolean b= FillStrokeEffectBar.checkItemsForEffects(items, "stroke");
                    if (b)
                        result= 1;
                }
            }
            return result;
        }

        /**
         * The flag read by canReplaceFill and canReplaceStroke.
         */
        @Command @RemoteFunction("dontShow")
        public void setDontShowFillStrokeEffectWarning(boolean dontShow)
        {
            DSMASettingPrefs.getInstance().setDsmaSettingForKey("thermo.pref.dsma.fillStrokeDeletionWarning", dontShow);
        }

        /**
         * Gathers the named property from each item that has it, maps them to base items and asks
         * EditConflictManager whether they can all be deleted.
         */
        private static boolean canRemoveProperty(List<IComponentInstance> items, String prop)
        {
            List<IMXMLItem> props= new ArrayList<IMXMLItem>();
            for (IComponentInstance item : items)
            {
                IMXMLProperty property= item.getProperty(prop);
                if (property != null)
                {
                    props.add(property);
                }
            }
            boolean b= EditConflictManager.canDelete(ModelUtils.getBaseItems(props), true, true);
            return b;
        }

    }

	/**
	 * Represents an effect occurrence in the Flash runtime (visual depiction of a timed, eased effect).
	 * The IEffectBar describes the target, offset, duration, easer, and property values of an effect of
	 * a known type as well as a reference to the actual runtime effect.
	 * 
	 */
	public interface IEffectBar
	{
        public void dispose();
		public IMXMLItem getTarget();
		public String getEditorID();
		public int getStartDelay();
		public void setStartDelay(int offset);
		/**
		 * smoothTracks calls getDuration(true) and treats 0 as no duration set.
		 */
		public int getDuration(boolean includeDefault);
		public void setDuration(int duration);
		public boolean supportsDuration();
		public int getRepeatCount();
		public void setRepeatCount(int repeat);
		public int getRepeatDelay();
		public void setRepeatDelay(int delay);
		public boolean supportsRepeat();
		public Map<String, PropertyInfo> getSupportedProperties();
		public boolean isSupportedProperty(String propertyName);
		public void setProperty(String propertyName, String value);
		public void setProperty(String propertyName, int value);
		public void clearProperty(String propertyName);
		public boolean hasPropertyValue(String propertyName);
		public String getProperty(String propertyName);
		public String getPropertyDefault(String propertyName);
		public String getEaserClassName();
		public void setEaser(String easerClassName);
		public String getFriendlyName(boolean detailed);
		public boolean isVirtual();
		public boolean isAutomatic();
		public boolean canMakeAutomatic();
		/**
		 * Used when several bars are selected, so each bar can judge in the context of the others.
		 */
		public boolean canMakeAutomatic(Collection<IEffectBar> others);
		public boolean isTransitionEffect();
		public boolean isActionSequenceEffect();
		public IEffect getEffect();
		public EffectBarInfo getEffectBarInfo();
		public boolean isEquivalent(IEffectBar other);
		public void update();
		public void remove();
		public ITrackListEntry getParentTrackListEntry();
		public IEffectBarFactory getFactory();
	}
	
	/**
	 * Creates effect bars of a particular kind for tracks.
	 */
	public interface IEffectBarFactory
	{
		/**
		 * Returning false cancels addNewEffect before anything changes.
		 */
		public boolean promptUser();
		/**
		 * addNewEffect calls this in finally, after the bars are created.
		 */
		public void clearUserData();
		public boolean isLegalEffectTarget(IMXMLItem item);
		/**
		 * Called with all targets before the edit batch opens.
		 */
		public void preCreateEffectBars(Collection<IBaseMXMLItem> targets);
		public IEffectBar createEffectBar(ITrackListEntry track);
	}
	
	/**
	 * Represents an action sequence in a Flash project: a root effect with
	 * tracks of effects.
	 *
	 */
	public interface ISequenceListEntry
	{
		public String getID();
		public int getDuration();
		public IEffect getRootEffect();
		public Collection<ITrackListEntry> getTracks();
		/**
		 * Returns the tracks that should receive the new bars; addNewEffect tolerates null or
		 * empty.
		 */
		public Collection<ITrackListEntry> createTracks(Collection<IBaseMXMLItem> elements);
		/**
		 * Called when the lists are cleared, before the entries are thrown away.
		 */
		public void disposeTracks();
		public void removeTrack(ITrackListEntry track);
		public SequenceInfo getSequenceInfo();
		public boolean isReferencedFromInteraction();
		public void selectSources();
		/**
		 * actionSequenceChanged passes null here.
		 */
		public void tracksUpdated(Collection<IBaseMXMLItem> tracks);
		public void setRepeatCount(int repeat);
		public int getRepeatCount();
		public void setRepeatDelay(int delay);
		public int getRepeatDelay();
	}
	
	/**
	 * Represents a Flash project state transition.
	 * 
	 *
	 */
	public interface ITransitionListEntry
	{
		public String getFromState();
		public String getToState();
		public boolean isDefined();
		public int getDuration();
		/**
		 * Set once by getTransitions with the from and to positions in the state list.
		 */
		public void setSortIndex(int primary, int secondary);
		public int getPrimarySortIndex();
		public int getSecondarySortIndex();
		public ITransition getTransition();
		public Collection<ITrackListEntry> getTracks();
		public Collection<ITrackListEntry> createTracks(Collection<IBaseMXMLItem> elements);
		public void disposeTracks();
		public void removeTrack(ITrackListEntry track);
		public TransitionInfo getTransitionInfo();
		public void tracksUpdated(Collection<IBaseMXMLItem> tracks);
		public void reset();
		public void setInterruptionBehavior(String interruption);
		public String getInterruptionBehavior();
		public void setRepeatCount(int repeat);
		public int getRepeatCount();
		public void setRepeatDelay(int delay);
		public int getRepeatDelay();
		public void setAutoReverse(boolean reverse);
		/**
		 * Commands hides the opposite transition when this is true.
		 */
		public boolean getAutoReverse();
	}

	/**
	 * Represents a Flash timeline (action sequence or interaction design transition)
	 * track.
	 *
	 */
	public interface ITrackListEntry
	{
		public void dispose();
		/**
		 * addNewEffect passes true; a null result means no bar was made.
		 */
		public IEffectBar createChildEffect(IEffectBarFactory factory, boolean makeDefaultManual);
		public void addChildEffect(IEffect effect);
		public void removeChildEffect(IEffect effect);
		public IEffect getTrackEffect();
		public IEffect newTrackEffect(String name) throws ModelEditException;
		public IEffect newTrackParallel() throws ModelEditException;
		public IMXMLItem getTarget();
		public ITransition getTransition();
		/**
		 * deleteSelectedEffectBars checks both this and getActionSequenceListEntry to find the
		 * track's owner.
		 */
		public ITransitionListEntry getTransitionListEntry();
		public IEffect getActionSequenceRoot();
		public ISequenceListEntry getActionSequenceListEntry();
		public Collection<IEffectBar> getEffectBars();
		public int getDuration();
		public boolean isTargetSelected();
		public TrackInfo getTrackInfo();
		/**
		 * smoothTracks calls this before reading bars and ignores the result.
		 */
		public boolean update();
		public IDesignModel.IModelPosition getTrackEffectInsertionPosition() throws ModelEditException;
	}
}
