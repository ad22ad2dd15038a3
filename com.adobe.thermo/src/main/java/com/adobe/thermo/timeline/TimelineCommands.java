package com.adobe.thermo.timeline;

import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.Effect;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IDesignLayer;
import com.adobe.flexbuilder.mxmlmodel.IEffect;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.INamespaceHelper;
import com.adobe.flexbuilder.mxmlmodel.IPropertyHolder;
import com.adobe.flexbuilder.mxmlmodel.ITransition;
import com.adobe.flexbuilder.mxmlmodel.ITransitionInstance;
import com.adobe.flexbuilder.util.CollectionsUtil;
import com.adobe.flexbuilder.util.Pair;
import com.adobe.thermo.Activator;
import com.adobe.thermo.core.remoteobject.IRemoteObjectImplementation;
import com.adobe.thermo.models.UIModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Singleton. Every edit it makes is grouped in an edit batch of the current base model, so changes
 * are applied and redrawn together.
 */
public class TimelineCommands implements IRemoteObjectImplementation
{
	public static TimelineCommands getInstance()
	{
		return _instance;
	}

	private static TimelineCommands _instance = new TimelineCommands();

	private TimelineCommands()
	{
		// nothing to do here
	}

	/**
	 * Adds one effectName effect to the track of each target and returns the stateful sharing IDs
	 * of the effects created. A null transOrEffect means the selected transition, which is made
	 * real first if it is virtual. A ModelEditException is only logged, so effects created before
	 * it are still returned.
	 */
	public List<String> addEffectsToTargets(String effectName, List<? extends IMXMLItem> targets, 
    										IComponentInstance transOrEffect, Map<String, String> properties)
    {
		IMXMLModel baseModel = UIModel.getInstance().getCurrentBaseModel();
		IMXMLModel currModel = UIModel.getInstance().getCurrentMXMLModel();
		INamespaceHelper namespace = currModel.getNamespaceHelper();
		XMLName effectXMLName = namespace.getTagForClass(effectName);
		XMLName fadeName = namespace.getTagForClass("spark.effects.Fade");
		IEffect newEffect = null;
		List<IEffect> effectList = new ArrayList<IEffect>(); 
		
		try
		{
			// begin edit will insure the property will be set at one time and
			// redraw will occur at one time also.
            baseModel.beginEditBatch();
            
            // if adding into a selected transition, make it real here if necessary
            if (transOrEffect == null)
            {
            	ITransition selectedTransition = TransitionManager.getInstance().getSelectionManager().getSelectedTransition();
            	if (selectedTransition instanceof VirtualTransition)
            	{
            		VirtualTransition varTrans = (VirtualTransition)selectedTransition;
            		transOrEffect = varTrans.makeReal();
            	}
            	else if (selectedTransition instanceof IComponentInstance)
            	{
            		transOrEffect = (IComponentInstance)selectedTransition;
            	}
            }
            
            // determine effect track(s)
        	List<IEffect> trackList = getOrCreateTracksForTargets(targets, transOrEffect);
        	
			// add the Effect and properties
        	for (IEffect track : trackList)
        	{
        		// decide if we will create the new child effect or not
        		boolean hasDesignLayerTarget = effectHasDesignLayerTarget(track, baseModel);
        		
        		// A track whose targets include a design layer only receives a Fade. The two
        		// XMLName values are compared by reference here.
        		if (!hasDesignLayerTarget || effectXMLName == fadeName)
        		{
        			// find the last effect of this type and its end time
        			Pair<IEffect, Integer> lastEffectResult = findLastEffect(effectXMLName, track);
        			IEffect lastEffect = lastEffectResult.getLeft();
        			int lastEndTime = lastEffectResult.getRight();
        			
        			// create the new child effect
        			IDesignModel.IModelPosition position = lastEffect != null ? lastEffect.getPosition(1) : null;
        			newEffect = track.newChildEffect(effectXMLName, position);
        			effectList.add(newEffect);
        			setComponentPropertiesFromPropMap(properties, newEffect);
        			
        			// set starting time for new effect
        			if (lastEffect != null && !newEffect.isInstanceOf("spark.effects.SetAction") && !newEffect.isInstanceOf("spark.effects.CallAction"))
        				newEffect.setStartDelay(lastEndTime);
        			
        			// Effects inside a transition are flagged so they are not deleted
        			// automatically.
        			if (transOrEffect instanceof ITransition)
        				TransitionUtils.setNoAutoDeleteProperty(newEffect);
        		}
        	}
		}
		catch (ModelEditException e)
		{
			Activator.log("exception in TimelineCommands::addEffectsToTargets", e);
		}
		finally
		{
			// Closing the batch in finally keeps begin and end calls paired even when an edit
			// throws.
			baseModel.endEditBatch();
		}
		
		// Sharing IDs are resolved only after the batch is closed.
		List<String> effectIDs = new ArrayList<String>();
		for (IEffect effect : effectList)
		{
			String baseID = UIModel.getInstance().mxmlItemToSharingId(effect, baseModel);
			effectIDs.add(UIModel.getInstance().getStatefulId(baseID));
		}

		return effectIDs;
    }
	
