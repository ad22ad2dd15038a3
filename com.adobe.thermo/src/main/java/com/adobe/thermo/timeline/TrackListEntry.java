package com.adobe.thermo.timeline;

import com.adobe.flexbuilder.codemodel.common.IMXMLConstants;
import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.designmodel.DesignModelSelection;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IArray;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IEffect;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.INamespaceHelper;
import com.adobe.flexbuilder.mxmlmodel.ISelectionManager;
import com.adobe.flexbuilder.mxmlmodel.ITransition;
import com.adobe.flexbuilder.mxmlmodel.ITransitionInstance;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.thermo.core.sharedmodel.SharedModelManager;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.interfaces.NameUtilsInterface;
import com.adobe.thermo.interfaces.TimelineModelInterface;
import com.adobe.thermo.layers.LayersCommands;
import com.adobe.thermo.models.MXMLModelSharingAdapter;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.timeline.TimelineModel.IEffectBar;
import com.adobe.thermo.timeline.TimelineModel.IEffectBarFactory;
import com.adobe.thermo.timeline.TimelineModel.ISequenceListEntry;
import com.adobe.thermo.timeline.TimelineModel.ITrackListEntry;
import com.adobe.thermo.timeline.TimelineModel.ITransitionListEntry;
import com.adobe.thermo.undo.ThermoUndoSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * The <code>TrackListEntry</code> class represents
 * an entry in a list of tracks connected to a component
 * in a transition.
 */
public class TrackListEntry implements ITrackListEntry
{
	/**
	 * Constructs a new <code>TrackListEntry</code> instance.
	 * 
	 * @param myTransition - the transition list entry which owns this track
	 * @param targetItem - the <code>IBaseMXMLItem</code> that this track represents
	 */
	public TrackListEntry( ITransitionListEntry myTransition, IBaseMXMLItem targetItem )
	{
		parentTransition = myTransition;
		parentSequence = null;
		_target = targetItem;
		_trackInfo = new TrackInfo( targetItem );
	}
	
	/**
	 * Constructs a new <code>TrackListEntry</code> instance.
	 * 
	 * @param myTransition - the transition list entry which owns this track
	 * @param targetItem - the <code>IBaseMXMLItem</code> that this track represents
	 * @param childEffects - child effects for this track
	 */
	public TrackListEntry( ITransitionListEntry myTransition, IBaseMXMLItem targetItem, Collection<IEffect> childEffects )
	{
		parentTransition = myTransition;
		parentSequence = null;
		_target = targetItem;
		_effects = childEffects;
		_trackInfo = new TrackInfo( targetItem );
	}
	
	/**
	 * Constructs a new <code>TrackListEntry</code> instance.
	 * @param mySequence - the sequence list entry which owns this track
	 * @param targetItem - the <code>IBaseMXMLItem</code> that this track represents
	 * @param childEffects - child effects for this track
	 */
	public TrackListEntry( ISequenceListEntry mySequence, IBaseMXMLItem targetItem, Collection<IEffect> childEffects )
	{
		parentTransition = null;
		parentSequence = mySequence;
		_target = targetItem;
		_effects = childEffects;
		_trackInfo = new TrackInfo( targetItem );
	}
	
	/////////////////////////////////////////////////
	// ITrackListEntry implementation
	/////////////////////////////////////////////////
	
	/**
	 * Cleans up transient resources allocated by this track.
	 * Do not use after calling this method.
	 */
	public void dispose()
	{
		forgetEffectBars();
	}

	/**
	 * Creates the child effect for this track specified by the effect bar factory.
	 * 
	 * @param effectBarFactory factory which decides which type of effect bar to instantiate
	 * @param stagger if true, subsequent effects of the same effect bar class will be staggered appropriately
	 * @return The effect bar wrapping the newly created effect 
	 */
	public IEffectBar createChildEffect( IEffectBarFactory effectBarFactory, boolean stagger )
	{
		IEffectBar resultBar = null;
		
		IMXMLModel mxmlModel = TimelineModel.getInstance().getMXMLModel( false );
		// bracket the changes below in a single edit batch
		mxmlModel.beginEditBatch();
		try
		{
// 0. ask the factory to create the new bar (which creates the effect)
			IEffectBar newBar = effectBarFactory.createEffectBar( this );
			// A null bar from the factory leaves the bar list unchanged, though the existing bars
			// are still re-sorted.
			if ( newBar != null )
			{
// 1. make sure the new bar isn't already in our list (two identical
//     child effects can't be created at the same time)
				getEffectBars();
				if ( _effectBars != null )
				{
					IEffectBar existingBar = EffectBar.findEquivalent( newBar, _effectBars );
					if ( existingBar == null )
					{
//     a. add the new bar to the list
						_effectBars.add( newBar );
//     b. update our track's timing to include the new bar
						updateKnownEffects();
						resultBar = newBar;
					}
					else
					{
//     b. match found, ditch the new bar and use the old one
						newBar.dispose();
						// Clearing newBar keeps the staggering step below from shifting the reused
						// bar.
						newBar = null;
						resultBar = existingBar;
					}
				}
				else
				{
//     a. create the list and add the new bar
					_effectBars = new ArrayList<IEffectBar>();
					_effectBars.add( newBar );
//     b. update our track's timing to include the new bar
					updateKnownEffects();
					resultBar = newBar;
				}
			} // if ( newBar != null )
			
			// Staggering needs at least one other bar and a freshly added bar that supports a
			// duration. newBar is null here when an equivalent bar was reused, so a reused bar is
			// never shifted.
			if ( ( stagger ) && ( _effectBars != null ) && ( _effectBars.size() > 1 ) && ( newBar != null ) &&
				 ( newBar.supportsDuration() ) )
			{
				int startDelay = 0;
				
// 2. stagger the effect bar so it doesn't overlap an existing effect of the same type
				for ( IEffectBar eb : _effectBars )
				{
					// Only bars of the same class as the new bar push it later, and the new bar
					// starts at the latest end among them. Same-class bars at delay 0 with
					// duration 500 and at delay 600 with duration 200 give a start delay of 800.
					if ( ( eb != newBar ) && ( eb.getClass().equals( newBar.getClass() ) ) )
					{
						int endDelay = eb.getStartDelay() + eb.getDuration( false );
						startDelay = Math.max( startDelay, endDelay );
					}
				}
				
				// A computed delay of 0 leaves the bar's own start delay untouched.
				if ( startDelay > 0 )
					newBar.setStartDelay( startDelay );
			}
			
			sortChildEffects();
					
		} // try
		finally
		{
			// Ending the batch in finally keeps begin and end paired if any step throws.
			mxmlModel.endEditBatch();
		}
			
		return resultBar;
	}
	
