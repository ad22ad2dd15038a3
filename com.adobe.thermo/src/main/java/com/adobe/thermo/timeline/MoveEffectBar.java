package com.adobe.thermo.timeline;

import com.adobe.flexbuilder.codemodel.common.ITypeConstants;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IEffect;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.IPropertyHolder;
import com.adobe.flexbuilder.mxmlmodel.ITransitionInstance;
import com.adobe.flexbuilder.mxmlmodel.Transition;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.fcproject.FCPropertiesInfo;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.propertiespanel.PropertyInfo;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class MoveEffectBar extends AnimateEffectBar
{
	private static final boolean kHideLinkedMoves = true;
	
	
	/**
	 * Find a sub-effect in a transition that is an automatic move for
	 * this item.
	 * 
	 * @param target Target item.
	 * @param fromState Starting state for the transition effect.
	 * @param toState Ending state for the transition effect.
	 * 
	 * @return Sub-effect representing an automatic move for the target item,
	 * or null if there is no effect.
	 */
	public static IEffect findTargetMove( IBaseMXMLItem target, String fromState, String toState )
	{
		IEffect result = null;
		
		// First, find the transition for the specified target state, if any.
		ITransitionInstance transition = Transition.getTransition(
			fromState, toState, target.getModel());
		if ( transition != null )
		{
			// Search the effects in the transition...
			IEffect rootEffect = transition.getEffect();
			if ( rootEffect != null )
			{
				// Depth-first search. Children are pushed in list order, so the last child is
				// popped first, and the first match in that order is returned. Targets are
				// compared by identity (==), not equality.
				Stack<IEffect> effectsToSearch = new Stack<IEffect>();
				effectsToSearch.push(rootEffect);

				while (!effectsToSearch.isEmpty()) 
				{
					IEffect effect = effectsToSearch.pop();
					List<IEffect> childEffects = effect.getChildEffects();

					// Look for the first automatic move in the transition
					// for the target item...
					if ( effectIsMove( effect ) && AnimateEffectBar.isAutomaticAnimate(effect) )
					{
						IBaseMXMLItem effectTarget = findEffectTarget(effect);
						if (effectTarget == target)
						{
							result = effect;
							break;
						}
					}
						
					// If we found a composite effect, queue up its children...
					if (childEffects != null && !childEffects.isEmpty()) 
					{
						effectsToSearch.addAll(childEffects);
					}
				}
			}
		}
		
		return result;
	}
	
	
	/**
	 * Determine if it is possible to create a manual move for
	 * the specified target in the transitions or states that
	 * are currently selected in the timeline.
	 * 
	 * @param target Target item.
	 * @return True if a manual move for the target can be created
	 * in the specified transition or states, false otherwise.
	 */
	public static boolean canCreateManualMove( IBaseMXMLItem target )
	{
		boolean result = false;
		
		// Examine the current transition and state selections.
		Collection<TimelineModel.ITransitionListEntry> selectedTransitions = TimelineModel.getInstance().getSelectedTransitions();
		Collection<TimelineModel.ISequenceListEntry> selectedSequences = TimelineModel.getInstance().getSelectedActionSequences();
		// Transition selections take precedence. Selected action sequences are examined only when
		// no transition is selected.
		if ( selectedTransitions != null && !selectedTransitions.isEmpty() )
		{
			// Move effects can be created between states,
			// except if the states are involved in a constrained layout.
			result = true;
			
			// Targets that are not property holders are always allowed.
			if ( target instanceof IPropertyHolder )
			{
				for ( TimelineModel.ITransitionListEntry transitionList : selectedTransitions )
				{
					String fromState = transitionList.getFromState();
					String toState = transitionList.getToState();
					// A constraint in either state of any selected transition blocks the move.
					if ( LayoutEffectBar.hasAnimatableConstraint( (IPropertyHolder)target, fromState ) 
						|| LayoutEffectBar.hasAnimatableConstraint( (IPropertyHolder)target, toState ) )
					{
						result = false;
						break;
					}
				}
			}
		}
		else if ( selectedSequences != null && !selectedSequences.isEmpty() )
		{
			// Move effects can be created in action sequences,
			// except if the target is involved in a constrained layout.
			result = true;
			
			if ( target instanceof IPropertyHolder )
			{
				// In action sequences one unconstrained state is enough. When the target has no
				// extant states, the base state is checked by passing null.
				boolean foundUnconstrainedState = false;
				
				Set<String> states = target.getExtantStates();
				if ( states == null || states.isEmpty() )
				{
					// Check the base state constraints...
					foundUnconstrainedState = !LayoutEffectBar.hasAnimatableConstraint( (IPropertyHolder)target, null );
				}
				else
				{
					// Check each state, and stop if we find a state without constraints...
					for ( String state : states )
					{
						foundUnconstrainedState = !LayoutEffectBar.hasAnimatableConstraint( (IPropertyHolder)target, state );
						if ( foundUnconstrainedState )
							break;
					}
				}
				
				if (!foundUnconstrainedState)
				{
					result = false;
				}
			}
		}
		
		return result;
	}
	
	
   /**
    * Create a move bar linked to the specified transform bar.
    * 
    * @param linkedTransformEffect Transform bar to which the move bar should
    * be linked.
    * @param target Target item of the move.
    * @param effect MXML effect for the move.
    * @return Move bar instance on success, null on failure.
    */
	public static MoveEffectBar createLinkedMove( TransformEffectBar linkedTransformEffect, IBaseMXMLItem target, IEffect effect )
	{
		MoveEffectBar result = null;
		
		if ( linkedTransformEffect != null && target != null && effect != null )
		{
			TimelineModel.ITransitionListEntry transition = linkedTransformEffect.getParentTrackListEntry().getTransitionListEntry();
			if ( transition != null )
			{
				// Only the first track created for the target is used. The result is null when no
				// track is created.
				Collection<TimelineModel.ITrackListEntry> parentTracks = transition.createTracks( new HashSet( Collections.singleton(target) ) );
				if ( parentTracks != null && !parentTracks.isEmpty() )
				{
					result = new MoveEffectBar( linkedTransformEffect, parentTracks.iterator().next(), effect );
				}
			}
		}
		
		return result;
	}
   
   
    /**
     * Create a virtual move bar linked to the specified transform bar.
     * 
     * @param linkedTransformEffect Transform bar to which the move bar should
     * be linked.
     * @param target Target item to animate.
     * @return A move bar instance, or null on failure.
     */
	public static MoveEffectBar createLinkedMove( TransformEffectBar linkedTransformEffect, IBaseMXMLItem target )
	{
		MoveEffectBar result = null;
		
		if ( linkedTransformEffect != null && target != null )
		{
			TimelineModel.ITransitionListEntry transition = linkedTransformEffect.getParentTrackListEntry().getTransitionListEntry();
			if ( transition != null )
			{
				String fromState = transition.getFromState();
				String toState = transition.getToState();
				
				TimelineModel.ITrackListEntry parentTrack = findParentTrack( transition, target );
				if ( parentTrack != null )
				{
					result = new MoveEffectBar( linkedTransformEffect, parentTrack, fromState, toState );
				}
			}
		}
		
		return result;
	}
	
	
	/**
	 * Determine if the target item needs a move that is cancelled out
	 * by the transform of its group ancestor.
	 * 
	 * @param target Target item.
	 * @param fromState Starting state of the transition.
	 * @param toState Ending state of the transition.
	 * 
	 * @return True if the move for the target item is redundant
	 * due to normalization, false otherwise.
	 */
	public static boolean needsMoveForNormalization( IBaseMXMLItem target, String fromState, String toState )
	{
		// Both conditions are required: the target must actually move, and that move must be
		// cancelled by the group's transform.
		if ( needsMove( target, fromState, toState ) &&
			 moveCanceledByNormalization( target, fromState, toState ) )
		{
			return true;
		}

		return false;
	}
	
	
	/**
	 * Determine if an effect is a move effect.
	 * 
	 * @param effect MXML move effect.
	 * @return True if the effect is a move effect, false otherwise.
	 */
	public static boolean effectIsMove( IEffect effect )
	{
		boolean result = false;
		
		if ( "spark.effects.Move".equals( effect.getAsClass() ) )
		{
			result = true;
		}
		else if ( "spark.effects.Animate".equals( effect.getAsClass() ) )
		{
			result = animateIsMove(effect);
		}
		
		return result;
	}

	
	/**
	 * Determine if a move effect is automatic, that is,
	 * if it defines no from, to or by values for either axis.
	 * 
	 * @param effect MXML move effect.
	 * @return True if the effect is automatic, false otherwise.
	 */
	public static boolean isAutomaticMove( IEffect effect )
	{
		boolean result = false;

		if ( "spark.effects.Move".equals( effect.getAsClass() ) )
		{
			IMXMLProperty xFrom = effect.getProperty( "xFrom" );
			IMXMLProperty xTo = effect.getProperty( "xTo" );
			IMXMLProperty xBy = effect.getProperty( "xBy" );
			IMXMLProperty yFrom = effect.getProperty( "yFrom" );
			IMXMLProperty yTo = effect.getProperty( "yTo" );
			IMXMLProperty yBy = effect.getProperty( "yBy" );
			
			// Automatic only when none of the six from/to/by properties is set. Any effect that is
			// not a Move, Animate included, yields false here.
			result = (xFrom == null && xTo == null && xBy == null && yFrom == null && yTo == null && yBy == null);
		}
		
		return result;
	}
	
	
	/* (non-Javadoc)
	 * @see com.adobe.thermo.timeline.AnimateEffectBar#getEditorID()
	 */
	public String getEditorID()
	{
		return "Move";
	}
	
	
	/* (non-Javadoc)
	 * @see com.adobe.thermo.timeline.AnimateEffectBar#getFriendlyName(boolean)
	 */
	public String getFriendlyName( boolean forPI )
	{
		return ThermoMessages.getString( "TimelineEffectBars.move" ); //$NON-NLS-1$
	}
	
	
	/* (non-Javadoc)
	 * @see com.adobe.thermo.timeline.AnimateEffectBar#isAutomatic()
	 */
	public boolean isAutomatic()
	{
		boolean result = true;
		
		// Action sequences never have automatic moves. With no effect the bar counts as automatic,
		// and for effect classes other than Move and Animate it also stays true.
		if ( isActionSequenceEffect() )
		{
			// Automatic moves are not allowed in action sequences.
			result = false;
		}
		else if ( _effect != null )
		{
			if ( "spark.effects.Move".equals( _effect.getAsClass() ) )
			{
				result = isAutomaticMove( _effect );
			}
			else if ( "spark.effects.Animate".equals( _effect.getAsClass() ) )
			{
				result = super.isAutomatic();
			}
		}
		
		return result;
	}
	
	
	/* (non-Javadoc)
	 * @see com.adobe.thermo.timeline.AnimateEffectBar#supportsRepeat()
	 */
	public boolean supportsRepeat()
	{
		// Repeat is refused only for effects other than Animate, such as Move. With no effect,
		// repeat is allowed.
		if ( _effect != null && !"spark.effects.Animate".equals( _effect.getAsClass() ) )
		{
			return false;
		}
		
		return true;
	}
	
	
	/* (non-Javadoc)
	 * @see com.adobe.thermo.timeline.IEffectBar#getFactory()
	 */
	public TimelineModel.IEffectBarFactory getFactory()
	{
		return MoveFactory.getInstance();
	}
	
	
	/* (non-Javadoc)
	 * @see com.adobe.thermo.timeline.TimelineModel.IEffectBar#isLinked()
	 */
	public boolean isLinked()
	{
		if ( _linkedTransformEffect != null )
		{
			return true;
		}
		
		return false;
	}

	
	/* (non-Javadoc)
	 * @see com.adobe.thermo.timeline.AnimateEffectBar#isMotionPathProperty(java.lang.String)
	 */
	protected boolean isMotionPathProperty( String property )
	{
		if ( "xFrom".equals( property ) ||
			 "yFrom".equals( property ) ||
			 "xTo".equals( property ) ||
			 "yTo".equals( property ) ||
			 "xBy".equals( property ) ||
			 "yBy".equals( property ) )
		{
			return true;
		}
		
		return false;
	}
	
	
	/* (non-Javadoc)
	 * @see com.adobe.thermo.timeline.AnimateEffectBar#getMotionPathForProperty(java.lang.String)
	 */
	protected IPropertyHolder getMotionPathForProperty( String property )
	{
		IPropertyHolder result = null;
		
		if ( "xFrom".equals( property ) ||
			 "xTo".equals( property ) ||
			 "xBy".equals( property ) )
		{
			result = getMotionPath( "x" );
		}
		else if ( "yFrom".equals( property ) ||
				  "yTo".equals( property ) ||
				  "yBy".equals( property ) )
		{
			result = getMotionPath( "y" );
		}
		
		return result;
	}
	
	
	/* (non-Javadoc)
	 * @see com.adobe.thermo.timeline.AnimateEffectBar#createMotionPathForProperty(java.lang.String)
	 */
	protected IPropertyHolder createMotionPathForProperty( String property ) throws ModelEditException
	{
		IPropertyHolder result = null;
		
		if ( _effect != null )
		{
			// Create the animation property for the specified mapped property...
			if ( "xFrom".equals( property ) ||
				 "xTo".equals( property ) ||
				 "xBy".equals( property ) )
			{
				result = createMotionPath( _effect, "x" );
			}
			else if ( "yFrom".equals( property ) ||
					  "yTo".equals( property ) ||
					  "yBy".equals( property ) )
			{
				result = createMotionPath( _effect, "y" );
			}
		}
		
		return result;
	}
	
	
	/* (non-Javadoc)
	 * @see com.adobe.thermo.timeline.AnimateEffectBar#getMotionPathPropertyForProperty(java.lang.String)
	 */
	protected String getMotionPathPropertyForProperty( String property )
	{
		String result = null;
		
		// Maps each per-axis property to a motion-path property. For example, xFrom and yFrom both
		// become valueFrom, on the x and y motion paths respectively.
		if ( "xFrom".equals( property ) ||
			 "yFrom".equals( property ) )
		{
			result = "valueFrom";
		}
		else if ( "xTo".equals( property ) ||
				  "yTo".equals( property ) )
		{
			result = "valueTo";
		}
		else if ( "xBy".equals( property ) ||
				  "yBy".equals( property ) )
		{
			result = "valueBy";
		}
		
		return result;
	}
	
	
	/* (non-Javadoc)
	 * @see com.adobe.thermo.timeline.AnimateEffectBar#effectAllowed()
	 */
	protected boolean effectAllowed()
	{
		boolean result = true;

		if ( _target instanceof IPropertyHolder )
		{
			if ( isActionSequenceEffect() )
			{
				// Same rule as canCreateManualMove for action sequences: at least one
				// unconstrained state, or an unconstrained base state when there are no extant
				// states.
				boolean foundUnconstrainedState = false;
				
				Set<String> states = _target.getExtantStates();
				if ( states == null || states.isEmpty() )
				{
					// Check the base state constraints...
					foundUnconstrainedState = !LayoutEffectBar.hasAnimatableConstraint( (IPropertyHolder)_target, null );
				}
				else
				{
					// Check each state, and stop if we find a state without constraints...
					for ( String state : states )
					{
						foundUnconstrainedState = !LayoutEffectBar.hasAnimatableConstraint( (IPropertyHolder)_target, state );
						if ( foundUnconstrainedState )
							break;
					}
				}
				
				if (!foundUnconstrainedState)
				{
					result = false;
				}
			}
			else
			{
				// In a transition, constraints block the effect only when no move is needed. If
				// the position actually changes, the effect is allowed despite constraints.
				if ( !needsMove( _target, getFromState(), getToState() ) )
				{
					String fromState = getFromState();
					String toState = getToState();
					if ( LayoutEffectBar.hasAnimatableConstraint( (IPropertyHolder)_target, fromState ) || 
						 LayoutEffectBar.hasAnimatableConstraint( (IPropertyHolder)_target, toState ) )
					{
						result = false;
					}
				}
			}
		}
		
		return result;
	}
	
	
	/* (non-Javadoc)
	 * @see com.adobe.thermo.timeline.EffectBar#effectNeeded()
	 */
	protected boolean effectNeeded()
	{
		// Only transition effects on targets not under managed layout can be needed. A manual
		// sibling makes the effect needed even without a position change.
		if ( _target != null && !isManagedLayoutTarget( _target, getFromState(), getToState() ) && isTransitionEffect() )
		{
			if ( hasManualSibling() ||
				 needsMove( _target, getFromState(), getToState() ) )
			{
				return true;
			}
		}
		
		return false;
	}
	

	/* (non-Javadoc)
	 * @see com.adobe.thermo.timeline.AnimateEffectBar#addMappedChildProperties(java.util.Map)
	 */
	protected void addMappedChildProperties( Map<String, PropertyInfo> properties )
	{
		properties.put( "xFrom", createChildPropertyInfo() ); //$NON-NLS-1$
		properties.put( "xTo", createChildPropertyInfo() ); //$NON-NLS-1$
		properties.put( "xBy", createChildPropertyInfo() ); //$NON-NLS-1$
		properties.put( "yFrom", createChildPropertyInfo() ); //$NON-NLS-1$
		properties.put( "yTo", createChildPropertyInfo() ); //$NON-NLS-1$
		properties.put( "yBy", createChildPropertyInfo() ); //$NON-NLS-1$
	}
	

    /**
     * Create a new child property for an animator.
     * 
     * @return Child property.
     */
	private PropertyInfo createChildPropertyInfo()
	{
		PropertyInfo result = new PropertyInfo();
		
		result.setPropertyType( FCPropertiesInfo.FCPropertyInfo.PropertyType.Property );
		result.setValueType( ITypeConstants.Number );
		// Editor range for each of the six child values is -4000 to 4000.
		result.setMinValue( "-4000", true );
		result.setMaxValue( "4000", true );

		return result;
	}
	
	
	/* (non-Javadoc)
	 * @see com.adobe.thermo.timeline.AnimateEffectBar#getVirtualEffectType()
	 */
	protected VirtualEffectType getVirtualEffectType()
	{
		return VirtualEffectType.Move;
	}
	
	
	/* (non-Javadoc)
	 * @see com.adobe.thermo.timeline.AnimateEffectBar#fillDefaultValues(com.adobe.flexbuilder.mxmlmodel.IEffect)
	 */
	protected void fillDefaultValues( IEffect newRealEffect ) throws ModelEditException
	{
		// The superclass defaults are applied first, then x and y motion paths are added to the
		// new effect.
		super.fillDefaultValues( newRealEffect );

		createMotionPath( newRealEffect, "x" );
		createMotionPath( newRealEffect, "y" );
	}
	
	
	/**
	 * Register the new effect with the parent track list
	 * entry. Overridden to account for linked effects.
	 * 
	 *  @param effect New MXML effect.
	 */
	protected void registerNewEffect( IEffect effect )
	{
		// Linked bars skip registering with, unregistering from and updating the parent track. The
		// same isLinked() guard appears in unregisterOldEffect and updateParentTrack.
		if ( !isLinked() && _parentTrack != null )
		{
			_parentTrack.addChildEffect( effect );
		}
	}
	
	
	/**
	 * Unregister the old effect from the parent track list
	 * entry. Overridden to account for linked effects.
	 */
	protected void unregisterOldEffect()
	{
		if ( !isLinked() && _effect != null && _parentTrack != null )
		{
			_parentTrack.removeChildEffect( _effect );
		}
	}
	
	
	/**
	 * Notify the parent track list entry of an update
	 * to the effect. Overridden to account for linked
	 * effects.
	 */
	protected void updateParentTrack()
	{
		if ( !isLinked() && _parentTrack != null )
		{
			_parentTrack.update();
		}
	}
	
	
	/**
	 * Determine if the move effect should be shared.
	 */
	protected boolean shouldShare()
	{
		if ( readyForSharing && !isLinked() )
		{
			return true;
		}
		
		return false;
	}
	
	
	private static boolean animateIsMove( IEffect animateEffect )
	{
		// True only when the effect animates at least one property and every property is x or y.
		// Example: {x, y} gives true, {x, alpha} gives false, and no properties gives false.
		boolean result = false;
		
		Collection<String> properties = getPropertiesForEffect( animateEffect );
		for ( String property : properties )
		{
			if ( "x".equals( property ) || "y".equals( property ) )
			{
				result = true;
			}
			else
			{
				result = false;
				break;
			}
		}
		
		return result;
	}
	
	
	/**
	 * A move is needed only when three things hold: no layout effect is needed, the delta model
	 * lists x or y as changed on the target itself, and that coordinate differs by more than 0.5
	 * between the two states. Example: x from 10 to 10.4 needs no move, but 10 to 10.6 does. y is
	 * checked only when x has not already made the result true.
	 */
	private static boolean needsMove( IBaseMXMLItem target, String fromState, String toState )
	{
		boolean result = false;
		
		if ( !LayoutEffectBar.needsLayout( target, fromState, toState ) )
		{
			StateDeltaModel deltaModel = TimelineModel.getInstance().getDeltaModel( target.getModel() );
			if ( deltaModel != null )
			{
				Map<IBaseMXMLItem, Collection<String>> propertyDeltas = deltaModel.getChangedProperties( target, fromState, toState );
				if ( propertyDeltas != null && propertyDeltas.containsKey(target) )
				{
					Collection<String> rootItemProperties = propertyDeltas.get(target);
					if ( rootItemProperties.contains("x") )
					{
						double fromX = getPropertyValueInState( (IPropertyHolder)target, fromState, "x" );
						double toX = getPropertyValueInState( (IPropertyHolder)target, toState, "x" );
						
						result = (Math.abs(fromX - toX) > 0.5);
					}
					
					if ( !result && rootItemProperties.contains("y") )
					{
						double fromY = getPropertyValueInState( (IPropertyHolder)target, fromState, "y" );
						double toY = getPropertyValueInState( (IPropertyHolder)target, toState, "y" );
						
						result = (Math.abs(fromY - toY) > 0.5);
					}
				}
			}
		}
		
		return result;
	}
	
	
	private static IBaseMXMLItem getFirstGroupAncestor( IBaseMXMLItem target )
	{
		// The search starts at the parent, so a Group target is never its own ancestor. The result
		// is null when no Group is found up the chain.
		IBaseMXMLItem ancestor = target.getParent();
		while ( ancestor != null && !ancestor.isInstanceOf( "spark.components.Group" ) )
		{
			ancestor = ancestor.getParent();
		}
		
		return ancestor;
	}
	
	
	private static IEffect findGroupNormalizationEffect( IBaseMXMLItem target, String fromState, String toState )
	{
		IEffect result = null;
		
		IBaseMXMLItem group = getFirstGroupAncestor( target );
		if ( group != null )
		{
			// First, find the transition for the specified target state, if any.
			ITransitionInstance transition = Transition.getTransition(
				fromState, toState, target.getModel());
			if ( transition != null )
			{
				// Search the effects in the transition...
				IEffect rootEffect = transition.getEffect();
				if ( rootEffect != null )
				{
					// Same search as findTargetMove, but it looks for an automatic transform whose
					// target is the nearest Group ancestor rather than the item itself.
					Stack<IEffect> effectsToSearch = new Stack<IEffect>();
					effectsToSearch.push(rootEffect);

					while (!effectsToSearch.isEmpty()) 
					{
						IEffect effect = effectsToSearch.pop();
						List<IEffect> childEffects = effect.getChildEffects();

						// Look for the first automatic transform in the transition
						// for the group ancestor...
						if ( TransformEffectBar.isTransformEffect( effect ) && AnimateEffectBar.isAutomaticAnimate(effect) )
						{
							IBaseMXMLItem effectTarget = findEffectTarget(effect);
							if (effectTarget == group)
							{
								result = effect;
								break;
							}
						}
							
						// If we found a composite effect, queue up its children...
						if (childEffects != null && !childEffects.isEmpty()) 
						{
							effectsToSearch.addAll(childEffects);
						}
					}
				}
			}
		}
		
		return result;
	}
	
	
	/**
	 * Decides whether the target's move is absorbed by the transform of its nearest Group
	 * ancestor. It returns true only when the group needs a transform and the group's
	 * transformX/transformY change matches the target's x/y change within 0.5 on both axes.
	 * Example: group transformX goes 0 to 50 and target x goes 20 to 70, so both deltas are 50,
	 * the difference is 0 and the move is cancelled. If target x goes 20 to 72, the difference is
	 * 2 and it is not cancelled.
	 */
	private static boolean moveCanceledByNormalization( IBaseMXMLItem target, String fromState, String toState )
	{
		boolean result = false;
		
		IBaseMXMLItem group = getFirstGroupAncestor( target );
		if ( group != null )
		{
			if ( TransformEffectBar.needsTransform( group, fromState, toState ) )
			{
				double fromTransformX = getPropertyValueInState( (IPropertyHolder)group, fromState, "transformX" );
				double fromTransformY = getPropertyValueInState( (IPropertyHolder)group, fromState, "transformY" );
				double toTransformX = getPropertyValueInState( (IPropertyHolder)group, toState, "transformX" );
				double toTransformY = getPropertyValueInState( (IPropertyHolder)group, toState, "transformY" );
				double deltaTransformX = toTransformX - fromTransformX;
				double deltaTransformY = toTransformY - fromTransformY;
				
				double fromMoveX = getPropertyValueInState( (IPropertyHolder)target, fromState, "x" );
				double fromMoveY = getPropertyValueInState( (IPropertyHolder)target, fromState, "y" );
				double toMoveX = getPropertyValueInState( (IPropertyHolder)target, toState, "x" );
				double toMoveY = getPropertyValueInState( (IPropertyHolder)target, toState, "y" );
				double deltaMoveX = toMoveX - fromMoveX;
				double deltaMoveY = toMoveY - fromMoveY;
				
				double deltaX = Math.abs( deltaTransformX-deltaMoveX );
				double deltaY = Math.abs( deltaTransformY-deltaMoveY );
				
				result = (deltaX < 0.5 && deltaY < 0.5);
			}
		}
		
		return result;
	}
	
	
	/**
	 * Determine if the specified effect is an automatic move
	 * or automatic animate.
	 * 
	 * @param effect MXML effect.
	 * @return True if the effect is an automatic move/animate,
	 * false otherwise.
	 */
	private static boolean effectIsAutomatic( IEffect effect )
	{
		boolean result = false;
		
		if ( "spark.effects.Move".equals( effect.getAsClass() ) )
		{
			result = isAutomaticMove( effect );
		}
		else
		{
			result = isAutomaticAnimate( effect );
		}
		
		return result;
	}
	
	
   /**
    * Find the parent transform effect linked to the specified target.
    * 
    * @param target Target item animated by the effect.
    * @param moveEffect Move/animate effect.
    * @return Parent transform effect responsible for normalizing the
    * animation of the move when the target is added to a group,
    * or null if there is no linked effect.
    */
	private static IEffect findLinkedTransformEffect( IMXMLItem target, IEffect moveEffect )
	{
		IEffect result = null;
		
		IBaseMXMLItem baseTarget = StatefulMXMLModelFactory.getBaseItem( target );
		IBaseMXMLItem groupAncestor = getFirstGroupAncestor( baseTarget );
		String groupID = (groupAncestor != null) ? groupAncestor.getID() : null;
		
		// Without a Group ancestor that has an ID there is nothing to link to, and null is
		// returned.
		if ( groupID != null )
		{
			// We look for a parent transform effect that targets the move's group
			// ancestor and matches the move's duration and start delay...
			IEffect rootEffect = moveEffect;
			
			// HashSet iteration order is unspecified, so when several effects match, which one is
			// returned is not fixed. Each effect is removed after its children are added, so every
			// node of the tree is processed once.
			HashSet<IEffect> effectsToSearch = new HashSet<IEffect>();
			
			int moveDuration = moveEffect.getDuration();
			int moveStartDelay = moveEffect.getStartDelay();
					
			// Climb to the root so the whole transition tree is searched, not just the move's own
			// subtree.
			while ( rootEffect.getParentEffect() != null )
				rootEffect = rootEffect.getParentEffect();
			
			effectsToSearch.add( rootEffect );
			
			while (!effectsToSearch.isEmpty()) 
			{
				IEffect effect = effectsToSearch.iterator().next();
				if ( effect != null )
				{
					String[] inheritedTargets = effect.getInheritedTargetsIDList();
					if ( inheritedTargets != null && Arrays.asList( inheritedTargets ).contains( groupID ) )
					{
						// Candidate parent effect: check the duration and start delay...
						int duration = effect.getDuration();
						int startDelay = effect.getStartDelay();
						
						// A candidate qualifies only when all of these hold: it lists the group
						// ancestor's ID among its inherited targets, it has the same duration and
						// start delay as the move, and it is an automatic transform.
						if ( duration == moveDuration && startDelay == moveStartDelay )
						{
							// Check if the effect is a transform
							if ( TransformEffectBar.isTransformEffect( effect ) &&
								 AnimateEffectBar.isAutomaticAnimate( effect ) )
							{
								result = effect;
								break;
							}
						}
					}
					
					List<IEffect> childEffects = effect.getChildEffects();
					if ( childEffects != null )
					{
						effectsToSearch.addAll( childEffects );
					}
				}
				
				effectsToSearch.remove( effect );
			}
		}
		
		return result;
	}
	
	
	/**
	 * Factory for move effect bars.
	 */
	protected static class MoveFactory extends Factory
	{
		/**
		 * Get the factory instance.
		 * 
		 * @return Overall factory instance.
		 */
		public static Factory getInstance()
		{
			return _instance;
		}
	
    	/* (non-Javadoc)
    	 * @see com.adobe.thermo.timeline.EffectBar.Factory#getEffectASClass()
    	 */
		public String getEffectASClass()
		{
			return "spark.effects.Animate";
		}
	
		/* (non-Javadoc)
		 * @see com.adobe.thermo.timeline.TimelineModel.IEffectBarFactory#createEffectBar(com.adobe.thermo.timeline.TimelineModel.ITrackListEntry)
		 */
		public TimelineModel.IEffectBar createEffectBar( TimelineModel.ITrackListEntry parentTrack )
		{
			TimelineModel.IEffectBar result = null;
			
			IMXMLModel model = TimelineModel.getInstance().getMXMLModel( false );
			// endEditBatch in the finally block closes the batch even when creation throws. A new
			// move defaults to a duration of 500 and a valueBy of 100 on each axis.
			model.beginEditBatch();
			try
			{
			    // Create a new MXML effect ...
				IEffect animateEffect = createEffect( parentTrack, "spark.effects.Animate" );
				if ( animateEffect != null )
				{
					animateEffect.setDuration( 500 );
					result = new MoveEffectBar( parentTrack, animateEffect );

					if ( result != null )
					{
						// Add animation properties...
						IPropertyHolder _xMotionPath = ((MoveEffectBar)result).createMotionPath( animateEffect, "x" );
						IPropertyHolder _yMotionPath = ((MoveEffectBar)result).createMotionPath( animateEffect, "y" );
						if ( _xMotionPath != null )
						{
					    	_xMotionPath.setProperty( "valueBy", Integer.valueOf( 100 ) );
						}
						if ( _yMotionPath != null )
						{
					    	_yMotionPath.setProperty( "valueBy", Integer.valueOf( 100 ) );
						}
					}
				}
			}
			catch ( ModelEditException e )
			{
				GlobalLog.log( "Error creating move effect", e );
			}
			finally
			{
				model.endEditBatch();
			}
			
			return result;
		}
		
		/* (non-Javadoc)
		 * @see com.adobe.thermo.timeline.TimelineModel.IEffectBarFactory#createEffectBars(com.adobe.thermo.timeline.TimelineModel.ITrackListEntry, java.util.Collection)
		 */
		public Collection<TimelineModel.IEffectBar> createEffectBars( TimelineModel.ITrackListEntry parentTrack, Collection<IEffect> knownEffects )
		{
			Set<TimelineModel.IEffectBar> result = new HashSet<TimelineModel.IEffectBar>();
		
			for ( IEffect effect : knownEffects )
			{
				// A plain Move always qualifies. An Animate qualifies only when every property it
				// animates is x or y.
				if ( "spark.effects.Move".equals( effect.getAsClass() ) ||
					 ("spark.effects.Animate".equals( effect.getAsClass() ) && animateIsMove( effect )) )
				{
					TimelineModel.ITransitionListEntry transition = parentTrack.getTransitionListEntry();
					// Effects outside a transition, or effects with explicit values, always get a
					// bar through the else branch below.
					if ( transition != null && effectIsAutomatic( effect ) )
					{
						String fromState = transition.getFromState();
						String toState = transition.getToState();
						IBaseMXMLItem baseTarget = StatefulMXMLModelFactory.getBaseItem( parentTrack.getTarget() );
					
						// With this constant true, moves cancelled by group normalization go
						// through the linked-transform lookup below. The else branch is never
						// taken.
						if ( kHideLinkedMoves )
						{
							// If the move is cancelled out by the normalization of the
							// group ancestor, locate the linked parent transform further below...
							if ( !moveCanceledByNormalization( baseTarget, fromState, toState ) )
							{
								// Create a normal move bar...
								MoveEffectBar newBar = new MoveEffectBar( parentTrack, effect );
								// update() must run before isVirtual() is read. A bar that turns
								// out to be virtual is not returned and is disposed instead.
								newBar.update();
								if ( !newBar.isVirtual() )
								{
									result.add( newBar );
								}
								else
								{
									// Dispose of the unused virtual bar...
									newBar.dispose();
								}
							}
							else
							{
								// This branch handles a move cancelled by the group's
								// normalization. If no linked transform is found, the move still
								// gets a bar. If one is found, the move gets a bar only when that
								// transform is neither a layout nor a resize effect; otherwise the
								// move is hidden. These bars are built with the unlinked
								// constructor.
								IEffect linkedTransformEffect = findLinkedTransformEffect( parentTrack.getTarget(), effect );
								if ( linkedTransformEffect == null )
								{
									// Create a normal move bar, as no known linked effect was found...
									result.add( new MoveEffectBar( parentTrack, effect ) );
								}
								else if ( !LayoutEffectBar.effectIsLayout(linkedTransformEffect) &&
										  !ResizeEffectBar.effectIsResize(linkedTransformEffect) )
								{
									// Create a move bar, but only if the linked effect is not
									// a layout or resize effect...
									result.add( new MoveEffectBar( parentTrack, effect ) );
								}
							}
						}
						else
						{
							// Create a normal move bar...
							result.add( new MoveEffectBar( parentTrack, effect ) );
						}
					}
					else
					{
						result.add( new MoveEffectBar( parentTrack, effect ) );
					}
				}
			}
			
			return result;
		}
		
		/* (non-Javadoc)
		 * @see com.adobe.thermo.timeline.TimelineModel.IEffectBarFactory#createEffectBars(com.adobe.thermo.timeline.TimelineModel.ITrackListEntry, java.util.Collection, java.lang.String, java.lang.String)
		 */
		public Collection<TimelineModel.IEffectBar> createEffectBars( TimelineModel.ITrackListEntry parentTrack, 
			Collection<IEffect> knownEffects, String fromState, String toState )
		{
			// The cast holds because the two-argument overload always returns a HashSet.
			Set<TimelineModel.IEffectBar> result = (Set)createEffectBars( parentTrack, knownEffects );

			// A virtual move is offered only when none of the known effects produced a bar.
			if ( result.isEmpty() )
			{
				// Create a new virtual move
				TimelineModel.IEffectBar newMoveBar = createVirtualMove( parentTrack, fromState, toState );
				if ( newMoveBar != null )
				{
					result.add( newMoveBar );
				}
			}
			
			return result;
		}
		
		
		/**
		 * Create a virtual move for the specified
		 * target. 
		 * 
		 * @param parentTrack Parent track list entry.
         * @param fromState Starting state.
		 * @param toState Ending state.
		 * @return Associated virtual effect bar, or null if no
		 * effect bar is needed.
		 */
	    private TimelineModel.IEffectBar createVirtualMove( TimelineModel.ITrackListEntry parentTrack, String fromState, String toState )
	    {
	    	MoveEffectBar result = null;
	    	
	    	IBaseMXMLItem target = StatefulMXMLModelFactory.getBaseItem( parentTrack.getTarget() );
	    	
		    // A virtual move requires a target not under managed layout, a real position change,
		    // and no existing automatic move for the target in this transition. A move cancelled
		    // by normalization is still created when the group has an automatic transform in the
		    // transition.
		    if ( !isManagedLayoutTarget( target, fromState, toState ) &&
		    	 needsMove( target, fromState, toState ) &&
			     (findTargetMove( target, fromState, toState ) == null) )
		    {
		    	if ( !moveCanceledByNormalization( target, fromState, toState ) ||
		    		 (findGroupNormalizationEffect( target, fromState, toState ) != null) )
		    	{
	    			result = new MoveEffectBar( parentTrack, fromState, toState );
		    	}
		    }
		
		    return result;
	    }
	    
	    
	    private static EffectBar.Factory _instance = new MoveFactory();
	}
	
	
	protected MoveEffectBar( TransformEffectBar linkedTransformEffect, 
							 TimelineModel.ITrackListEntry parentTrack, 
							 IEffect effect )
	{
		super( parentTrack, effect );
		
		_linkedTransformEffect = linkedTransformEffect;
	}
	
	
	protected MoveEffectBar( TransformEffectBar linkedTransformEffect, 
			 				 TimelineModel.ITrackListEntry parentTrack, 
			 				 String fromState, String toState )
	{
		super( parentTrack, fromState, toState );
		
		_linkedTransformEffect = linkedTransformEffect;
	}
	
	
	protected MoveEffectBar( TimelineModel.ITrackListEntry parentTrack, IEffect effect )
	{
		super( parentTrack, effect );
		// Only the unlinked constructors set this flag, and they set it before beginSharing.
		// Linked bars keep it false, so shouldShare() never returns true for them.
		readyForSharing = true;
		beginSharing();
	}
	
	
	protected MoveEffectBar( TimelineModel.ITrackListEntry parentTrack, String fromState, String toState )
	{
		super( parentTrack, fromState, toState );
		readyForSharing = true;
		beginSharing();
	}
	
	
	/**
	 * Field initializers run only after the superclass constructor returns. So while
	 * AnimateEffectBar's constructor runs, this field is still null and readyForSharing is still
	 * false, and isLinked() and shouldShare() both report false at that point.
	 */
	protected TransformEffectBar _linkedTransformEffect = null;
	protected boolean readyForSharing = false;

}