	/**
	 * Browse the effects contained by a track, find the latest effect of the same type as that being added.  Return a pair containing
	 * this effect, and the end time of the effect, in milliseconds.
	 * @param effectXMLName The XMLName of the effect being added.
	 * @param track The track containing the effects to search.
	 * @return A pair containing the reference of the last effect of the same type, and the end time of that effect, in milliseconds.
	 */
	private Pair<IEffect, Integer> findLastEffect(XMLName effectXMLName, IEffect track)
	{
		// -1 marks "no match". With no match the result is (null, -1).
		int latestEndTime = -1;
		IEffect lastEffect = null;
		List<IEffect> childEffects = track.getChildEffects();
		for (IEffect effect : childEffects)
		{
			if (effectXMLName.equals(effect.getName()))
			{
				int effectEndTime = effect.getStartDelay() + effect.getDuration();
				if (effectEndTime >= latestEndTime)
				{
					latestEndTime = effectEndTime;
				}
				// The effect returned is the last match in child order, while the time is the
				// greatest end time among matches, so the two can come from different effects.
				lastEffect = effect;
			}
		}
		return new Pair<IEffect, Integer>(lastEffect, latestEndTime);
	}
	
	/**
	 * Returns whether or not this effect's targets include one or more design layers.
	 * @param effect The effect to search for design layer targets.
	 * @param baseModel The base MXML model for the current document.
	 * @return Whether or not the specified effect has one or more design layer targets.
	 */
	private boolean effectHasDesignLayerTarget(IEffect effect, IMXMLModel baseModel)
	{
		boolean hasDesignLayerTarget = false;
		for (IMXMLItem target : effect.getTargetList(baseModel))
		{
			if (target instanceof IDesignLayer)
			{
				hasDesignLayerTarget = true;
			}
		}
		return hasDesignLayerTarget;
	}
	