	/**
	 * Records a new effect as a child for this track.
	 * The passed-in effect must already be added to the model. 
	 * 
	 * @param effectToAdd the effect to add as a child for this track
	 */
	public void addChildEffect( IEffect effectToAdd )
	{
		if ( _effectBars != null )
		{
			boolean updateEffects = false;
			for ( IEffectBar eb : _effectBars )
			{
				// Only an effect already wrapped by one of this track's bars triggers a refresh;
				// any other effect is ignored here.
				if ( eb.getEffect() == effectToAdd )
				{	
					updateEffects = true;
					break;
				}
			}
				
			if ( updateEffects )
				updateKnownEffects();
		}
	}
	
	/**
	 * Removes an effect as a child for this track.
	 * 
	 * @param effectToRemove the child effect to remove
	 */
	public void removeChildEffect( IEffect effectToRemove )
	{
		if ( _effects != null )
			_effects.remove( effectToRemove );
	}
	
	/**
	 * @return the parallel effect used to reference the track's target, if there is one
	 */
	public IEffect getTrackEffect()
	{
		IEffect trackEffect = null;
		IEffect rootEffect = getRootEffect();
		if ( rootEffect != null )
		{
			String targetName = _target.getID();
			// A null or empty ID skips the search, since findTargetEffect needs a non-null name.
			if ( ( targetName != null ) && ( !targetName.equals( IMXMLConstants.emptyString ) ) )
				trackEffect = findTargetEffect( rootEffect, targetName );
		}
		
		return trackEffect;
	}
	
	/**
	 * Creates a track effect of the specified class which targets this track's target.
	 * 
	 * @param newEffectClass the class name of the effect to create
	 * @return the newly created effect	
	 */
	public IEffect newTrackEffect( String newEffectClass ) throws ModelEditException
	{
		IEffect newEffect = null;
		IEffect rootEffect = getOrCreateRootEffect();
		if ( rootEffect != null )
		{
			String trackID = TransitionUtils.getItemID( _target );
			INamespaceHelper names = _target.getModel().getNamespaceHelper();
			XMLName childName = names.getTagForClass( newEffectClass );
			IDesignModel.IModelPosition insertionPosition = getTrackEffectInsertionPosition();
			
			// make sure this method is not attempting to create duplicate target effects
			assert( this.findTargetEffect( rootEffect, trackID ) == null );
			
			newEffect = rootEffect.newChildEffect( childName, insertionPosition );
			// Targets use the binding form, so an ID of box1 is written as "{box1}".
			newEffect.setTarget( "{" + trackID +"}" );
		}
			
		if ( newEffect != null )
		{
			// _effects is created lazily; the constructor without effects leaves it null.
			if ( _effects == null )
				_effects = new HashSet<IEffect>();
			
			_effects.add( newEffect );
		}
				
		return newEffect;
	}
	
	/**
	 * Creates a child track effect using a parallel.  If the track effect previously
	 * targeted a single effect, that effect becomes the new parallel's child.
	 * 
	 * @return the newly created parallel, which also becomes an effect bar target	
	 */
	public IEffect newTrackParallel() throws ModelEditException
	{
		IEffect newEffect = null;
		IEffect rootEffect = getOrCreateRootEffect();
		if ( rootEffect != null )
		{
			String trackID = TransitionUtils.getItemID( _target );
			newEffect = findTargetEffect( rootEffect, trackID );
			
			// An existing parallel that already targets the track is returned unchanged.
			if ( ( newEffect == null ) || ( !newEffect.isParallel() ) )
			{
				IBaseMXMLModel model = _target.getModel();
				INamespaceHelper names = model.getNamespaceHelper();
				XMLName parallelName = names.getTagForClass( "mx.effects.Parallel" );
				
				if ( newEffect == null )
				{
					// create a track parallel/target if one doesn't exist
					IDesignModel.IModelPosition insertionPosition = getTrackEffectInsertionPosition();
					
					newEffect = rootEffect.newChildEffect( parallelName, insertionPosition );
					newEffect.setTarget( "{" + trackID +"}" );
				}
				else
				{
					// wraps the existing character effect in a parallel
		            IEffect parallel = (IEffect) model.newComponentInstance( parallelName, 2, newEffect.getPosition( 1 ) ); 
		            
		            // The new parallel is created at the existing effect's position, and its child
		            // array needs an insertion position before the effect can be moved into it.
		            IArray effectArray = parallel.getChildEffectsArray();
		            effectArray.makeInsertionPosition();
		            
		            model.moveSelection( new DesignModelSelection( newEffect ), null, effectArray.getInsertionPosition( 2 ) );
		            
		            // move the track target to the parallel
		            parallel.setTarget( newEffect.getTarget( false ) );
		            // The target is copied from the child before its target property is removed.
		            // It then lives only on the parallel, so findTargetEffect finds the parallel
		            // as the track effect.
		            newEffect.getProperty( "target" ).remove();
		            
		            newEffect = parallel;
				}
			}
		}
			
		if ( newEffect != null )
		{
			if ( _effects == null )
				_effects = new HashSet<IEffect>();
			
			_effects.add( newEffect );
		}
				
		return newEffect;
	}
	
