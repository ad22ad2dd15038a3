package com.adobe.thermo.timeline;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IDesignLayer;
import com.adobe.flexbuilder.mxmlmodel.IEffect;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.ITransition;
import com.adobe.flexbuilder.mxmlmodel.ITransitionInstance;
import com.adobe.flexbuilder.mxmlmodel.Transition;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.thermo.core.sharedmodel.SharedModelManager;
import com.adobe.thermo.interfaces.TimelineModelInterface;
import com.adobe.thermo.timeline.TimelineModel.IEffectBar;
import com.adobe.thermo.timeline.TimelineModel.ITrackListEntry;
import com.adobe.thermo.timeline.TimelineModel.ITransitionListEntry;
import com.adobe.thermo.undo.ThermoUndoSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * An entry in the timeline's transition list, representing the transition
 * from one state to another
 */
public class TransitionListEntry implements ITransitionListEntry {
  //
  // constructor:
  //
  public TransitionListEntry (IBaseMXMLModel baseModel, String fromState, String toState) {
    // The assertion only runs with assertions enabled; otherwise null states are not rejected
    // here.
    assert baseModel != null && fromState != null && toState != null;
    
    _baseModel = baseModel;
    _transitionInfo = new TransitionInfo (_baseModel, fromState, toState);
  }

  //
  // Accessor methods
  //
  public void setSortIndex (int primaryIndex, int secondaryIndex) {
    _primarySortIndex = primaryIndex;
    _secondarySortIndex = secondaryIndex;
  }

  public int getPrimarySortIndex () {
    return _primarySortIndex;
  }

  public int getSecondarySortIndex () {
    return _secondarySortIndex;
  }

  public String getFromState () {
    return _transitionInfo.getFromState ();
  }

  public String getToState () {
    return _transitionInfo.getToState ();
  }

  /***
   * isDefined()
   * 
   * @return true if the state transition exists, false otherwise
   */
  public boolean isDefined () {
    
    if (Transition.getTransition (getFromState (), getToState (), _baseModel) != null) {
      return true;
    }
    
    return false;
  }

  /**
   * The duration is the longest track's duration, 0 without tracks; tracks of 300 and 500 give
   * 500.
   */
  public int getDuration () {
    int duration = 0;
    Collection<ITrackListEntry> tracks = getTracks ();

    if (tracks != null) {
      for (ITrackListEntry currentTrack : tracks) {
        duration = Math.max (duration, currentTrack.getDuration ());
      }
    }

    return duration;
  }

  /**
   * Never returns null: without a real transition a VirtualTransition for the same states is
   * returned.
   */
  public ITransition getTransition () {
    ITransition result = Transition.getTransition (getFromState (), getToState (),
                                                   _baseModel);

    if (result == null) {
      result = new VirtualTransition (getFromState (), getToState ());
    }

    return result;
  }

  
  /**
   * Tracks are built lazily on first call and cached in _tracks; null means not built yet. An
   * empty cache is reported as null, so callers get null for "no tracks", never an empty
   * collection.
   */
  public Collection<ITrackListEntry> getTracks () {
    Collection<ITrackListEntry> result = null;

    if (_tracks != null) {
      if (_tracks.isEmpty () == false) {
        result = _tracks;
      }
    } else {      
      Map<ITrackListEntry, Collection<IEffect>> actualTracks = getActualTracks ();
      Collection<ITrackListEntry> virtualTracks = getVirtualTracks ();
      // The union is ordered by the track comparator. Actual tracks go in first, and
      // TreeSet.addAll keeps an existing element, so an actual and a virtual track that compare
      // equal leave only the actual one.
      Set<ITrackListEntry> union = new TreeSet<ITrackListEntry> (TrackListEntry.getComparator ());
      
      _tracks = new ArrayList<ITrackListEntry> ();
      
      if (actualTracks != null) {
        union.addAll (actualTracks.keySet ());  
      }
      if (virtualTracks != null) {
        union.addAll (virtualTracks);
      }      
      _tracks.addAll (union);
      
      if (_tracks.isEmpty () == false) {
        result = _tracks;    
      }     
    }

    return result;
  }

