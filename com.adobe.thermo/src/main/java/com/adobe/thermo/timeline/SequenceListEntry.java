/*
 * Presents one action sequence, a root effect and its tree of child effects, as a timeline list
 * entry holding one track per distinct base target item. Tracks are built lazily by getTracks or
 * rebuilt by tracksUpdated, which walks the effect tree, groups effects by base target, then
 * updates, disposes or creates tracks and notifies the timeline interface. setProperty and
 * getProperty share a pending property/value pair, so reads made while setProperty runs see the
 * new value. getSequenceInfo refreshes a summary map with duration and the sources and events of
 * interactions that reference this sequence's ID.
 */
package com.adobe.thermo.timeline;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IEffect;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.ISelectionManager;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.util.Pair;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.interactions.Behavior;
import com.adobe.thermo.interactions.Interaction;
import com.adobe.thermo.interactions.InteractionsManager;
import com.adobe.thermo.interactions.InteractionsModel;
import com.adobe.thermo.interactions.PlayActionSequenceInteraction;
import com.adobe.thermo.interfaces.NameUtilsInterface;
import com.adobe.thermo.interfaces.TimelineModelInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

public class SequenceListEntry implements TimelineModel.ISequenceListEntry {
	
	/**
	 * Set only while setProperty runs and cleared in its finally block; while set, getProperty
	 * returns pendingValue for that property even if the effect was written with null.
	 */
	private String pendingProperty = null; 
	private String pendingValue = null;
	private IEffect _rootEffect = null;
	private IBaseMXMLModel _baseModel = null;
	private SequenceInfo _sequenceInfo = null;
	/**
	 * Null until the first getTracks or tracksUpdated call creates it; disposeTracks empties it
	 * but leaves it non-null.
	 */
	private List<TimelineModel.ITrackListEntry> _tracks = null;

	/**
	 * True only if some item with this ID is an IEffect; a null result from findItemsByID gives
	 * false.
	 */
	public static boolean canCreate(String sequenceID, IMXMLModel model){
		boolean result = false;
		Set<IMXMLItem> potentialItems = model.findItemsByID(sequenceID);
		
		if(potentialItems != null){
			IMXMLItem item = null;
			for(Iterator<IMXMLItem> it = potentialItems.iterator(); it.hasNext();){
				item = it.next();
				if(item instanceof IEffect){
					result = true;
					break;
				}
			}
		}

		return result;
	}

	
	/**
	 * A model that is not an IBaseMXMLModel is cast to IStatefulMXMLModel, so any other model type
	 * throws ClassCastException; the effect itself is stored as given.
	 */
	public SequenceListEntry(IEffect sequenceRoot){
			
		IMXMLModel sequenceModel = sequenceRoot.getModel();
		if(sequenceModel instanceof IBaseMXMLModel){
			_baseModel = (IBaseMXMLModel) sequenceModel;
		}else{
			_baseModel =((IStatefulMXMLModel)sequenceModel).getBaseModel();
		}
		
		_rootEffect = sequenceRoot;
		_sequenceInfo = new SequenceInfo(_rootEffect);		
	}
	
	public SequenceListEntry(String sequenceID, IMXMLModel model){
		
		Set<IMXMLItem> potentialItems = model.findItemsByID(sequenceID);
		IEffect root = null;
		if(potentialItems != null){
			IMXMLItem item = null;
			for(Iterator<IMXMLItem> it = potentialItems.iterator(); it.hasNext();){
				item = it.next();
				if(item instanceof IEffect){
					// Keeps the last matching IEffect, whereas canCreate stops at the first.
					root = (IEffect) item;
				}
			}
		}

		// Checked only when assertions are enabled.
		assert(root != null);
		
		if(model instanceof IBaseMXMLModel){
			_baseModel = (IBaseMXMLModel) model;
			_rootEffect = root;	
		}else{
			_baseModel = ((IStatefulMXMLModel) model).getBaseModel();
			// Maps the found item to its base-model counterpart.
			_rootEffect = (IEffect) ((IStatefulMXMLModel) model).getBaseItem(root);
		}	
		
		_sequenceInfo = new SequenceInfo(_rootEffect);
		
	}
	