	/**
	 * Forces the creation of EffectBars for this track. 
	 * 
	 * @return the <code>Collection</code> of <code>EffectBar</code> instances for this track
	 */
	public Collection<IEffectBar> getEffectBars()
	{
		// Bars are built lazily and cached. Transition tracks build them for the transition's from
		// and to states; sequence tracks build them without states.
		if ( _effectBars == null )
		{
			_effectBars =  new ArrayList<IEffectBar>();
			
			Collection<IEffectBar> effectBars = null;
			if ( parentTransition != null )
			{
				String fromState = parentTransition.getFromState();
				String toState = parentTransition.getToState();
				effectBars = EffectBar.createEffectBars( this, fromState, toState, getBarEffects() );
			}
			else
				effectBars = EffectBar.createEffectBars( this, getBarEffects() );
			
			_effectBars.addAll( effectBars );
			
			sortChildEffects();
		}
		return _effectBars;
	}
	
	/**
	 * Clears the effect bars for this track
	 */
	public void forgetEffectBars()
	{
		if ( _effectBars != null )
		{
			for ( IEffectBar eb : _effectBars )
				eb.dispose();
			_effectBars.clear();
			// The list is set to null, not just emptied, so the next getEffectBars call rebuilds
			// it.
			_effectBars = null;
		}
	}

	/**
	 * Causes the tracklist entry to update itself.  This method will be called every time an event occurs to 
	 * indicate that the children of this tracklist entry might have changed. It may be called frequently 
	 * and must be "cheap".
	 * 
	 * @return true if the effect caused a change to be detected
	 */
	public boolean update()
	{
		boolean effectsChanged = false;
		
		// A nested call made while an update is running returns false without doing anything. The
		// flag is cleared in finally, so an exception cannot leave the track refusing every later
		// update.
		if ( !_updating )
		{
			_updating = true;
			try
			{
				if ( _target != null )
				{
					effectsChanged = _trackInfo.updateTarget( _target );
				}

				// Stale effects are pruned before bars are rebuilt, so no bars are built for
				// effects whose targets no longer exist.
				if ( ( _effectBars == null ) && ( _effects != null ) )
				{
					removeStaleEffects();
					getEffectBars();
				}
					
				if ( _effectBars != null )
				{
					Collection<IEffectBar> effectBars = null;
					
					updateKnownEffects();
					
					if ( parentTransition != null )
					{
						String fromState = parentTransition.getFromState();
						String toState = parentTransition.getToState();
						effectBars = EffectBar.createEffectBars( this, fromState, toState, getBarEffects() );
					}
					else
						effectBars = EffectBar.createEffectBars( this, getBarEffects() );

					if ( effectBars != null )
					{
						// This diffs the current bars against a freshly built set. A matched bar
						// keeps the existing instance and its fresh duplicate is disposed. An
						// unmatched bar is deselected, reported deleted and disposed. Whatever
						// remains in effectBars afterward is new.
						Set<IEffectBar> removedBars = new HashSet<IEffectBar>();
						
						for ( IEffectBar eb : _effectBars )	
						{
// 1. check to see if this bar still exists in our new array of bars
							IEffectBar match = EffectBar.findEquivalent( eb, effectBars );
							if ( match != null )
							{
// 2. bar still exists, just remove the match from effectBars
								effectBars.remove( match );
								match.dispose();
							}
							else
							{
// 3. match doesn't exist, remove it from our list
								
//				make sure we deselect the effect bar if it's selected
								if ( TimelineModel.getInstance().isSelectedEffectBar( eb ) )
									TimelineModel.getInstance().setSelectedEffectBars( null );
									
			    				// The deletion is reported with the sharing id before dispose,
			    				// while the bar is still intact.
			    				TimelineModelInterface.getInstance().effectBarDeleted( EffectBar.getSharingAdapter().getId( eb ) );
			    				removedBars.add( eb );
			    				eb.dispose();
			    				effectsChanged = true;
							}
						}
						
						if ( !removedBars.isEmpty() )
						{
							_effectBars.removeAll( removedBars );
							effectsChanged = true;
						}
							
						// Only fresh bars with no equivalent among the old ones are left here;
						// each is added and reported.
						if ( !effectBars.isEmpty() )
						{	
							for ( IEffectBar newBar : effectBars )
							{
								_effectBars.add( newBar );
								effectsChanged = true;
			    				TimelineModelInterface.getInstance().effectBarAdded( EffectBar.getSharingAdapter().getId( newBar ) );
							}
						}
						
						sortChildEffects();
						
					} // if ( effectBars != null )
					else
					{
						// A null set of fresh bars drops every bar, and the next getEffectBars
						// call rebuilds the list.
						forgetEffectBars();
						effectsChanged = true;
					}
	
					if ( parentTransition != null )
					{
						EffectStash tes = EffectStash.getInstance( parentTransition.getFromState(), parentTransition.getToState() );
						String id = _target.getID();
						if ( ( tes != null ) && ( id != null ) )
						{
							tes.unstashEffect( id, MoveEffectBar.class.getSimpleName() );
							tes.unstashEffect( id, ResizeEffectBar.class.getSimpleName() );
						}
					}
					
				} // if ( _effectBars != null )
			}
			catch ( ModelEditException e )
			{
				// Model edit failures are logged, and update returns whatever changes were
				// detected before the failure.
				GlobalLog.log( "Error updating track", e );
			}
			finally
			{
				_updating = false;
			}
		}
		
		return effectsChanged;
	}
	