	/**
	 * Iterate over a list of targets.  If that target does not currently have an associated track, one will
	 * be created as a child of the transition's effect or of the root effect.
	 * @param targets A list of MXML items that are being evaluated for inclusion in a new effect.
	 * @param transOrEffect A reference to an existing parent transition or effect.
	 * @return A list of existing or newly created effects that contain the list of targets.
	 */
	private List<IEffect> getOrCreateTracksForTargets(List<? extends IMXMLItem> targets, IComponentInstance transOrEffect)
    {
		// Adds one entry per legal target, in target order. Several targets sharing a track add
		// that track more than once.
		List<IEffect> tracksWithTargets = new ArrayList<IEffect>();
		IMXMLModel baseModel = UIModel.getInstance().getCurrentBaseModel();
		ITransitionInstance parentTransition = null;
		IEffect rootEffect = null;
		
		try
		{
			baseModel.beginEditBatch();
			
			if (transOrEffect instanceof ITransitionInstance)
            {
				parentTransition = (ITransitionInstance)transOrEffect;
				TransitionUtils.normalizeTransitionEffects(parentTransition);
            	rootEffect = parentTransition.getEffect();
            }
			else if (transOrEffect instanceof IEffect)
            {
				rootEffect = (IEffect)transOrEffect;
				TransitionUtils.normalizeEffectRoot(rootEffect);
            }
			else
			{
				// Caught below and logged, so the caller gets an empty list rather than an
				// exception.
				throw new ModelEditException("The parameters are not valid");
			}
			
			// a root effect is required to hold the tracks
			if (rootEffect == null)
				throw new ModelEditException("The parameters are not valid");
			
            // Crawl through the list of targets and determine the tracks they belong to.
			// If a target does not have a track, create one and build up a list.
            for (IMXMLItem item : targets)
            {
            	// don't bother adding this target if it's not a legal effect target
        		if (!Effect.isLegalEffectTarget(item))
        			continue;
        					
            	List<IEffect> existingTargetTracks = findTracksWithTarget(rootEffect, item);
            	Boolean trackFound = false;
            	
            	// Select an existing track or add a new track if the target is invalid for those tracks we found
            	for (IEffect track : existingTargetTracks) 
            	{
            		// Only a Parallel or Sequence track is reused. Otherwise a new track is
            		// created for the target.
            		if (track.isParallel() || track.isSequence())
            		{
            			tracksWithTargets.add(track);
            			trackFound = true;
            			break;
            		}
            	}
            	
            	if (!trackFound)
            	{
            		String itemSharingId = UIModel.getInstance().mxmlItemToSharingId(item, baseModel);
            		IEffect newTrack;
            		// A new track goes under the transition when one was given, else under the
            		// root effect.
            		if (parentTransition != null)
            			newTrack = addTrackToTransition(CollectionsUtil.singletonList(itemSharingId), parentTransition);
            		else
            			newTrack = addTrackToEffect(CollectionsUtil.singletonList(itemSharingId), rootEffect);
            		
            		// The add methods return null for an illegal target or a root that is not
            		// parallel, and the list then holds that null.
            		tracksWithTargets.add(newTrack);
            	}
            }
		}
		catch (ModelEditException e)
		{
			Activator.log("exception in TimelineCommands::addEffectsToTargets", e);
		}
		finally
		{
			baseModel.endEditBatch();
		}
		
		return tracksWithTargets;
    }
	
	/**
	 * With a parallel root, each child is a track matched by ID. Otherwise the root is the only
	 * candidate, matched by substring search in its targets string.
	 */
	private List<IEffect> findTracksWithTarget(IEffect rootEffect, IMXMLItem item) throws ModelEditException
	{
        List<IEffect> trackList = new ArrayList<IEffect>();

		String mxmlID = TransitionUtils.getItemID(item);
        // Find the track(s) the target belongs to
        if (rootEffect != null)
        {
        	if (rootEffect.isParallel()) 
        	{
                for (IEffect track : rootEffect.getChildEffects())
                {
                	if (track.hasTarget(mxmlID))
                	{
                		trackList.add(track);
                	}
                }
        	}
        	else
			{
        		String targets = rootEffect.getTargets();
                if (targets.contains(mxmlID))
                {
                	trackList.add(rootEffect);
                }
			}
	    }
	    
		return trackList;
	}
	