	public String getID(){
	    return _sequenceInfo.getID();
	}
	
	/**
	 * The longest track wins, e.g. tracks of 500 and 1200 give 1200; no tracks give 0.
	 */
	public int getDuration() {
	    int result = 0;
	    Collection<TimelineModel.ITrackListEntry> tracks = getTracks();
	    if(tracks != null){
		for(TimelineModel.ITrackListEntry entry : tracks){
		    result = Math.max(result, entry.getDuration());
		}
	    }
	    return result;
	}

	public IEffect getRootEffect(){
		return _rootEffect;
	}

	public Collection<TimelineModel.ITrackListEntry> getTracks() {
		// A list that is still empty after a rebuild is rebuilt again on every call; the rebuild
		// sends no notification.
		if(_tracks == null || _tracks.isEmpty()){
			tracksUpdated(null, false);
		}
		return _tracks;
	}
	
	public Collection<TimelineModel.ITrackListEntry> createTracks(Collection<IBaseMXMLItem> targets){
		Set<TimelineModel.ITrackListEntry> result = new TreeSet<TimelineModel.ITrackListEntry>(TrackListEntry.getComparator());
		// Requires _tracks to be non-null, so getTracks or tracksUpdated must have run first.
		if(!_tracks.isEmpty()){
			for(TimelineModel.ITrackListEntry existingTrack : _tracks){
				IMXMLItem existingTarget = existingTrack.getTarget();
				if(targets.contains(existingTarget)){
					result.add(existingTrack);
					// Removes the match from the caller's collection, so the caller's targets are
					// changed and only unmatched targets get new tracks.
					targets.remove(existingTarget);
				}
			}
		}
		
		if(!targets.isEmpty()){
			IMXMLModel model = TimelineModel.getInstance().getMXMLModel(false);
			model.beginEditBatch();
			// All new tracks are made in one edit batch; a ModelEditException stops the loop, but
			// tracks already added stay in _tracks and the result.
			try {
				for(IBaseMXMLItem newTarget : targets){
					TimelineModel.ITrackListEntry newTrack = new TrackListEntry(this, newTarget, null);
					newTrack.newTrackEffect("mx.effects.Parallel");
					_tracks.add(newTrack);			
					result.add(newTrack);
				}
			} catch (ModelEditException e) {
				GlobalLog.log("Error creating empty track", e);
			} finally {
				model.endEditBatch();
			}
		}
		
		return result;
	}
	
	public void tracksUpdated(Collection<IBaseMXMLItem> trackItems)
	{
		tracksUpdated(trackItems, true);
	}
	
	
	/**
	 * Pairs are collected in a set; a referencing interaction with no Behavior ancestor
	 * contributes a null pair. Gives an empty set when there is no interactions model.
	 */
	private Collection<Pair<IComponentInstance, String>> getSourcesAndEvents() {
		Collection<Pair<IComponentInstance, String>> result = new HashSet<Pair<IComponentInstance, String>>();
		
		InteractionsModel interactionsModel = InteractionsManager.getInstance().getModel(_baseModel);
		if(interactionsModel != null){
			List<PlayActionSequenceInteraction> interactions = interactionsModel.getReferencingInteractions(getID());
			for(PlayActionSequenceInteraction interaction : interactions){
				result.add(getSourceAndEvent(interaction));
			}
		}
		return result;
	}
	
	private Pair<IComponentInstance, String> getSourceAndEvent(Interaction interaction){
		Pair<IComponentInstance, String> result = null;
		Interaction parent = interaction;
		// Walks up the parent chain and takes the source and event of the nearest Behavior; null
		// when none is found.
		while(parent != null){
			if(parent instanceof Behavior){
				result = new Pair<IComponentInstance, String>(((Behavior) parent).getSource(), ((Behavior) parent).getEvent());
				break;
			}
			parent = parent.getParent();
		}
		return result;
	}
	
	/*
	 * Disposes all tracks and clears the list of tracks.
	 */
	public void disposeTracks(){
		if(!(_tracks == null || _tracks.isEmpty())){
			for(TimelineModel.ITrackListEntry track : _tracks)
				track.dispose();
			// The list stays non-null but empty, so the next getTracks call rebuilds it.
			_tracks.clear();
		}
	}