	public IDesignModel.IModelPosition getTrackEffectInsertionPosition() throws ModelEditException
	{
		IDesignModel.IModelPosition position = null;
		
		IEffect rootEffect = getRootEffect();
		
		// Returns null when there is no root effect or the track has neither a transition nor a
		// sequence owner.
		if ( ( rootEffect != null ) && ( ( parentTransition != null ) || ( parentSequence != null ) ) )
		{
			int targetOffset = _target.getOffset();

			// The first listed track that has a track effect and whose target offset is below this
			// target's offset decides the position, using code 1 of that effect. Without one,
			// insertion position 2 of the root's child array is used.
			Collection<ITrackListEntry> tracks = ( parentTransition != null ? parentTransition.getTracks() : parentSequence.getTracks() );
			IEffect precedingEffect = null;
			if ( tracks != null )
			{
				for ( ITrackListEntry track : tracks )
				{
					IEffect effect = track.getTrackEffect();
					if ( effect != null )
					{
						IMXMLItem trackTarget = track.getTarget();
						int offset = trackTarget.getOffset();
						if ( offset < targetOffset )
						{
							precedingEffect = effect;
							break;
						}
					}	
				}
			}
			
			if ( precedingEffect != null )
				position = precedingEffect.getPosition( 1 );
			else
			{
				IArray effectArray = rootEffect.getChildEffectsArray();
    			effectArray.makeInsertionPosition();
				position = effectArray.getInsertionPosition( 2 );
			}
		}
		
		return position;
	}
	
	public int getDuration()
	{
		int maxDuration = 0;

		Collection<IEffectBar> effectBars = getEffectBars();
		if ( effectBars != null )
		{
			// duration of a track is the latest end time of its effect bars
			for ( IEffectBar eb : effectBars )
				maxDuration = Math.max( maxDuration, eb.getStartDelay() + eb.getDuration( true ) );
		}
		
		return maxDuration;
	}

	/**
	 * Indicates whether the target that the track represents is currently selected
	 * or not.
	 * 
	 * @return <code>true</code> if the target for this track is currently selected;
	 * <code>false</code> otherwise
	 */
	public boolean isTargetSelected()
	{
		boolean selected = false;
		
		ISelectionManager selectionManager = WorkspaceManager.getSelectionManager( _target.getModel() );
		if ( selectionManager != null )
		{
			List<? extends IInstance> sel = selectionManager.getSelection();
			for ( IInstance si : sel )
			{
				// Items are compared by identity.
				if ( si == _target )
					selected = true;
			}
		}
		
		return selected;
	}

	/**
	 * @return the track info container for this track
	 */
	public TrackInfo getTrackInfo()
	{
		if ( parentTransition != null )
		{
			String fromState = parentTransition.getFromState();
			String toState = parentTransition.getToState();
			// The show flags are refreshed on every call and only for transition tracks. A target
			// is shown in a state when its alpha is above zero and it is included there.
			_trackInfo.put( TrackInfo.kShowInFromState, ( isVisibleInState( fromState ) && isIncludedInState( fromState ) ) );
			_trackInfo.put( TrackInfo.kShowInToState, ( isVisibleInState( toState ) && isIncludedInState( toState ) ) );
		}
		//	add the current value for locked and ancestorLocked
		_trackInfo.put( TrackInfo.kLocked, LayersCommands.getInstance().isLocked( _target ) );
		_trackInfo.put( TrackInfo.kAncestorLocked, LayersCommands.getInstance().isAncesterLocked( _target ) );
		return _trackInfo;
	}
	
	/////////////////////////////////////////////////
	// objects can change, these are live updated on demand
	/////////////////////////////////////////////////
	
	/**
	 * @return the MXML item that this track represents
	 */
	public IMXMLItem getTarget()
	{
		return _target;
	}

	/**
	 * @return the <code>ITransition</code> that this track belongs to, or <code>null</code> if no such
	 * transition exists
	 */
	public ITransition getTransition()
	{
		return ( parentTransition != null ? parentTransition.getTransition() : null );
	}
	
	/**
	 * @return the <code>ITransitionListEntry</code> that owns this track, or <code>null</code> if this 
	 * track is associated with an action sequence
	 */
	public ITransitionListEntry getTransitionListEntry()
	{
		return parentTransition;
	}
	
