package com.adobe.thermo.timeline;

import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IEffect;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public abstract class TransformEffectBar extends AnimateEffectBar
{
	/**
	 * True only when the target's own delta entry lists transformX or transformY. Changes on other
	 * items in the map are ignored.
	 */
	public static boolean needsTransform(IBaseMXMLItem target, String fromState, String toState)
	{
		boolean result = false;
		StateDeltaModel deltaModel = TimelineModel.getInstance().getDeltaModel(target.getModel());
		if (deltaModel != null)
		{
			// use delta model to find transient properties of item
			Map<IBaseMXMLItem, Collection<String>> propertyDeltas = deltaModel.getChangedProperties(target, fromState, toState);
			if (propertyDeltas != null && propertyDeltas.containsKey(target))
			{
				// See if properties contain either transformX or transformY
				Collection<String> rootItemProperties = propertyDeltas.get(target);
				result = rootItemProperties.contains("transformX") || rootItemProperties.contains("transformY");
			}
		}
		return result;
	}
	
	public static boolean isTransformEffect(IEffect effect)
	{
		boolean result = false;
		Collection<String> properties = getPropertiesForEffect(effect);
		if (properties != null)
		{
			for (String property : properties)
			{
				if ("transformX".equals(property) || "transformY".equals(property))
				{
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Built once the superclass constructor has returned, so it uses the track and effect set up
	 * there.
	 */
	private Collection<TimelineModel.IEffectBar> _linkedBars = createLinkedEffectBars();
	
	@Override
	public void dispose()
	{
		for (TimelineModel.IEffectBar effectBar : _linkedBars)
		{
			effectBar.dispose();
		}
		_linkedBars.clear();
		super.dispose();
	}
	
	@Override
	public void setProperty(String property, String value)
	{
		// One edit batch covers this bar and every linked bar, so the change lands as a single
		// model edit. The pending values are set before the super call and cleared in finally, so
		// they are visible only during this call.
		IMXMLModel model = TimelineModel.getInstance().getMXMLModel(false);
		model.beginEditBatch();
		pendingProperty = property;
		pendingValue = value;
		try
		{
			super.setProperty(property, value);
			if (isAutomatic())
			{
				for (TimelineModel.IEffectBar effectBar : _linkedBars)
				{
					effectBar.setProperty(property, value);
				}
			}
			else
			{
				// Once the bar is not automatic, edits stop propagating and the links are dropped.
				_linkedBars.clear();
			}
		}
		finally
		{
			model.endEditBatch();
			pendingProperty = null;
			pendingValue = null;
		}
	}
	
	@Override
	public void setProperty(String property, int value)
	{
		IMXMLModel model = TimelineModel.getInstance().getMXMLModel(false);
		model.beginEditBatch();
		pendingProperty = property;
		// The int is stored in its string form, matching the String overload.
		pendingValue = Integer.toString(value);
		try
		{
			super.setProperty(property, value);
			if (isAutomatic())
			{
				for (TimelineModel.IEffectBar effectBar : _linkedBars)
				{
					effectBar.setProperty(property, value);
				}
			}
			else
			{
				_linkedBars.clear();
			}
		}
		finally
		{
			model.endEditBatch();
			pendingProperty = null;
			pendingValue = null;
		}
	}
	
	@Override
	public void clearProperty(String property)
	{
		IMXMLModel model = TimelineModel.getInstance().getMXMLModel(false);
		model.beginEditBatch();
		try
		{
			super.clearProperty(property);
			if (isAutomatic())
			{
				for (TimelineModel.IEffectBar effectBar : _linkedBars)
				{
					effectBar.clearProperty(property);
				}
			}
			else
			{
				_linkedBars.clear();
			}
		}
		finally
		{
			model.endEditBatch();
		}
	}
	
	@Override
	public void setEaser(String easerClassName)
	{
		IMXMLModel model = TimelineModel.getInstance().getMXMLModel(false);
		model.beginEditBatch();
		try
		{
			super.setEaser(easerClassName);
			// Unlike the property setters, the easer is pushed to linked bars whether or not this
			// bar is automatic.
			for (TimelineModel.IEffectBar effectBar : _linkedBars)
			{
				effectBar.setEaser(easerClassName);
			}
		}
		finally
		{
			model.endEditBatch();
		}
	}
	
	@Override
	public void update()
	{
		// Reconciles the links. An existing bar is kept when a fresh equivalent exists, and that
		// fresh duplicate is disposed. Bars with no equivalent are disposed and removed after the
		// loop, so the set is not changed while it is being iterated. Fresh bars left unmatched
		// are added.
		if (effectNeeded() && isAutomatic())
		{
			// Make sure the set of linked effect bars is up to date.
			// First create new effect bars for all linked effect objects then dispose of any unreferenced
			// effect bars.
			
			Collection<TimelineModel.IEffectBar> newLinkedBars = createLinkedEffectBars();
			HashSet<TimelineModel.IEffectBar> staleLinkedBars = new HashSet<>();
			for (TimelineModel.IEffectBar effectBar : _linkedBars)
			{
				TimelineModel.IEffectBar equivalentBar = findEquivalent(effectBar, newLinkedBars);
				if (equivalentBar != null)
				{
					newLinkedBars.remove(equivalentBar);
					equivalentBar.dispose();
				}
				else
				{
					staleLinkedBars.add(effectBar);
					effectBar.dispose();
				}
			}
			if (!staleLinkedBars.isEmpty())
				_linkedBars.removeAll(staleLinkedBars);
				
			if (!newLinkedBars.isEmpty())
				_linkedBars.addAll(newLinkedBars);
		}
		else
		{
			// Clear out linked bars.
			for (TimelineModel.IEffectBar effectBar : _linkedBars)
			{
				// Bars are removed from the model, not just disposed, when automatic linking no
				// longer applies.
				effectBar.remove();
				effectBar.dispose();
			}
			_linkedBars.clear();
		}
		
		// This bar updates before its linked bars.
		super.update();
		
		for (TimelineModel.IEffectBar effectBar : _linkedBars)
		{
			effectBar.update();
		}
	}
	
	@Override
	public void remove()
	{
		IMXMLModel model = TimelineModel.getInstance().getMXMLModel(false);
		model.beginEditBatch();
		try
		{
			// Linked bars are removed first, inside the same batch as this bar.
			for (TimelineModel.IEffectBar effectBar : _linkedBars)
			{
				effectBar.remove();
			}
			super.remove();
		}
		finally
		{
			model.endEditBatch();
		}
	}
	
	/**
	 * Returns null, not an empty set, when this is not a transform effect or nothing matches.
	 */
	protected Collection<IEffect> findLinkedEffects()
	{
		Collection<IEffect> result = null;

		if (isTransformEffect(_effect))
		{
			// First find the root effect of this transform effect
			IEffect rootEffect = _effect;
			// Climbing to the root lets the search cover the whole effect tree, including siblings
			// of this effect.
			while (rootEffect != null && rootEffect.getParentEffect() != null)
			{
				rootEffect = rootEffect.getParentEffect();
			}
			if (rootEffect != null)
			{
				// Perform a depth first search of the effect tree looking for move effects that can
				// be linked to this bar.
				Stack<IEffect> effectsToSearch = new Stack<>();
				// The base item is used because canLinkTargets compares Group ancestors by
				// reference.
				IBaseMXMLItem baseTarget = StatefulMXMLModelFactory.getBaseItem(_target);
				String fromState = getFromState();
				String toState = getToState();
				
				effectsToSearch.push(rootEffect);
				while (!effectsToSearch.isEmpty())
				{
					IEffect effect = effectsToSearch.pop();
					List<IEffect> childEffects = effect.getChildEffects();
					if (MoveEffectBar.effectIsMove(effect))
					{
						IBaseMXMLItem effectTarget = findEffectTarget(effect);
						if (effectTarget != null && canLinkTargets(baseTarget, effectTarget, fromState, toState)
								&& canLinkEffects(_effect, effect))
						{
							if (result == null)
								result = new HashSet<>();
								
							result.add(effect);
						}
					}
					if (childEffects != null && !childEffects.isEmpty())
					{
						effectsToSearch.addAll(childEffects);
					}
				}
			}
		}
		
		return result;
	}
	
	protected Collection<IBaseMXMLItem> findPotentialLinkedTargets(String fromState, String toState)
	{
		IBaseMXMLModel baseModel = (IBaseMXMLModel) TimelineModel.getInstance().getMXMLModel(true);
		
		StateDeltaModel deltaModel = TimelineModel.getInstance().getDeltaModel(baseModel);
		Collection<IBaseMXMLItem> result = null;
		if (deltaModel != null)
			result = deltaModel.getChangedItems(getFromState(), getToState());
			
		return result;
	}
	
	protected Collection<TimelineModel.IEffectBar> createLinkedEffectBars()
	{
		Collection<TimelineModel.IEffectBar> result = new HashSet<>();
		TimelineModel.ITransitionListEntry transition = _parentTrack.getTransitionListEntry();
		if (transition != null)
		{
			// With an effect, existing move effects in its tree are linked. Without one, bars are
			// created for changed items that have no move effect of their own.
			if (_effect != null)
			{
				// look for linked move effects in the effect tree of this effect
				Collection<IEffect> linkedEffects = findLinkedEffects();
				if (linkedEffects != null && !linkedEffects.isEmpty())
				{
					// Make a move bar for each linked effect.
					for (IEffect effect : linkedEffects)
					{
						IBaseMXMLItem effectTarget = findEffectTarget(effect);
						MoveEffectBar linkedMove = null;
						if (effectTarget != null)
							linkedMove = MoveEffectBar.createLinkedMove(this, effectTarget, effect);
						if (linkedMove != null)
							result.add(linkedMove);
					}
				}
			}
			else
			{
				String fromState = transition.getFromState();
				String toState = transition.getToState();
				if (needsTransform(_target, fromState, toState))
				{
					// Find items that have state changes between the from state of this transition and
					// the to state of this transition.
					Collection<IBaseMXMLItem> potentialTargets = findPotentialLinkedTargets(fromState, toState);
					
					for (IBaseMXMLItem target : potentialTargets)
					{
						if (canLinkTargets(_target, target, fromState, toState))
						{
							// Only create links to items that are not moved.
							
							IEffect targetMove = MoveEffectBar.findTargetMove(target, fromState, toState);
							if (targetMove == null)
							{
								MoveEffectBar linkedMove = MoveEffectBar.createLinkedMove(this, target);
								if (linkedMove != null)
									result.add(linkedMove);
	                        }
	                    }
	                }
	           }
	        }
	        
	    }
	    return result;
	}
	
	/**
	 *  Determine if another IBaseMXMLItem is a child of the given Group target, i.e. whether
	 *  its nearest Group ancestor is that target.
	 * 
	 * @param groupTarget The Group item to compare against
	 * 
	 * @param otherTarget The IBaseMXMLItem whose parent we're trying to determine
	 * 
	 * @param fromState The starting state
	 * 
	 * @param toState The ending state
	 * 
	 * @return Returns whether otherTarget is a child or not
	 */
	private static boolean canLinkTargets(IBaseMXMLItem groupTarget, IBaseMXMLItem otherTarget,
										   String fromState, String toState)
	{
		// Only link items that need a move for normalization
		boolean result = false;
		// Only the nearest Group ancestor counts. An item with no Group ancestor, or one nested in
		// an inner Group, is never linked.
		if (MoveEffectBar.needsMoveForNormalization(otherTarget, fromState, toState))
		{
			// Walk up the tree to the nearest Group ancestor of otherTarget
			IBaseMXMLItem ancestor = otherTarget.getParent();
			while (ancestor != null && !ancestor.isInstanceOf("spark.components.Group"))
				ancestor = ancestor.getParent();
				
			// The nearest Group ancestor must be the group target
			result = ancestor != null && ancestor == groupTarget;
		}
		return result;
	}
	
	/**
	* Compare a TransformEffect with a Move Effect to make sure that their parent
	* Transitions and durations are the same.
	* 
	* @param transformEffect The TransformEffect that we're trying to link this move effect with
	* 
	* @param moveEffect The MoveEffect that we're trying to link to our this TransformEffect
	* 
	* @return Returns whether a link should be formed between these two effects
	*/
	private static boolean canLinkEffects(IEffect transformEffect, IEffect moveEffect)
	{
		boolean result = false;
		
		// grab root effect of each effect tree
		IEffect transformRoot = transformEffect;
		IEffect moveRoot = moveEffect;
		while (transformRoot != null && transformRoot.getParentEffect() != null)
			transformRoot = transformRoot.getParentEffect();
		while (moveRoot != null && moveRoot.getParentEffect() != null)
			moveRoot = moveRoot.getParentEffect();
			
		// See if the root trees for these two effects are the same and that they aren't
		// null
		if (transformRoot != null && transformRoot == moveRoot)
		{
			// Now check that the root has a parent transition and that both effects are automatic
			if (transformRoot.getParentTransition() != null && (isAutomaticAnimate(transformEffect)) &&
				(isAutomaticAnimate(moveEffect) || MoveEffectBar.isAutomaticMove(moveEffect)))
			{
				// Last check to see if their durations and start delays are the same
				int transformDuration = transformEffect.getDuration();
				int transformDelay = transformEffect.getStartDelay();
				int moveDuration = moveEffect.getDuration();
				int moveDelay = moveEffect.getStartDelay();
				result = (transformDuration == moveDuration && transformDelay == moveDelay);
			}
		}
		return result;
	}
	
	protected TransformEffectBar(TimelineModel.ITrackListEntry parentTrack, IEffect effect)
	{
		super(parentTrack, effect);
	}
	
	protected TransformEffectBar(TimelineModel.ITrackListEntry parentTrack, String fromState, String toState)
	{
		super(parentTrack, fromState, toState);
	}
}