	/*
	 * disposes track and removes it from the list of tracks.
	 */
	public void removeTrack(TimelineModel.ITrackListEntry oldTrack) {
		// Disposes the track only if it was actually in the list.
		if(_tracks != null && _tracks.remove(oldTrack))
			oldTrack.dispose();
	}
	
	public SequenceInfo getSequenceInfo(){
	    Collection<Pair<IComponentInstance, String>> sourcesAndEvents = getSourcesAndEvents();
	    if(sourcesAndEvents != null && sourcesAndEvents.size() > 0){
		// The set's iteration order is unspecified, so with several sources which one is shown is
		// arbitrary.
		Pair<IComponentInstance, String> firstPair = sourcesAndEvents.iterator().next();
		IComponentInstance firstSource = firstPair != null ? firstPair.getLeft() : null;
		String firstEvent = firstPair != null ? firstPair.getRight() : null;
		if(firstSource != null){
		    _sequenceInfo.put(SequenceInfo.kSourceClass, firstSource.getAsClass());
		    _sequenceInfo.put(SequenceInfo.kSourceName, NameUtilsInterface.getInstance().friendlyName(firstSource));
		}else{
		    _sequenceInfo.remove(SequenceInfo.kSourceClass);
		    _sequenceInfo.remove(SequenceInfo.kSourceName);
		}
		if(firstPair != null)
		    _sequenceInfo.put(SequenceInfo.kSourceEvent, firstEvent);
		else
		    _sequenceInfo.remove(SequenceInfo.kSourceEvent);
		// Counts distinct pairs, including a null pair.
		_sequenceInfo.put(SequenceInfo.kNumSources, sourcesAndEvents.size());
	    }else{
		_sequenceInfo.put(SequenceInfo.kNumSources, 0);
		_sequenceInfo.remove(SequenceInfo.kSourceClass);
		_sequenceInfo.remove(SequenceInfo.kSourceName);
		_sequenceInfo.remove(SequenceInfo.kSourceEvent);
	    }
	    // Always refreshed because SequenceInfo.getDuration unboxes this entry and would throw if
	    // it were absent.
	    _sequenceInfo.put(SequenceInfo.kDuration, getDuration());
	    return _sequenceInfo;
	}

	@Override
	public boolean isReferencedFromInteraction() {
	    // True even when the only referencing interaction has no Behavior ancestor, since its null
	    // pair still makes the set non-empty.
	    return !getSourcesAndEvents().isEmpty();
	}
	
	@Override
	public void selectSources() {
		ISelectionManager selectionManager = WorkspaceManager.getSelectionManager(_baseModel);
		if(selectionManager != null){
			Collection<Pair<IComponentInstance, String>> sourcesAndEvents = getSourcesAndEvents();
			HashSet<IComponentInstance> sources = new HashSet<IComponentInstance>();
			IComponentInstance source;
			for(Pair<IComponentInstance, String> sourceAndEvent : sourcesAndEvents){
				source = sourceAndEvent != null ? sourceAndEvent.getLeft() : null;
				// Sources without a parent are skipped; the selection is set even when the
				// resulting set is empty.
				if(source != null && source.getParent() != null) 
					sources.add(source);
			}
			selectionManager.setForTimelines(sources);
		}
	}
	