	/**
	 * @return the <code>IEffect</code> associated with the action sequence that this track belongs to 
	 */
	public IEffect getActionSequenceRoot()
	{
		return ( parentSequence != null ? parentSequence.getRootEffect() : null );
	}
	
	/**
	 * @return the <code>ISequenceListEntry</code> that owns this track, or <code>null</code> if this 
	 * track is not associated with an action sequence
	 */
	public ISequenceListEntry getActionSequenceListEntry()
	{
		return parentSequence;
	}

	/**
	 * @return the comparator which orders tracks by the end offset of their targets, last first
	 */
	public static Comparator<ITrackListEntry> getComparator()
	{
		return _comparator;
	}
	
	/**
	 * Sorts the tracks with the track comparator if they are out of order,
	 * and sorts the underlying effects to match.
	 * Returns true if the tracks were changed by this call.
	 */
	public static boolean reSortTracks( List<ITrackListEntry> tracks, IMXMLModel model )
	{
		boolean sorted = false;

//		Check to see if the ordering needs to be changed at all.

		if ( needsTrackReSort( tracks ) )
		{
			// The list is sorted in place and the model effects are moved to match. When the order
			// is already right, neither is touched.
			Collections.sort( tracks, getComparator() );
			reSortTrackEffects( tracks, model );
			sorted = true;
		}

		return sorted;
	}
	
	/////////////////////////////////////////////////
	// private methods
	/////////////////////////////////////////////////
	
	private IEffect getRootEffect()
	{
		IEffect rootEffect = null;
		if ( parentTransition != null )
		{
			ITransition transition = parentTransition.getTransition();
			if ( transition != null )
				rootEffect = transition.getEffect();
		}
		else if ( parentSequence != null )
			rootEffect = parentSequence.getRootEffect();
			
		return rootEffect;
	}
	
	/**
	 * Gets the transition's root effect, making one if it doesn't exist.
	 * @return the transition's root effect
	 */
	private IEffect getOrCreateRootEffect() throws ModelEditException
	{
		IBaseMXMLModel model = _target.getModel();
		INamespaceHelper names = model.getNamespaceHelper();
		XMLName parallelName = names.getTagForClass( "mx.effects.Parallel" );

		IEffect rootEffect = null;
		if ( parentTransition != null )
		{
			ITransition transition = parentTransition.getTransition();
			if ( transition != null )
			{
				rootEffect = transition.getEffect();
				if ( rootEffect == null )
					rootEffect = transition.newEffect( parallelName );
			}
		}
		else if ( parentSequence != null )
			rootEffect = parentSequence.getRootEffect();
		
		return rootEffect;
	}
	
	/**
	 * Searches for a child effect that targets the specified effect.
	 * @param root the effect to start searching from
	 * @param trackName the target ID to look for
	 * @return child effect which targets the specified effect
	 */
	private IEffect findTargetEffect( IEffect root, String trackName )
	{
		IEffect trackEffect = null;
		// The search is depth-first and checks a node before its children, so the first match in
		// child order wins. trackName must not be null.
		if ( trackName.equals( root.getTarget( true ) ) )
			trackEffect = root;
		else
		{
			List<IEffect> children = root.getChildEffects();
			if ( ( children != null ) && ( !children.isEmpty() ) )
			{
				for ( IEffect child : children )
				{
					trackEffect = findTargetEffect( child, trackName );
					if ( trackEffect != null )
					{
						break;
					}
				}
			}
		}
		
		return trackEffect;
	}
	
	private void updateKnownEffects()
	{
		if ( ( _effectBars == null ) || ( _target == null ) )
			return;
		
// if the target has pending state changes, we can't do any updating right now
		IBaseMXMLModel mxmlModel = _target.getModel();
		StateDeltaModel deltaModel = TimelineModel.getInstance().getDeltaModel( mxmlModel );
		if ( ( deltaModel != null ) && ( deltaModel.changesPending( _target ) ) )
			return;
		
// traverse through our bars and update the track effects.
// if we find an effect that targets the _target object, add it here as a child
		Set<IEffect> targetingEffects = new HashSet<IEffect>();
		for ( IEffectBar eb : _effectBars )	
		{
//			ensures that the effect ref is up to date
			eb.update();
//			virtual effect bars are skipped
			if ( !eb.isVirtual() )
			{
				IEffect effect = eb.getEffect();
				
				// An effect is recorded if it targets this track's item. Otherwise its nearest
				// ancestor that does is recorded instead, never both.
				List<IMXMLItem> targets = effect.getTargetList( mxmlModel );
				if ( ( targets != null ) && ( targets.contains( _target ) ) )
					targetingEffects.add( effect );
				else
				{
					IEffect parent = effect.getParentEffect();
					while ( parent != null )
					{
						targets = parent.getTargetList( mxmlModel );
						if ( ( targets != null ) && ( targets.contains( _target ) ) )
						{
							targetingEffects.add( parent );
							break;
						}
						parent = parent.getParentEffect();
					}
				}
			}
		}	
		
		if ( !targetingEffects.isEmpty() )
		{
			// When _effects was null, the collected set is adopted as is.
			if ( _effects == null )
				_effects = targetingEffects;
			else
				_effects.addAll( targetingEffects );
		}

// toss effects which are no longer in their model
		if ( _effects != null )
		{
			Iterator<IEffect> effectsIterator = _effects.iterator();
			while ( effectsIterator.hasNext() )
			{
				IEffect effect = effectsIterator.next();
				IMXMLModel effectModel = effect.getModel();
				if ( !effectModel.contains( effect ) )
					effectsIterator.remove();
			}
			
			// An empty set is stored as null, the same state as a track that has no effects.
			if ( _effects.isEmpty() )
				_effects = null;
		}
	}
	