  //
  // create the track list entries
  // The side effect of this method is that _tracks gets populated with the
  // new tracks.
  //
  // @param trackTargets - a collection of target MXML items that should appear
  // in the track list
  // @return a collection of TrackListEntry objects for the given targets,
  // including already existing tracks for those targets
  //
  public Collection<ITrackListEntry> createTracks (Collection<IBaseMXMLItem> trackTargets) {
    // Requires _tracks to be non-null, so getTracks must have run first. Targets that already have
    // a track are removed from the caller's trackTargets collection, so only new targets remain in
    // it.
    Set<ITrackListEntry> addedTracks = new TreeSet<ITrackListEntry> (TrackListEntry.getComparator ());
    
    if (_tracks.isEmpty () == false) {
      for (ITrackListEntry curTrack : _tracks) {
        IMXMLItem target = curTrack.getTarget ();

        if (trackTargets.contains (target)) {
          addedTracks.add (curTrack);
          trackTargets.remove (target);
        }
      }
    }
    
    if (trackTargets.isEmpty () == false) {
      for (IBaseMXMLItem target : trackTargets) {
        // New tracks start with no effect collection.
        ITrackListEntry newTrack = new TrackListEntry (this, target, null);
        _tracks.add (newTrack);
        addedTracks.add (newTrack);
      }
    }

    return addedTracks;
  }

  //
  // disposes of the track list entries controlled by this TransitionListEntry
  // instance and sets _tracks to null
  //
  public void disposeTracks () {
    // Setting _tracks to null lets the next getTracks rebuild the list from the model.
    if (_tracks != null && _tracks.isEmpty () == false) {
      for (ITrackListEntry track : _tracks) {
        track.dispose ();
      }
      _tracks.clear ();
    }
    
    _tracks = null;
  }

  //
  // removes the specified track from _tracks (if it exists there)
  //
  public void removeTrack (ITrackListEntry oldTrack) {
    if (_tracks != null) {
      // A track is disposed only when it was in this entry's list.
      if (_tracks.remove (oldTrack)) {
        oldTrack.dispose ();
      }
    }
  }

  /**
   * The defined and auto-reverse flags are refreshed on every call; a changed auto-reverse flag
   * fires transitionListChanged.
   */
  public TransitionInfo getTransitionInfo () {
    _transitionInfo.setIsDefined (isDefined ());
    _transitionInfo.setIsAutoReverse (getAutoReverse ());

    return _transitionInfo;
  }