	public void setProperty(String property, String value)
	{
		
		final IMXMLModel model = TimelineModel.getInstance().getMXMLModel(false);
		// The batch is opened before the try, and the finally block always closes it and clears
		// the pending pair, even when there is no root effect.
		model.beginEditBatch();
		pendingProperty = property;
		pendingValue = value;
		try
		{
			if(_rootEffect != null)
			{
				boolean isDefault;
				try
				{ 
					// repeatCount defaults to 1 and every other property to 0; a value equal to
					// its default, or one that is not an integer, is written as null. For example,
					// repeatCount "1" gives null, repeatDelay "250" gives "250", and "abc" gives
					// null.
					int intValue = Integer.parseInt(value);
					if("repeatCount".equals(property))
						isDefault = (intValue == 1);
					else 
						isDefault = (intValue == 0);
				}
				catch(NumberFormatException e)
				{
					int intValue;
					if("repeatCount".equals(property))
						intValue = 1;
					else 
						intValue = 0;
					isDefault = true;
					
				}
				if(isDefault)
					_rootEffect.setProperty(property, (String)null);
				else
					_rootEffect.setProperty(property, value);
			}
		}
		catch (ModelEditException e)
		{
			GlobalLog.log("Error setting action sequence property: " + property, e);
		}
		finally
		{
			model.endEditBatch();
			pendingProperty = null;
			pendingValue = null;
		}
	}
	
	public String getProperty(String property)
	{
		String result = null;
		// The pending value is used only for the same property name; other properties are read
		// from the effect.
		if(pendingProperty != null && pendingProperty.equals(property))
			result = pendingValue;
		else if(_rootEffect != null)
			result = _rootEffect.getPropertyStringValue(property);
		return result;
	}
	
	public void setRepeatCount(int count)
	{
		setProperty("repeatCount", Integer.toString(count));
	}
	
	public int getRepeatCount()
	{
		// Defaults to 1 when the property is absent or not an integer, e.g. "x" gives 1.
		int result = 1;
		String stringProperty = getProperty("repeatCount");
		if(stringProperty != null)
		{
			try
			{
				result = Integer.parseInt(stringProperty);
			}
			catch(NumberFormatException e)
			{
				result = 1;
			}
		}
		return result;
	}
	
	public void setRepeatDelay(int delay)
	{
		setProperty("repeatDelay", Integer.toString(delay));
	}
	
	public int getRepeatDelay()
	{
		// Defaults to 0 when the property is absent or not an integer.
		int result = 0;
		String stringProperty = getProperty("repeatDelay");
		if(stringProperty != null)
		{
			try
			{
				result = Integer.parseInt(stringProperty);
			}
			catch(NumberFormatException e)
			{
				result = 0;
			}
		}
		return result;
	}
	
	/**
	 * Map-backed summary read by the timeline; only the ID is set at construction, and the other
	 * keys are filled by getSequenceInfo.
	 */
	public static class SequenceInfo extends TimelineModel.SequenceInfo {
	    private static final long serialVersionUID = 1L;
	    
	    public static final String kSequenceID = "sequenceID";
	    public static final String kNumSources = "sourceCount";
	    public static final String kSourceClass = "sourceClass";
	    public static final String kSourceName = "sourceName";
	    public static final String kSourceEvent = "sourceEvent";
	    public static final String kDuration = "duration";

	    public SequenceInfo(IEffect rootEffect){
		    this.put(SequenceInfo.kSequenceID, rootEffect.getID());
	    }
	    
	    @Override
	    public String getID() {
	    	return (String) this.get(SequenceInfo.kSequenceID);
	    }
	    
	    @Override
	    public int getDuration(){
	    	// Throws if kDuration has not been put yet.
	    	return ((Integer) this.get(SequenceInfo.kDuration)).intValue();
	    }
	}
	