	private void removeStaleEffects() throws ModelEditException
	{
		if ( ( _effects == null ) || ( _effects.size() <= 0 ) )
			return;
		
		Stack<IEffect> q = new Stack<IEffect>();
		IEffect effect = null;
		boolean foundBadEffect = false;
		
		q.addAll( _effects );
		// All removals share one supplemental undo transaction, which is ended in finally even if
		// a removal throws.
		ThermoUndoSystem.getInstance().beginSupplementalUndoTransaction( "Remove stale effects" );
		try
		{
			while ( !q.empty() )
			{
				effect = q.pop();
				
				// removeStaleEffectTargets returns true only when none of the effect's targets
				// remain. Such an effect is deleted and its children are not visited.
				if ( removeStaleEffectTargets( effect ) )
				{
					_effects.remove( effect );
					effect.remove();
					foundBadEffect = true;
				}
				else
				{
					// A composite effect that keeps a target is searched further, since one of its
					// children may target an item that is gone.
					if ( effect.isComposite() )
					{
						List<IEffect> children = effect.getChildEffects();
						if ( ( children != null ) && ( !children.isEmpty() ) )
							q.addAll( children );
					}
				}
			}
			
			// Cleanup cascades upward. A track parallel left with no children is removed. The
			// transition instance is then removed if its root effect is missing or is a composite
			// with no children.
			if ( foundBadEffect )
			{
				IEffect trackEffect = getTrackEffect();
				if ( ( trackEffect != null ) && ( trackEffect.isComposite() ) )
				{
					List<IEffect> trackEffectChildren = trackEffect.getChildEffects();
					if ( ( trackEffectChildren == null ) || ( trackEffectChildren.isEmpty() ) )
					{
						trackEffect.remove();
						
						// root effect may be empty at this point
						if ( parentTransition != null )
						{
							ITransition transition = parentTransition.getTransition();
							ITransitionInstance transitionInstance = transition.getComponentInstance();
							if ( transitionInstance != null )
							{
								effect = transitionInstance.getEffect();
								if ( ( effect == null ) || 
									 ( ( effect.isComposite() ) && 
									   ( ( effect.getChildEffects() == null ) || 
									     ( effect.getChildEffects().isEmpty() ) ) ) )
								{
									transitionInstance.remove();
								}
							}
						}
					}
				}
			}
		}
		finally
		{
			ThermoUndoSystem.getInstance().endSupplementalUndoTransaction();
		}
	}
	
	private boolean removeStaleEffectTargets( IEffect effect ) throws ModelEditException
	{
		List<String> targets = effect.getEffectTargetList();
		IMXMLModel model = effect.getModel();
		
		// An effect without a target list or a model is left alone and reported as not stale.
		if ( ( targets == null ) || ( model == null ) )
			return false;
		
		Iterator<String> it = targets.iterator();
		boolean removedBadTarget = false;
		List<String> goodTargets = new ArrayList<String>();

		while ( it.hasNext() )
		{
			String target = it.next();

			Set<IMXMLItem> foundTargets = model.findItemsByID( target );
			// A target ID that finds no items is dropped.
			if ( ( foundTargets == null ) || ( foundTargets.isEmpty() ) )
			{
				removedBadTarget = true;
				continue;
			}
			
// found items in the tree with IDs matching the target. we might be pointing
// at a partial value of a keyframed effect. check to make sure though.
			boolean foundExactTarget = false;
			// A target is kept only when one found item's ID equals it exactly; otherwise it
			// counts as stale.
			for ( IMXMLItem item : foundTargets )
			{
				String id = item.getID();
				if ( target.equals( id ) )
				{
					foundExactTarget = true;
					break;
				}
			}
			
			if ( foundExactTarget )
				goodTargets.add( target );
			else
				removedBadTarget = true;
		}
		
		boolean removedEffect = false;
		// Nothing is written to the effect unless at least one target was dropped.
		if ( removedBadTarget )
		{
			// Two or more surviving targets are written in list form: a and b become "{[a, b]}".
			if ( goodTargets.size() > 1 )
			{
				StringBuilder sb = new StringBuilder();
				Iterator<String> it2 = goodTargets.iterator();
				while ( it2.hasNext() )
				{
					String target = it2.next();
					if ( sb.length() != 0 )
						sb.append( ", " );
					sb.append( target );
				}
				if ( sb.length() > 0 )
				{
					sb.insert( 0, "{[" );
					sb.append( "]}" );
					effect.setTargets( sb.toString() );
				}
			}
			else if ( goodTargets.size() == 1 )
			{
				// a single remaining target is set with setTarget
				String target = goodTargets.iterator().next();
				effect.setTarget( "{" + target + "}" );
			}
			else
			{
				// With no surviving targets, both target forms are cleared, and returning true
				// tells the caller to delete the effect.
				effect.setTargets( null );
				effect.setTarget( null );
				removedEffect = true;
			}
		}
		
		return removedEffect;
	}	