  /***
   * tracksUpdated(trackTargets)
   * 
   * causes the TransitionListEntry to update its list of tracks after a set of
   * track updates have occured. This means that new tracks may be added to
   * TransitionListEntry._tracks and tracks that no longer have effect bars may
   * be removed from TransitionListEntry._tracks
   * 
   * @param trackTargets -
   *                set of tracks that may have been modified and therefore must
   *                be checked (in addition to any tracks that might need to be
   *                added because they now have effect bars)
   */
  public void tracksUpdated (Collection<IBaseMXMLItem> trackTargets) {
    
    //
    // Normalize (remove) defined transitions that have no tracks and no effects
    //
    if (isDefined ()) {
      boolean hasTracks = (getTracks () != null);

      if (hasTracks == false) {
        ITransition transition = getTransition ();
        ITransitionInstance transitionComponent = transition.getComponentInstance ();

        if (transitionComponent != null) {
          ThermoUndoSystem undoSystem = ThermoUndoSystem.getInstance ();
          
          // The removal runs in a supplemental undo transaction, which is closed in finally even
          // when the edit fails.
          undoSystem.beginSupplementalUndoTransaction ("Virtualize transition");
          
          try {
            IEffect rootEffect = transitionComponent.getEffect ();
                        
            if (rootEffect == null || 
                (rootEffect.isComposite () && 
                (rootEffect.getChildEffects () == null || rootEffect.getChildEffects ().isEmpty ()))) {
              transitionComponent.remove ();
            }           
          } catch (ModelEditException mee) {
            GlobalLog.log ("Error removing transition", mee);
          } finally {
            undoSystem.endSupplementalUndoTransaction ();
          }
        }
      }
    }

    //
    // Update the existing tracks
    //    
    if (_tracks != null) {
      HashSet<IBaseMXMLItem> tracksToFind = new HashSet<IBaseMXMLItem> ();
      boolean updatedTrack = false;
      Set<ITrackListEntry> extraTracks = new HashSet<ITrackListEntry> ();
      String fromState = getFromState ();
      String toState = getToState ();
      
      TrackListEntry.reSortTracks (_tracks, _baseModel);
      
      tracksToFind.addAll (trackTargets);
      
      for (ITrackListEntry curTrack : _tracks) {
        Collection<IEffectBar> curEffectBars = null;
        IMXMLItem target = curTrack.getTarget ();
        IBaseMXMLItem baseTarget = StatefulMXMLModelFactory.getBaseItem (target);

        // Targets are compared as base items, so a state-specific item and its base item count as
        // the same track target.
        if (tracksToFind.contains (baseTarget)) {
          // A track with no effect bars is still kept when its target needs a move for
          // normalization between the two states.
          boolean trackHasLinkedMove = MoveEffectBar.needsMoveForNormalization (baseTarget, fromState, toState);
          
          updatedTrack = curTrack.update () || updatedTrack;
          curEffectBars = curTrack.getEffectBars ();
          
          if ((curEffectBars == null || curEffectBars.isEmpty ()) && !trackHasLinkedMove) {
            extraTracks.add (curTrack);
          }
          tracksToFind.remove (curTrack.getTarget ());
        }
      }

      //
      // Check for structural changes
      //
      if (tracksToFind.isEmpty () == false) {
        //
        // We didn't find tracks with the particular items (be sure to remove
        // all extras)
        //
        for (ITrackListEntry curTrack : _tracks) {
          curTrack.dispose ();
        }
        _tracks.clear ();
        _tracks = null;
        TimelineModelInterface.getInstance ().transitionListEntryChanged (
                                                                          getFromState (), getToState ());
        // Each branch below returns after one change notification, so a call never fires more than
        // one.
        return;
      }

      if (extraTracks.isEmpty () == false) {
        //
        // We found tracks that no longer have effect bars
        //
        for (ITrackListEntry curTrack : extraTracks) {
          curTrack.dispose ();
        }

        _tracks.removeAll (extraTracks);
        // An emptied list goes back to null, which makes the next getTracks rebuild instead of
        // reporting an empty cached list.
        if (_tracks.isEmpty ()) {
          _tracks = null;
        }
        TimelineModelInterface.getInstance ().transitionListEntryChanged (
                                                                          getFromState (), getToState ());
        return;
      }

      if (updatedTrack) {
        TimelineModelInterface.getInstance ().transitionListEntryChanged (
                                                                          getFromState (), getToState ());
      }
    }
  }

  /**
   * A track is stale when its target, its track effect or any effect bar's effect is no longer in
   * its design model, or when the bars and the given effects disagree on whether any effects
   * exist. Passing null effects skips that last check.
   */
  private boolean trackIsStale (ITrackListEntry track, Collection<IEffect> effects) {
    boolean isStale = false;
    IMXMLItem target = track.getTarget ();
    IEffect effect = track.getTrackEffect ();
    Collection<IEffectBar> bars = track.getEffectBars ();

    if (target != null && !target.getDesignModel ().contains (target)) {
      isStale = true;
    } else if (effect != null && !effect.getDesignModel ().contains (effect)) {
      isStale = true;
    } else if (bars != null) {
      HashSet<IEffect> effectSet = new HashSet<IEffect> ();
      
      for (IEffectBar bar : bars) {
        IEffect barEffect = bar.getEffect ();

        if (barEffect != null) {
          effectSet.add (barEffect);

          //
          // The barEffect is no longer owned by its design model,
          // so the track is stale
          //
          if (barEffect.getDesignModel ().contains (barEffect) == false) {
            isStale = true;
            break;
          } 
        } 
      }
 
      if (isStale == false &&
        effects != null) {
        
        //
        // Now scan the effects associated with the track
        // to make sure it still agrees with the under lying
        // data model.  This could fail if a top level
        // effect was replaced after the tracks were built.
        //
       
        //
        // Do both sides agree on having effects at all?
        //
        
        if (effectSet.isEmpty () == false &&
            effects.isEmpty ()) {
          isStale = true;
        } else if (effectSet.isEmpty () &&
                   effects.isEmpty () == false) {
          isStale = true;
        }   
      }     
    }

    return isStale;
  }