	/**
	 * Add the specified list of targets as an effect to the specified transition.  The transition must exist.
	 * @param targetIDList A list of IDs of targets for the new effect.
	 * @param transition The transition to receive the new effect.
	 * @return A reference to the newly created effect.
	 * @throws ModelEditException
	 */
	private IEffect addTrackToTransition(List<String> targetIDList, ITransitionInstance transition) throws ModelEditException
	{
		IEffect track =  null;
		
        IMXMLModel basemodel = UIModel.getInstance().getCurrentBaseModel();
        IMXMLModel currModel = UIModel.getInstance().getCurrentMXMLModel();
		INamespaceHelper namespace = currModel.getNamespaceHelper();
        XMLName parallelXMLName = namespace.getTagForClass("mx.effects.Parallel");
       
		// Requires a transition and at least one ID. A single illegal target returns null before
		// any batch is opened.
		if (transition == null || targetIDList.size() == 0)
			throw new ModelEditException("The parameters are not valid");
        
        if (targetIDList.size() == 1)
        {
        	IPropertyHolder target = TransitionUtils.getBaseNode(targetIDList.get(0));
        	if (!Effect.isLegalEffectTarget(target))
        		return null;
        }
		
        try
        {
            basemodel.beginEditBatch();
                            
	        if (transition != null)
	        {
	        	TransitionUtils.normalizeTransitionEffects(transition);
	        	IEffect transEffect = transition.getEffect(); 
	        	
	        	// Only a parallel transition effect gets a new Parallel track. Otherwise null is
	        	// returned.
	        	if (transEffect.isParallel())
	    		{
	        		track = transEffect.newChildEffect(parallelXMLName, null);
	    			if (targetIDList.size() > 1)
	    			{
	    				// Several IDs go into one targets value. A single ID becomes a binding in
	    				// braces, e.g. ID btn gives "{btn}".
	    				track.setTargets(TransitionUtils.createTargetsParamFromList(targetIDList));
	    			}
	    			else if (targetIDList.size() == 1)
	    			{
	    				IPropertyHolder target = TransitionUtils.getBaseNode(targetIDList.get(0));
		            	if (Effect.isLegalEffectTarget(target))
	    					track.setTarget("{" + TransitionUtils.getItemID(target) + "}");
	    			}
	    		}
	        }
        }
        catch (ModelEditException e)
        {
            Activator.log("exception in TimelineCommands::addTarget", e);
        }
        finally 
        {
            basemodel.endEditBatch();
        }
        
        return track;
	}
	
	/**
	 * Add the specified list of targets as an effect to the specified effect.  The effect must exist and it must be the root effect of the tree.
	 * @param targetIDList A list of IDs of targets for the new effect.
	 * @param rootEffect The root effect to receive the new effect.
	 * @return A reference to the newly created effect.
	 * @throws ModelEditException
	 */
	private IEffect addTrackToEffect(List<String> targetIDList, IEffect rootEffect) throws ModelEditException
	{
		IEffect track =  null;
        
        IMXMLModel basemodel = UIModel.getInstance().getCurrentBaseModel();
        IMXMLModel currModel = UIModel.getInstance().getCurrentMXMLModel();
		INamespaceHelper namespace = currModel.getNamespaceHelper();
        XMLName parallelXMLName = namespace.getTagForClass("mx.effects.Parallel");
        
		// Accepts only a tree root, meaning an effect with no parent effect and no parent
		// transition.
		if (rootEffect == null || targetIDList.size() == 0 || rootEffect.getParentEffect() != null || rootEffect.getParentTransition() != null)
			throw new ModelEditException("The parameters are not valid");

		if (targetIDList.size() == 1)
        {
        	IPropertyHolder target = TransitionUtils.getBaseNode(targetIDList.get(0));
        	if (!Effect.isLegalEffectTarget(target))
        		return null;
        }
        
        try
        {
            basemodel.beginEditBatch();
            
            if (rootEffect != null)
            {
            	TransitionUtils.normalizeEffectRoot(rootEffect);
	        	if (rootEffect.isParallel())
	    		{
	        		track = rootEffect.newChildEffect(parallelXMLName, null);
	    			if (targetIDList.size() > 1)
	    			{
	    				track.setTargets(TransitionUtils.createTargetsParamFromList(targetIDList));
	    			}
	    			else if (targetIDList.size() == 1)
	    			{
	    				IPropertyHolder target = TransitionUtils.getBaseNode(targetIDList.get(0));
		    			if (Effect.isLegalEffectTarget(target))
	    					track.setTarget("{" + TransitionUtils.getItemID(target) + "}");
	    			}
	    		}
            }
        }
        catch (ModelEditException e)
        {
            Activator.log("exception in TimelineCommands::addTarget", e);
        }
        finally 
        {
            basemodel.endEditBatch();
        }
        
        return track;
	}
	
	/**
	 * A null map or component leaves the effect unchanged. Entries are set in the map's iteration
	 * order.
	 */
	private void setComponentPropertiesFromPropMap(Map<String, String> properties, IComponentInstance effectComponent) throws ModelEditException
    {
		if (effectComponent == null || properties == null)
			return;
		
		Iterator<Map.Entry<String, String>> iter = properties.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry<String, String> entry = iter.next();
			effectComponent.setProperty(entry.getKey(), entry.getValue());
		}
    }
}