	private Collection<IEffect> getBarEffects()
	{
		Collection<IEffect> effects = new HashSet<IEffect>();
		
		if ( ( _effects != null ) && ( _effects.size() > 0 ) )
		{
			Stack<IEffect> q = new Stack<IEffect>();
			IEffect effect = null;
			
			q.addAll( _effects );

			while ( !q.empty() )
			{
				effect = q.pop();
				
				// A parallel that targets this track only groups the track's effects, so it gets
				// no bar of its own. Its children are queued instead, and nested track parallels
				// are flattened the same way.
				if ( isTrackParallel( effect ) )
					q.addAll( effect.getChildEffects() );
				else
					effects.add( effect );
			}
		}
		
		return effects;
	}
	
	private boolean isTrackParallel( IEffect effect )
	{
		boolean isTrackParallelEffect = false;
		
		if ( effect.isParallel() )
		{
			String trackName = _target.getID();
			// When the target has no ID, every parallel counts as a track parallel.
			if ( trackName != null )
				isTrackParallelEffect = trackName.equals( effect.getTarget( true ) );
			else
				isTrackParallelEffect = true;
		}
		
		return isTrackParallelEffect;
	}
	
	/**
	 * This function simply determines if the track target's alpha is above zero or not
	 * in a given state
	 *  
	 * @param state the state being processed
	 */	
	private boolean isVisibleInState( String state )
	{
		// An alpha of exactly zero counts as hidden.
		if ( TimelineModel.getEffectiveAlpha( _target, state ) > 0 )
			return true;
		return false;
	}
	
	/**
	 * This function simply determines if the track target is included/excluded in a particular state.
	 *  
	 * @param state the state being processed
	 */	
	private boolean isIncludedInState( String state )
	{
		boolean included = true;

		IBaseMXMLModel model = _target.getModel();
		StateDeltaModel deltaModel = TimelineModel.getInstance().getDeltaModel( model );
		// Without a delta model, the target counts as included in every state.
		if ( deltaModel != null )
			included = deltaModel.itemIncludedInState( _target, state );
		
		return included;
	}
	
	private void sortChildEffects()
	{
		if ( _effectBars != null )
		{
			Collections.sort( _effectBars, EffectBar.getComparator() );
		}
	}
	
    /////////////////////////////////////////////////
	// comparator for sorting tracks
	/////////////////////////////////////////////////
	private static class TrackComparator implements Comparator<ITrackListEntry>
	{
		public int compare( ITrackListEntry o1, ITrackListEntry o2 )
		{
			IMXMLItem f1 = o1.getTarget();
			IMXMLItem f2 = o2.getTarget();
			
			int o1Offset = f1.getOffset();
			int o1Len = f1.getLength();
			
			int o2Offset = f2.getOffset();
			int o2Len = f2.getLength();
			
			// Tracks sort by the end offset of their target, latest end first. If o1 ends at 100
			// and o2 ends at 250, the result is 150, so o1 sorts after o2.
			return o2Offset + o2Len - (o1Offset + o1Len);
		}
	}
	
	public static class TrackInfo extends TimelineModel.TrackInfo
	{
		static public final String kTargetID = "targetId";
		static public final String kTargetClass = "targetClass";
		static public final String kTrackName = "trackName";
		static public final String kModelID = "modelId";

		static public final String kShowInFromState = "showInFromState";
		static public final String kShowInToState = "showInToState";
		static public final String kLocked = "locked";
		static public final String kAncestorLocked = "ancestorLocked";
		
		private static final long serialVersionUID = 1L;
		
		public TrackInfo( String targetID, String modelID )
		{
			// The target is resolved from the stored IDs; when it cannot be resolved, the track
			// name and class are left unset.
			IMXMLItem target = null;
			put( kTargetID, targetID );
			put( kModelID, modelID );
					
			target = getTarget();
			if ( target != null )
			{
				_trackName = NameUtilsInterface.getInstance().friendlyName( target ); 
				put( kTrackName, _trackName );
				
				if ( target instanceof IInstance )
				{
					put( kTargetClass, ( (IInstance) target ).getAsClass() );
				}
			}
		}
		
		public TrackInfo( IMXMLItem target )
		{
			updateTarget( target );
		}

		@Override
		public IMXMLItem getTarget()
		{
			IMXMLItem target = null;
			String modelId = (String) get( kModelID );
			String targetId = (String) get( kTargetID );
			
			// Returns null when either ID is missing or no sharing adapter exists for the model
			// ID.
			if ( ( modelId != null ) && ( targetId != null ) )
			{
				MXMLModelSharingAdapter adapter = (MXMLModelSharingAdapter) (Object) SharedModelManager.getInstance().getAdapter( modelId );
				if ( adapter != null )
					target = adapter.getNode( targetId );
			}
			
			return target;
		}
		
		@Override
		public String getModelID()
		{
			return (String) get( kModelID );
		}
		
		@Override
		public String getTargetClass()
		{
			return (String) get( kTargetClass );
		}

		@Override
		public String getTargetID()
		{
			return (String) get( kTargetID );
		}
		