  // Call this method after a refresh event has occured.  It will make modifications to
  // the track list for this transition with knowledge of current
  // interesting effects
  public void reset () {

    if (_tracks != null) {
      Map<ITrackListEntry, Collection<IEffect>> actualTracks = getActualTracks ();
      Collection<ITrackListEntry> virtualTracks = getVirtualTracks ();
      TreeSet<ITrackListEntry> newTracks = new TreeSet<ITrackListEntry> (TrackListEntry.getComparator ());
      HashSet<ITrackListEntry> removeTracks = new HashSet<ITrackListEntry> ();
      HashSet<ITrackListEntry> updateTracks = new HashSet<ITrackListEntry> ();
      
      if (actualTracks != null) {
        newTracks.addAll (actualTracks.keySet ());  
      }
      if (virtualTracks != null) {
        newTracks.addAll (virtualTracks);
      }
      
      //
      // Step one, sort the old track list into buckets:
      //
      //   o Stale (remove)
      //   o Neeeds update
      //   o New
      //   o Fresh (and without changes)
      //
      // FIXME: tracks in tracks without match on from and to state
      //        are now extraneous, they likely need to be prompted for
      //         removal
      //        
      for (ITrackListEntry track : _tracks) {
        
        if (newTracks.contains (track) == false) {
          //
          // If we have lost our complete track, it is definitel
          // stale, get rid of it.
          //
          removeTracks.add (track);
        } else if (actualTracks != null && 
                   actualTracks.containsKey (track) &&
                   trackIsStale (track, actualTracks.get (track))) {            
          //
          // If our current track has become stale, remove it
          //
          removeTracks.add (track);
        } else if (trackIsStale (track, null)) {          
          removeTracks.add (track);
        } else {                    
          updateTracks.add (track);
          // A kept track is taken out of newTracks so that newTracks ends up holding only entries
          // that are really new.
          newTracks.remove (track);
        } 
      }
      
      //
      // Step Two, update the remaining tracks
      //
      for (ITrackListEntry track : updateTracks) {
        track.update ();
      }
      
      if (removeTracks.isEmpty () == false) {
        boolean reallyRemovedTrack = false;
 
        for (ITrackListEntry extraTrack : removeTracks) {

          // A stale track that still has a fresh counterpart in newTracks is replaced rather than
          // lost; the effect selection is cleared only when a track disappears without
          // replacement.
          if (newTracks.contains (extraTrack) == false) {
            reallyRemovedTrack = true;
          }
          extraTrack.dispose ();
          _tracks.remove (extraTrack);
        }

        
        if (reallyRemovedTrack) {
          //
          // If an effect is selected, we removed on the tracks, deselect it
          //
          TimelineModel.getInstance ().setSelectedEffectBars (null);
        }
      }
      
      if (newTracks.isEmpty () == false) {
        _tracks.addAll (newTracks);       
      }
      
      if (_tracks.isEmpty () == false) {
        TrackListEntry.reSortTracks (_tracks, _baseModel);
      }
    }
    
    // Listeners are notified even when no tracks were built.
    TimelineModelInterface.getInstance ().transitionListEntryChanged (
                                                                      getFromState (), getToState ());
  }

  //
  // Transition property wrapper functions
  private String pendingProperty = null;
  private String pendingValue = null;
  
  //
  // Note the argument to this function is the string value of the property
  // that we are setting. interruptionBehavior and autoReverse are set on the
  // ITransitionInstance instance, all others on its root effect.
  //
  