	private void tracksUpdated(Collection<IBaseMXMLItem> trackItems, boolean notify) {

	    boolean updatedTrack = false;
	    // Depth-first walk over the effect tree using an explicit stack; each target is mapped to
	    // the set of effects that point at it.
	    Stack<IEffect> effectsToProcess = new Stack<IEffect>();
	    Map<IBaseMXMLItem, Collection<IEffect>> targets = new HashMap<IBaseMXMLItem, Collection<IEffect>>();

	    if(_tracks == null)
		_tracks = new ArrayList<TimelineModel.ITrackListEntry> ();

	    if(_rootEffect != null){
		effectsToProcess.push(_rootEffect);
	    }

	    // visit all effects to determine unique targets.
	    while(!effectsToProcess.isEmpty()){
		IEffect effect = effectsToProcess.pop();
		List<IMXMLItem> effectTargets = effect.getTargetList(_baseModel);
		List<IEffect> childEffects = effect.getChildEffects();

		//Add target to the set of unique targets.
		if(effectTargets != null){ 
		    //Targets that are not base items are mapped to their base item.
		    for(IMXMLItem item : effectTargets){
			if(item instanceof IBaseMXMLItem){
			    if(! targets.containsKey(item))
				targets.put((IBaseMXMLItem) item, new HashSet<IEffect> ());
			    targets.get(item).add(effect);
			}else{
			    // Non-base targets are folded onto their base item, so state-specific copies share
			    // a single track.
			    IBaseMXMLItem baseItem = StatefulMXMLModelFactory.getBaseItem(item);
			    if(!targets.containsKey(baseItem))
				targets.put(baseItem, new HashSet<IEffect>());
			    targets.get(baseItem).add(effect);
			}
		    }
		}

		// Add child effects
		if(childEffects != null)
		    effectsToProcess.addAll(childEffects);		
	    }


	    if(targets.isEmpty()){
		if(!_tracks.isEmpty()){
		    disposeTracks();
		    updatedTrack = true;
		}
	    }else{
		HashSet<TimelineModel.ITrackListEntry> staleTracks = new HashSet<TimelineModel.ITrackListEntry> ();
		//Remove stale tracks and update existing tracks. Any mismatches end up in targets
		//and are turned into new tracks.
		if(!_tracks.isEmpty()){
		    TrackListEntry.reSortTracks(_tracks, _baseModel);
		    for(TimelineModel.ITrackListEntry oldEntry : _tracks){
			IMXMLItem oldTarget = oldEntry.getTarget();
			// A track whose target no longer appears under any effect is stale.
			if(!(targets.containsKey(oldTarget))){				
			    staleTracks.add(oldEntry);
			}else{
			    // A null trackItems means a full refresh: every track is updated. A track left
			    // without effect bars is dropped, and its target stays in targets, so a fresh
			    // track is built from the collected effects.
			    if(trackItems == null){
				oldEntry.update();
				Collection<TimelineModel.IEffectBar> postUpdateEffectBars = oldEntry.getEffectBars();
				if(postUpdateEffectBars == null || postUpdateEffectBars.size() == 0){
				    staleTracks.add(oldEntry);
				    continue;
				}
				targets.remove(oldTarget);
			    }else{
				// Only update the track if its target, or an ancestor of its base item,
				// is among the updated items.
				if(!(trackItems.contains(oldTarget) || 
					containsAncestor(trackItems, 
						StatefulMXMLModelFactory.getBaseItem(oldTarget)))){
				    targets.remove(oldTarget);
				    continue;
				}
				// Calls update before the OR so it is not skipped once updatedTrack is already
				// true.
				updatedTrack =  oldEntry.update() || updatedTrack;			    
				targets.remove(oldTarget);
			    }
			}
		    }
		    if(!staleTracks.isEmpty()){		
			// Stale tracks are removed after the loop, because removing them inside the for-each
			// over _tracks would break the iteration.
			for(TimelineModel.ITrackListEntry track : staleTracks){
			    track.dispose();
			    _tracks.remove(track);
			}
			updatedTrack = true;
		    }
		}
	    }
	    
	    // Create new tracks.
	    if(!targets.isEmpty()){
		for(Map.Entry<IBaseMXMLItem, Collection<IEffect>> entry : targets.entrySet()){
		    _tracks.add(new TrackListEntry(this, entry.getKey(), entry.getValue()));
		}
		updatedTrack = true;
	    }

	    // Listeners are told only when a track was added, removed or reported a change, and only
	    // on the public path; getTracks rebuilds silently.
	    if(updatedTrack && notify)
		TimelineModelInterface.getInstance().actionSequenceListEntryChanged(getID());

	}

	/**
	 * True if any item in the collection is an ancestor of the given item; an empty collection
	 * gives false.
	 */
	private boolean containsAncestor(Collection<IBaseMXMLItem> collection, IBaseMXMLItem item) {
	    boolean result = false;
	    for(IBaseMXMLItem potentialAncestor : collection){
		if(potentialAncestor.isAncestorOf(item)){
		    result = true;
		    break;
		}
	    }
	    return result;
	}
}