		public boolean updateTarget( IMXMLItem target )
		{
			boolean changed = false;
			
			IMXMLModel model = target.getModel();
			String modelId = SharedModelManager.getInstance().findModelId( model );
			String targetId = UIModel.getInstance().mxmlItemToSharingId( target, model );
			
//			check to see if the 'locked' state has changed for this particular track
			boolean wasLocked = ( containsKey( kLocked ) ? (Boolean) get( kLocked ) : false );
			boolean wasAncestorLocked = ( containsKey( kLocked ) ? (Boolean) get( kAncestorLocked ) : false );
			
			boolean isLocked = LayersCommands.getInstance().isLocked( StatefulMXMLModelFactory.getBaseItem( target ) );
			boolean isAncestorLocked = LayersCommands.getInstance().isAncesterLocked( StatefulMXMLModelFactory.getBaseItem( target ) );
			
			// Both lock flags are stored together whenever either one differs.
			if ( ( wasLocked != isLocked ) || ( wasAncestorLocked != isAncestorLocked ) )
			{
				put( kLocked, isLocked );
				put( kAncestorLocked, isAncestorLocked );
				changed = true;
			}
			
			// A null sharing ID keeps the stored IDs. A new target ID also replaces the model ID.
			if ( ( targetId != null ) && ( !targetId.equals( get( kTargetID ) ) ) )
			{
				put( kTargetID, targetId );
				put( kModelID, modelId );
				changed = true;
			}
			
			// The friendly name is computed once. Later calls refresh the name only for instances,
			// preferring the userLabel design-time attribute and falling back to the friendly
			// name.
			if ( _trackName == null )
			{
				_trackName = NameUtilsInterface.getInstance().friendlyName( target );
				put( kTrackName, _trackName );
			}
			else // Otherwise we only need to get the label 
			{
				if ( target instanceof IInstance )
				{
					IInstance instance = ( (IInstance) target );
					String label = instance.getPrivateAttribute( "http://ns.adobe.com/fxg/2008/dt", "userLabel" );
					if ( label == null )
					{
						label = NameUtilsInterface.getInstance().friendlyName( target );
					}
					if ( ( label != null ) && ( !label.equals( get( kTrackName ) ) ) )
					{
						put( kTrackName, label );
						changed = true;
					}
				}
			}
			
			if ( target instanceof IInstance )
			{
				String className = ( (IInstance) target ).getAsClass();
				if ( ( _trackClass == null ) || ( !_trackClass.equals( className ) ) )
				{
					put( kTargetClass, className );
					_trackClass = className;
					changed = true;
				}
			}
			
			// Returns true when the lock state, target ID, label or class changed; update passes
			// this on as a detected change.
			return changed;
		}
		

		private String _trackName = null;
		private String _trackClass = null;
	}

	private ISequenceListEntry parentSequence = null;
	
	private ITransitionListEntry parentTransition = null;

	private IBaseMXMLItem _target = null;

	private Collection<IEffect> _effects = null;
		
	private TrackInfo _trackInfo = null;
	
	private List<IEffectBar> _effectBars = null;
	
	private boolean _updating = false;
	
	private static TrackComparator _comparator = new TrackComparator();
	
	private static void reSortTrackEffects( Collection<ITrackListEntry> tracks, IMXMLModel model )
	{
		// All moves share one supplemental undo transaction. A failed move is logged and the
		// remaining tracks are not processed.
		ThermoUndoSystem.getInstance().beginSupplementalUndoTransaction( "Re-sort effects" );
		try
		{
			// moves the track effects within their parent effect so that
            // they follow the order of the given tracks.
            
			IEffect prevTrackEffect = null;
			for ( ITrackListEntry tme : tracks )
			{
				IEffect effect = tme.getTrackEffect();
				if ( effect != null )
				{
					// Each track effect's next sibling must be the previous track's effect. An
					// effect already in that place is not moved. Tracks without a track effect are
					// skipped and do not reset prevTrackEffect.
					if ( effect.getNextSibling() != prevTrackEffect )
					{
						IDesignModel.IModelPosition position = null;
						if ( prevTrackEffect == null )
						{
							IEffect parent = effect.getParentEffect();
							IArray effects = parent.getChildEffectsArray();
							effects.makeInsertionPosition();
							position = effects.getInsertionPosition( 3 );
						}
						else
							position = prevTrackEffect.getPosition( 0 );

						if ( position != null )
						{
							DesignModelSelection selection = new DesignModelSelection( effect );
							model.moveSelection( selection, null, position );
						}
					}

					prevTrackEffect = effect;
				}
			}
		}
		catch ( ModelEditException e )
		{
			GlobalLog.log( "Error sorting tracks", e );
		}
		finally
		{
			ThermoUndoSystem.getInstance().endSupplementalUndoTransaction();
		}
	}

	private static boolean needsTrackReSort( Collection<ITrackListEntry> tracks )
	{
		boolean needsResort = false;

//		if any of the tracks are out of order, we return true
		if ( tracks != null )
		{
			int offset = -1;
			for ( ITrackListEntry tme : tracks )
			{
				IMXMLItem target = tme.getTarget();
				if ( ( target != null ) && target.getDesignModel().contains( target ) )
				{
					int end = target.getOffset() + target.getLength();
					// Tracks must run in non-increasing end order to agree with the comparator.
					// For ends 500, 300, 400, the 400 after 300 triggers a re-sort. Targets that
					// are no longer in their design model are skipped and leave the running end
					// unchanged.
					if ( ( offset >= 0 ) && ( end > offset ) )
					{
						needsResort = true;
						break;
					}
					offset = end;
				}
			}
		}

		return needsResort;
	}

}