  public void setProperty (String name, String value) {

    // Setting a property on a transition that is not defined does nothing.
    if (isDefined () == false) {
      return;
    }
    
    //
    // Most undo is handled automatically by the tooling, but
    // IFF we perform nested model edits (setting two or more properties)
    // in one call, we need to setup an undo batch.
    //
    IMXMLModel mxmlModel = TimelineModel.getInstance ().getMXMLModel (false);
    
    mxmlModel.beginEditBatch ();
    
    //
    // Hack for now, mxmlModel (above) is not giving us enough protection
    // against getProperty being called too early.  Remember what we are setting.
    //
    pendingProperty = name;
    pendingValue = value;
    
    try {
      if ("interruptionBehavior".equals (name)) {
        //
        // interruption behavior can only be set on the ITransitionInstance
        // object
        //
        getTransition ().getComponentInstance ().setProperty (
                                                              "interruptionBehavior", value);
        
      } else if ("autoReverse".equals (name)) {
        //
        // autoReverse can only be set on the ITransitionInstance object
        // autoReverse is a boolean value. We can only set it to false (by
        // passing null) or true
        //
        if ("true".equals (value)) {
          getTransition ().getComponentInstance ().setProperty (
                                                                "autoReverse", "true");
        } else {
          getTransition ().getComponentInstance ()
          .setProperty ("autoReverse", (String) null);
        }
      } else {
        //
        // The repeatCount and repeatDelay properties can be set on the composite
        // effect which is the top-level ( only ) effect on the ITransitionInstance
        // object
        //
        IEffect rootEffect = getTransition ().getEffect ();
        
        // With no root effect, properties other than interruptionBehavior and autoReverse are
        // silently not set.
        if (rootEffect != null) {          
          boolean useNullValue = false;
          try {
            int intValue = Integer.parseInt (value);
            
            //
            // Set all default values (which are either 0 or 1) to null
            //
            if ("repeatCount".equals (name)) {
              useNullValue = (intValue == 1);
            } else {
              useNullValue = (intValue == 0);
            }
          } catch (NumberFormatException nfe) {
            //
            // Treat the same as if value is null
            //           
            useNullValue = true;
            
          }
          
          if (useNullValue) {
            rootEffect.setProperty (name, (String) null);
          } else {
            rootEffect.setProperty (name, value);
          }
        }
      }
    } catch (ModelEditException mee) {
      GlobalLog.log ("Error setting transition property: " + name, mee);
    } finally {
      mxmlModel.endEditBatch ();
      
      pendingProperty = null;
      pendingValue = null;
    }
  }

  //
  // Note that the argument to this function is the string value of
  // the requested property.  This only applies to properties that
  // on the IEffect object (and IComponentInstance) object that this
  // instance wraps.
  //

  public String getProperty (String name) {
    // Returns null for an undefined transition with no pending value, and for root-effect
    // properties that are unset or have no root effect.
    String result = null;
    
    // A pending value wins even when the transition is not defined.
    if (pendingProperty != null && pendingProperty.equals (name)) {
      result = pendingValue;
    } else if (isDefined ()) {
      if ("interruptionBehavior".equals (name) ||
          "autoReverse".equals (name)) {
        result = getTransition ().getComponentInstance ().getPropertyStringValue (
                                                                                  name);
        // Unset values read as their defaults, "end" and "false", so these two properties never
        // return null on a defined transition.
        if (result == null) {
          //
          // non-null property default values
          //
          if ("interruptionBehavior".equals (name)) {
            result = "end";
          } else {
            //
            // a boolean value
            //
            result = "false";
          }
        }
      } else {
        IEffect rootEffect = getTransition ().getEffect ();
        if (rootEffect != null) {
          result = rootEffect.getPropertyStringValue (name);
        }
      }
    }
    
    return result;
  }

  public void setInterruptionBehavior (String interruptionBehavior) {
    setProperty ("interruptionBehavior",
                 interruptionBehavior);
  }

  public String getInterruptionBehavior () {
    return getProperty ("interruptionBehavior");
  }

  public void setRepeatCount (int repeatCount) {
    setProperty ("repeatCount", Integer
                 .toString (repeatCount));
  }

  /**
   * A missing or non-integer repeatCount reads as 1.
   */
  public int getRepeatCount () {
    int repeatCount = 1;

    String countStr = getProperty ("repeatCount");

    if (countStr != null) {
      try {
        repeatCount = Integer.parseInt (countStr);
      } catch (NumberFormatException nfe) {
        repeatCount = 1;
      }
    }

    return repeatCount;
  }

  public void setRepeatDelay (int repeatDelay) {
    setProperty ("repeatDelay", Integer
                 .toString (repeatDelay));
  }

  /**
   * A missing or non-integer repeatDelay reads as 0.
   */
  public int getRepeatDelay () {
    int repeatDelay = 0;

    String delayStr = getProperty ("repeatDelay");

    if (delayStr != null) {
      try {
        repeatDelay = Integer.parseInt (delayStr);
      } catch (NumberFormatException nfe) {
        repeatDelay = 0;
      }
    }

    return repeatDelay;
  }

  public void setAutoReverse (boolean autoReverse) {
    setProperty ("autoReverse", autoReverse ? "true"
                 : "false");
  }

  // if the transition can be reversed then the forward state must be defined
  // but the reverse state must not be defined
  public boolean getAutoReverse () {
    boolean autoReverse = false;

    String prop = getProperty ("autoReverse");

    if (prop != null) {
      autoReverse = prop.equals ("true");
    }

    // Auto-reverse is reported only when no reverse transition with a component instance exists;
    // once that reverse transition is defined, this returns false even if the attribute is "true".
    if (autoReverse) {
      ITransitionInstance otherTrans = Transition.getTransition (getToState (),
                                                                 getFromState (), _baseModel);
      if (otherTrans != null
          && otherTrans.getComponentInstance () != null) {
        autoReverse = false;
      }
    }

    return autoReverse;
  }

  //
  // private methods
  //
  private IBaseMXMLModel _baseModel;

  // item types we use to generate tracks for this transition:
  // design layers, and visual component instances that have
  // a parent.
  private boolean isPossibleTrackTarget (IMXMLItem item) {
    // Only design layers and visual component instances with a parent get
    // tracks; other items are skipped.
    boolean result = false;

    IBaseMXMLItem baseItem = StatefulMXMLModelFactory.getBaseItem (item);

    if (baseItem != null) {
      if (baseItem instanceof IDesignLayer) {
        //
        // IDesignLayers are IBaseMXMLItems; add one track
        // per target item
        result = true;
      } else if (baseItem instanceof IComponentInstance) {
        IComponentInstance compInst = (IComponentInstance) baseItem;
        IMXMLItem parent = compInst.getParent ();
        result = compInst.isVisual ()
        && parent != null;
      }
    }

    return result;
  }

  //
  // returns the root effect, if any, for this transition
  // for the main model
  //
  private IEffect getRootEffect () {
    IEffect effect = null;
    ITransition transition = Transition.getTransition (getFromState (),
                                                       getToState (), _baseModel);
    if (transition != null) {
      effect = transition.getEffect ();
    }

    return effect;
  }

  //
  // get actual tracks associated with the current transition
  // this is a list of the unique models with their effects
  //
  private Map<ITrackListEntry, Collection<IEffect>> getActualTracks () {
    // Returns null when there is no root effect or no effect target qualifies as a track target.
    Map<ITrackListEntry, Collection<IEffect>> results = null;
    Map<IBaseMXMLItem, Collection<IEffect>> effectsForTarget = new HashMap<IBaseMXMLItem,Collection<IEffect>> ();    
    IEffect rootEffect = getRootEffect ();

    if (rootEffect != null) {
      // iterate through the effect tree and collect the targets of every effect
      Stack<IEffect> tmpEffects = new Stack<IEffect> ();
      // Walks the whole effect tree depth first, collecting each qualifying target with every
      // effect that targets it.
      tmpEffects.push (rootEffect);
      
      while (tmpEffects.isEmpty () == false) {
        IEffect curEffect = tmpEffects.pop ();
         
          List <IMXMLItem> items = curEffect.getTargetList (_baseModel);
          List<IEffect> subEffects = curEffect.getChildEffects ();


          if (items != null) {
            for (IMXMLItem item : items) {
              if (isPossibleTrackTarget (item)) {
                if (item instanceof IBaseMXMLItem) {
                  if (effectsForTarget.containsKey (item) == false) {
                    effectsForTarget.put ((IBaseMXMLItem)item, new HashSet<IEffect> ());
                  }
                  
                  effectsForTarget.get (item).add (curEffect);
                } else {
                  // Items are keyed by their base item, so several state-specific forms of one
                  // item share one entry and one effect set.
                  IBaseMXMLItem baseItem = StatefulMXMLModelFactory.getBaseItem (item);
                  
                  if (effectsForTarget.containsKey (baseItem) == false) {
                    effectsForTarget.put (baseItem, new HashSet<IEffect> ());
                  }
                  
                  effectsForTarget.get (baseItem).add (curEffect);
                }               
              }
            }
          }

          if (subEffects != null) {
            tmpEffects.addAll (subEffects);
          }
      }

      if (effectsForTarget.isEmpty () == false) {
        //
        // Now create ITrackListEntrys for each target
        //
        results = new TreeMap<ITrackListEntry, Collection<IEffect>> (TrackListEntry.getComparator ());
        
        for (Map.Entry<IBaseMXMLItem, Collection<IEffect>> entry : effectsForTarget.entrySet()) {
          results.put (new TrackListEntry (this, entry.getKey (), entry.getValue ()), entry.getValue ());
        }
      }
    }

    return results;
  }

  //
  // get virtual tracks associated with the current transition
  // this list of items of that change and do not currently have effects
  //
  // For the ExcludeFromState via Delta Architecture we need to take into
  // consideration the object from the StateDeltaModel
  //
  private Collection<ITrackListEntry> getVirtualTracks () {
    // Returns null when there is no delta model or no item changed between the two states.
    Collection<ITrackListEntry> results = null;
    StateDeltaModel deltaModel = TimelineModel.getInstance ().getDeltaModel (_baseModel);    
    // The set removes duplicate changed items before tracks are made.
    Set<IBaseMXMLItem> tracks = new HashSet<IBaseMXMLItem> ();

    if (deltaModel != null) {
      Collection<IBaseMXMLItem> items = deltaModel.getChangedItems (getFromState (), getToState ());

      if (items != null) {
        for (IBaseMXMLItem item : items) {
          tracks.add (item);
        }
      }
    }

    if (tracks.isEmpty () == false) {
      //
      // Now create ITrackListEntrys for each target
      //
      results = new TreeSet<ITrackListEntry> (TrackListEntry.getComparator ());
      for (IBaseMXMLItem item : tracks) {
        results.add (new TrackListEntry (this, item));
      }
    }

    return results;
  }

  //
  // private members
  //
  private TransitionInfo _transitionInfo = null;
  private List<ITrackListEntry> _tracks = null;
  private int _primarySortIndex = 0;
  private int _secondarySortIndex = 0;
  
  //
  // Transition description stored under string keys
  //
  public static class TransitionInfo extends
    com.adobe.thermo.timeline.TimelineModel.TransitionInfo {
    private static final long serialVersionUID = 1L;
    public static final String kModelID = "modelId";
    public static final String kFromState = "fromState";
    public static final String kToState = "toState";
    public static final String kIsDefined = "isDefined";
    public static final String kIsAutoReverse = "isAutoReverse";

    public TransitionInfo (IBaseMXMLModel baseModel, String fromState,
                           String toState) {
      // The model is stored by its shared-model id, not as the model object.
      put (kModelID, SharedModelManager.getInstance ().findModelId (baseModel));
      put (kFromState, fromState);
      put (kToState, toState);
    }

    @Override
    public String getFromState () {
      return (String) get (kFromState);
    }

    @Override
    public String getToState () {
      return (String) get (kToState);
    }

    @Override
    public boolean getIsDefined () {
      // An unset flag reads as false.
      Boolean isDefined = (Boolean) get (kIsDefined);
      return isDefined == null ? false : isDefined.booleanValue ();
    }

    public void setIsDefined (boolean isDefined) {
      put (kIsDefined, isDefined);
    }

    public boolean getIsAutoReverse () {
      Boolean isAutoReverse = (Boolean) get (kIsAutoReverse);
      return isAutoReverse == null ? false : isAutoReverse.booleanValue ();
    }

    public void setIsAutoReverse (boolean isAutoReverse) {
      boolean oldIsAutoReverse = getIsAutoReverse ();

      put (kIsAutoReverse, isAutoReverse);

      // Listeners are told only when the flag actually changes.
      if (oldIsAutoReverse != isAutoReverse) {
        TimelineModelInterface.getInstance ().transitionListChanged ();
      }
    }
  }

}
