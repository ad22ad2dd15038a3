/*
 * Provides the timeline bar for size animation. Static checks decide two things: whether the
 * current transition or action-sequence selection allows a manual resize, and whether a state
 * change resizes an item. For the second check, the state delta model is compared against a
 * threshold of half a unit. Existing Resize effects and Animate effects that touch only size
 * properties become bars, and new bars are built as Animate effects with motion paths. For a
 * transition with no such effect, the factory adds a bar built from the state pair when the item
 * is not layout-managed and does resize. Inspector properties widthFrom through heightBy map onto
 * width or height motion paths, or onto xTo and yTo paths for a Line.
 */
package com.adobe.thermo.timeline;

import com.adobe.flexbuilder.codemodel.common.ITypeConstants;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IEffect;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.IPropertyHolder;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.fcproject.FCPropertiesInfo;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.propertiespanel.PropertyInfo;
import com.adobe.thermo.timeline.TimelineModel.IEffectBar;
import com.adobe.thermo.timeline.TimelineModel.IEffectBarFactory;
import com.adobe.thermo.timeline.TimelineModel.ISequenceListEntry;
import com.adobe.thermo.timeline.TimelineModel.ITrackListEntry;
import com.adobe.thermo.timeline.TimelineModel.ITransitionListEntry;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ResizeEffectBar extends TransformEffectBar
{
	//  --------------------------------------------------------------------------
	//
	//  Public API
	//
	//  --------------------------------------------------------------------------

	public static boolean canCreateManualResize( IBaseMXMLItem target )
	{
        // Selected transitions take precedence: if any are selected, action sequences are never
        // checked. With neither kind selected, the result stays false.
        boolean result = false;
        
        Collection<ITransitionListEntry> selectedTransitions = TimelineModel.getInstance().getSelectedTransitions();
        Collection<ISequenceListEntry> selectedSequences = TimelineModel.getInstance().getSelectedActionSequences();
        
        if( ( null != selectedTransitions ) && ( false == selectedTransitions.isEmpty() ) )
        {
            result = true;
            
            // A target that is not an IPropertyHolder is allowed without any constraint check.
            if( target instanceof IPropertyHolder )
            {
                // If the target has any state-specific rules which enable resizing, we can't manually create a resize
                
                for( ITransitionListEntry transition : selectedTransitions )
                {
                    String fromState = transition.getFromState();
                    String toState = transition.getToState();

                    // One constrained end state in any selected transition blocks a manual resize.
                    // For example, with transitions A to B and B to C, a constraint only in C
                    // still gives false.
                    if(    LayoutEffectBar.hasAnimatableConstrainedSize( (IPropertyHolder) target, fromState )
                    	|| LayoutEffectBar.hasAnimatableConstrainedSize( (IPropertyHolder) target, toState ) )
                    {
                        result = false;
                        break;
                    }
                }
            }
        }
        else if( ( null != selectedSequences ) && ( false == selectedSequences.isEmpty() ) )
        {
            result = true;
            
            if( target instanceof IPropertyHolder )
            {
                // If the target has any state-specific rules which enable resizing, we can't manually create a resize
                
                boolean foundUnconstrainedState = false;

                // An action sequence needs at least one extant state with unconstrained size. An
                // item with no extant states is tested in the null state instead.
                Set<String> states = target.getExtantStates();

                if( ( null != states ) && ( false == states.isEmpty() ) )
                {
                    for( String state : states )
                    {
                        if( false == LayoutEffectBar.hasAnimatableConstrainedSize( (IPropertyHolder) target, state ) )
                        {
                            foundUnconstrainedState = true;
                            break;
                        }
                    }
                }
                else
                {
                    foundUnconstrainedState = ( false == LayoutEffectBar.hasAnimatableConstrainedSize( (IPropertyHolder) target, null ) );
                }

                if( false == foundUnconstrainedState )
                {
                    result = false;
                }
            }
        }
        
        return result;
    }

    public static boolean effectIsResize(IEffect effect)
    {
        // Only Animate effects can pass this test; a spark.effects.Resize gives false here. This
        // test uses the single-argument check, which does not accept Line endpoint properties.
        boolean result = false;
        
        String asClass = effect.getAsClass();
        
        if( "spark.effects.Animate".equals( asClass ) ) //$NON-NLS-1$
        {
            result = animateIsResize( effect );
        }
        
        return result;
    }

	public static boolean needsResize( IBaseMXMLItem target, String fromState, String toState )
	{
		boolean result = false;

		// When LayoutEffectBar reports that size needs layout for this state pair, the method
		// returns false without consulting the delta model.
		if( false == LayoutEffectBar.needsLayoutForSize( target, fromState, toState ) )
		{
			StateDeltaModel deltaModel = TimelineModel.getInstance().getDeltaModel( target.getModel() );

            if( null != deltaModel )
            {
                Map<IBaseMXMLItem,Collection<String>> propertyDeltas = deltaModel.getChangedProperties( target, fromState, toState );
    
                // Only property changes recorded on the target itself count; entries in the map
                // for other items are ignored.
                if( ( null != propertyDeltas ) && ( propertyDeltas.containsKey( target ) ) )
                {
                    Collection<String> rootItemProperties = propertyDeltas.get( target );
		
                    // A Line is measured by its endpoints. Each later check runs only while result
                    // is still false, so the first endpoint that differs by more than 0.5 decides
                    // the result.
                    if( target.isInstanceOf( "spark.primitives.Line" ) ) //$NON-NLS-1$
                    {
                        if( rootItemProperties.contains( "xFrom" ) ) //$NON-NLS-1$
                        {
                            double fromState_xFrom = getPropertyValueInState( (IPropertyHolder) target, fromState, "xFrom" ); //$NON-NLS-1$
                            double toState_xFrom = getPropertyValueInState( (IPropertyHolder) target, toState, "xFrom" ); //$NON-NLS-1$

                            // Worked example: xFrom of 10 in one state and 10.4 in the other
                            // differs by 0.4, so no resize; 11 differs by 1.0, so a resize is
                            // needed.
                            result = ( Math.abs( fromState_xFrom - toState_xFrom ) > 0.5 );
                        }
                        
                        if( ( false == result ) && ( rootItemProperties.contains( "xTo" ) ) ) //$NON-NLS-1$
                        {
                            double fromState_xTo = getPropertyValueInState( (IPropertyHolder) target, fromState, "xTo" ); //$NON-NLS-1$
                            double toState_xTo = getPropertyValueInState( (IPropertyHolder) target, toState, "xTo" ); //$NON-NLS-1$

                            result = ( Math.abs( fromState_xTo - toState_xTo ) > 0.5 );
                        }
                        
                        if( ( false == result ) && ( rootItemProperties.contains( "yFrom" ) ) ) //$NON-NLS-1$
                        {
                            double fromState_yFrom = getPropertyValueInState( (IPropertyHolder) target, fromState, "yFrom" ); //$NON-NLS-1$
                            double toState_yFrom = getPropertyValueInState( (IPropertyHolder) target, toState, "yFrom" ); //$NON-NLS-1$

                            result = ( Math.abs( fromState_yFrom - toState_yFrom ) > 0.5 );
                        }
                        
                        if( ( false == result ) && ( rootItemProperties.contains( "yTo" ) ) ) //$NON-NLS-1$
                        {
                            double fromState_yTo = getPropertyValueInState( (IPropertyHolder) target, fromState, "yTo" ); //$NON-NLS-1$
                            double toState_yTo = getPropertyValueInState( (IPropertyHolder) target, toState, "yTo" ); //$NON-NLS-1$

                            result = ( Math.abs( fromState_yTo - toState_yTo ) > 0.5 );
                        }
                    }
                    else
                    {
                        if( rootItemProperties.contains( "width" ) ) //$NON-NLS-1$
                        {
                            double fromWidth = getPropertyValueInState( (IPropertyHolder) target, fromState, "width" ); //$NON-NLS-1$
                            double toWidth = getPropertyValueInState( (IPropertyHolder) target, toState, "width" ); //$NON-NLS-1$

                            // Sub-unit differences, such as a width of 100 against 100.3, are
                            // treated as no change.
                            result = ( Math.abs( fromWidth - toWidth ) > 0.5 );
                        }
    
                        if( ( false == result ) && ( rootItemProperties.contains( "height" ) ) ) //$NON-NLS-1$
                        {
                            double fromHeight = getPropertyValueInState( (IPropertyHolder) target, fromState, "height" ); //$NON-NLS-1$
                            double toHeight = getPropertyValueInState( (IPropertyHolder) target, toState, "height" ); //$NON-NLS-1$

                            result = ( Math.abs( fromHeight - toHeight ) > 0.5 );
                        }
                        
                    	// If it's an auto-layout container, there's no resize but we should still 
                    	// get a move when we change the positions of children
                    
                        if( ( false == result ) && target.isInstanceOf( "spark.components.Group" ) && needsTransform( target, fromState, toState ) ) //$NON-NLS-1$
                        {
                            result = true;
                        }
                    }
                }
            }
        }

		return result;
	}

	public String getEditorID()
	{
		return "Resize"; //$NON-NLS-1$
	}

	public String getFriendlyName( boolean forPI )
	{
		return ThermoMessages.getString( "TimelineEffectBars.resize" ); //$NON-NLS-1$
	}

	public boolean isAutomatic()
	{
		// Action-sequence bars are always manual. A Resize effect is automatic only if none of the
		// six size properties is set, and Animate defers to the superclass. Any other class, or a
		// missing effect, stays automatic.
		boolean result = true;

		if( isActionSequenceEffect() )
		{
			result = false;
		}
		else if( null != _effect )
		{
			if( "spark.effects.Resize".equals( _effect.getAsClass() ) ) //$NON-NLS-1$
			{
				IMXMLProperty widthFrom = _effect.getProperty( "widthFrom" ); //$NON-NLS-1$
				IMXMLProperty widthTo = _effect.getProperty( "widthTo" ); //$NON-NLS-1$
				IMXMLProperty widthBy = _effect.getProperty( "widthBy" ); //$NON-NLS-1$
				IMXMLProperty heightFrom = _effect.getProperty( "heightFrom" ); //$NON-NLS-1$
				IMXMLProperty heightTo = _effect.getProperty( "heightTo" ); //$NON-NLS-1$
				IMXMLProperty heightBy = _effect.getProperty( "heightBy" ); //$NON-NLS-1$

				// Example: a Resize with only widthTo set to 200 gives false, so the bar is
				// treated as manual.
				result = (    ( null == widthFrom )
                           && ( null == widthTo )
                           && ( null == widthBy )
                           && ( null == heightFrom )
                           && ( null == heightTo )
                           && ( null == heightBy ) );
			}
			else if( "spark.effects.Animate".equals( _effect.getAsClass() ) ) //$NON-NLS-1$
			{
				result = super.isAutomatic();
			}
		}

		return result;
	}

	public boolean supportsRepeat()
	{
		return true;
	}

	public IEffectBarFactory getFactory()
	{
		return ResizeFactory.getInstance();
	}

	protected boolean isMotionPathProperty( String property )	
    {
    	// These six inspector properties are stored on motion paths rather than directly on the
    	// effect.
    	boolean result = false;

		if( ( "widthFrom".equals( property ) ) //$NON-NLS-1$
			|| ( "heightFrom".equals( property ) ) //$NON-NLS-1$
			|| ( "widthTo".equals( property ) ) //$NON-NLS-1$
			|| ( "heightTo".equals( property ) ) //$NON-NLS-1$
			|| ( "widthBy".equals( property ) ) //$NON-NLS-1$
			|| ( "heightBy".equals( property ) ) ) //$NON-NLS-1$
		{
			result = true;
		}

		return result;
    }

	protected IPropertyHolder getMotionPathForProperty( String property )
	{
		IPropertyHolder result = null;

		// Width properties resolve to the xTo path on a Line and to the width path otherwise;
		// height properties go to yTo or height. Any other name gives null.
		if( "widthFrom".equals( property ) || "widthTo".equals( property ) || "widthBy".equals( property ) ) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		{
			if( _target.isInstanceOf( "spark.primitives.Line" ) ) //$NON-NLS-1$
			{
				result = getMotionPath( "xTo" ); //$NON-NLS-1$
			}
			else
			{
				result = getMotionPath( "width" ); //$NON-NLS-1$
			}
		}
		else if( "heightFrom".equals( property ) || "heightTo".equals( property ) || "heightBy".equals( property ) ) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		{
			if( _target.isInstanceOf( "spark.primitives.Line" ) ) //$NON-NLS-1$
			{
				result = getMotionPath( "yTo" ); //$NON-NLS-1$
			}
			else
			{
				result = getMotionPath( "height" ); //$NON-NLS-1$
			}
		}

		return result;
	}

	protected IPropertyHolder createMotionPathForProperty( String property ) throws ModelEditException
	{
		IPropertyHolder result = null;

    	// Without a backing effect nothing is created and null is returned. Failures inside
    	// createMotionPath surface as ModelEditException.
    	if( null != _effect )
    	{
			if( "widthFrom".equals( property ) || "widthTo".equals( property ) || "widthBy".equals( property ) ) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			{
				if( _target.isInstanceOf( "spark.primitives.Line" ) ) //$NON-NLS-1$
				{
					result = createMotionPath( _effect, "xTo" ); //$NON-NLS-1$
				}
				else
				{
					result = createMotionPath( _effect, "width" ); //$NON-NLS-1$
				}
			}
			else if( "heightFrom".equals( property ) || "heightTo".equals( property ) || "heightBy".equals( property ) ) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			{
				if( _target.isInstanceOf( "spark.primitives.Line" ) ) //$NON-NLS-1$
				{
					result = createMotionPath( _effect, "yTo" ); //$NON-NLS-1$
				}
				else
				{
					result = createMotionPath( _effect, "height" ); //$NON-NLS-1$
				}
			}
		}

		return result;
	}

	protected String getMotionPathPropertyForProperty( String property )
	{
		String result = null;

		// The suffix picks the motion-path property: heightBy maps to valueBy on the height path,
		// or on the yTo path for a Line. Names outside the six give null.
		if( ( "widthFrom".equals( property ) ) //$NON-NLS-1$
			|| ( "heightFrom".equals( property ) ) ) //$NON-NLS-1$
		{
			result = "valueFrom"; //$NON-NLS-1$
		}
		else if( ( "widthTo".equals( property ) ) //$NON-NLS-1$
			|| ( "heightTo".equals( property ) ) ) //$NON-NLS-1$
		{
			result = "valueTo"; //$NON-NLS-1$
		}
		else if( ( "widthBy".equals( property ) ) //$NON-NLS-1$
			|| ( "heightBy".equals( property ) ) ) //$NON-NLS-1$
		{
			result = "valueBy"; //$NON-NLS-1$
		}

		return result;
	}

    protected Collection<String> getNeededProperties()
	{
		Collection<String> result = null;

        // Gives null when there is no target or the bar is not on a transition. Otherwise it
        // returns a new sorted set, so the additions below touch no shared collection.
        if( null != _target )
		{
			if( isTransitionEffect() )
			{
				result = getNeededResizeProperties( _target, getFromState(), getToState() );

				// transformX and transformY are added only for automatic bars whose target also
				// needs a transform; fillDefaultValues applies the same condition.
				if( isAutomatic() && needsTransform( _target, getFromState(), getToState() ) )
				{
					result.add( "transformX" );  //$NON-NLS-1$
					result.add( "transformY" );  //$NON-NLS-1$
				}
			}
		}

		return result;
	}

    protected boolean effectAllowed()
    {
        boolean result = true;
        
        // A target that is not an IPropertyHolder is always allowed. Action-sequence bars use the
        // same rule as canCreateManualResize for sequences.
        if( _target instanceof IPropertyHolder )
		{
			if( isActionSequenceEffect() )
			{
				// If the target has any state-specific rules which enable resizing, we can't manually create a resize
				
				boolean foundUnconstrainedState = false;

				Set<String> states = _target.getExtantStates();

				if( ( null != states ) && ( false == states.isEmpty() ) )
				{
					for( String state : states )
					{
						if( false == LayoutEffectBar.hasAnimatableConstrainedSize( (IPropertyHolder) _target, state ) )
						{
							foundUnconstrainedState = true;
							break;
						}
					}
				}
				else
				{
					foundUnconstrainedState = ( false == LayoutEffectBar.hasAnimatableConstrainedSize( (IPropertyHolder) _target, null ) );
				}

				if( false == foundUnconstrainedState )
				{
					result = false;
				}
			}
			else
			{
				// On a transition, constraints matter only when no resize is needed. If
				// needsResize is true, the bar is allowed even when an end state constrains size.
				if( false == needsResize( _target, getFromState(), getToState() ) )
				{
					String fromState = getFromState();
					String toState = getToState();

		            if(    LayoutEffectBar.hasAnimatableConstrainedSize( (IPropertyHolder) _target, fromState )
		            	|| LayoutEffectBar.hasAnimatableConstrainedSize( (IPropertyHolder) _target, toState ) )
		            {
		                result = false;
		            }
				}
			}
		}
		
        return result;
	}

	protected boolean effectNeeded()
	{
		// Requires a target that is not layout-managed for this state pair, on a transition. It is
		// then needed if a manual sibling exists or the size actually changes.
		if( ( null != _target )
			&& ( false == isManagedLayoutTarget( _target, getFromState(), getToState() ) ) 
			&& isTransitionEffect() )
		{
            if ( hasManualSibling() || needsResize( _target, getFromState(), getToState() ) )
            {
			    return true;
            }
		}
		return false;
	}

	protected VirtualEffectType getVirtualEffectType()
	{
		return VirtualEffectType.Resize;
	}

	protected void addMappedChildProperties( Map<String,PropertyInfo> properties )
	{
		// Start and end sizes range from 0 to 4000. By-values range from -4000 to 4000, so a
		// negative delta can shrink the item.
		properties.put( "widthFrom", createChildPropertyInfo( 0, 4000 ) ); //$NON-NLS-1$
		properties.put( "widthTo", createChildPropertyInfo( 0, 4000 ) ); //$NON-NLS-1$
		properties.put( "widthBy", createChildPropertyInfo( -4000, 4000 ) ); //$NON-NLS-1$
		properties.put( "heightFrom", createChildPropertyInfo( 0, 4000 ) ); //$NON-NLS-1$
		properties.put( "heightTo", createChildPropertyInfo( 0, 4000 ) ); //$NON-NLS-1$
		properties.put( "heightBy", createChildPropertyInfo( -4000, 4000 ) ); //$NON-NLS-1$
	}

	private PropertyInfo createChildPropertyInfo( int min, int max )
	{
		PropertyInfo result = new PropertyInfo();

		result.setPropertyType( FCPropertiesInfo.FCPropertyInfo.PropertyType.Property );
		result.setValueType( ITypeConstants.Number );
		result.setMinValue( Integer.toString( min ), true );
		result.setMaxValue( Integer.toString( max ), true );

		return result;
	}

	protected void fillDefaultValues(IEffect newRealEffect) throws ModelEditException
	{
		// The superclass defaults are filled first. A Line then gets four endpoint paths and any
		// other item gets width and height paths, all created without explicit values here.
		super.fillDefaultValues( newRealEffect );

		// If we're using the animate effect, we should create motion paths with the correct values already created
		if( _target.isInstanceOf( "spark.primitives.Line" ) ) //$NON-NLS-1$
		{
			createMotionPath( newRealEffect, "xFrom" ); //$NON-NLS-1$
			createMotionPath( newRealEffect, "xTo" ); //$NON-NLS-1$
			createMotionPath( newRealEffect, "yFrom" ); //$NON-NLS-1$
			createMotionPath( newRealEffect, "yTo" ); //$NON-NLS-1$
		}
		else
		{
			createMotionPath( newRealEffect, "width" ); //$NON-NLS-1$
			createMotionPath( newRealEffect, "height" ); //$NON-NLS-1$
		}

        // Transform paths are added under the same test as getNeededProperties, so the effect and
        // the list of needed properties stay in step.
        if( isTransitionEffect() && isAutomatic() && needsTransform( _target, getFromState(), getToState() ) )
        {
			createMotionPath( newRealEffect, "transformX" ); //$NON-NLS-1$
			createMotionPath( newRealEffect, "transformY" ); //$NON-NLS-1$
        }
	}

    private static boolean animateIsResize( IEffect animateEffect )
    {
        // Gives true only if at least one width or height property appears and every other
        // property is transformX or transformY. Examples: {width, transformX} gives true,
        // {transformX} alone gives false, and {height, alpha} gives false. An empty list also
        // gives false.
        boolean result = false;
        
        Collection<String> properties = getPropertiesForEffect( animateEffect );
        
        for( String property : properties )
        {
            if( ( "width".equals( property ) ) //$NON-NLS-1$
                || ("height".equals( property ) ) ) //$NON-NLS-1$
            {
                result = true;
            }
            else if( ( "transformX".equals( property ) ) //$NON-NLS-1$
                || ( "transformY".equals( property ) ) ) //$NON-NLS-1$
            {
                // Ignore Move properties
            }
            else
            {
                result = false;
                break;
            }
        }
        
        return result;
    }

    private static boolean animateIsResize( IEffect animateEffect, IBaseMXMLItem target )
    {
        // For a Line target, if the plain size test fails, endpoint properties count instead,
        // again allowing only transform properties beside them.
        boolean result = animateIsResize( animateEffect );
        
        if( ( false == result ) && target.isInstanceOf( "spark.primitives.Line" ) ) //$NON-NLS-1$
		{
	        Collection<String> properties = getPropertiesForEffect( animateEffect );

	        for( String property : properties )
	        {
	            if(    ( "xFrom".equals( property ) ) //$NON-NLS-1$
                    || ( "yFrom".equals( property ) ) //$NON-NLS-1$
                    || ( "xTo".equals( property ) ) //$NON-NLS-1$
                    || ( "yTo".equals( property ) ) ) //$NON-NLS-1$
	            {
	                result = true;
	            }
                else if( ( "transformX".equals( property ) ) //$NON-NLS-1$
                    || ( "transformY".equals( property ) ) ) //$NON-NLS-1$
	            {
	                // Ignore Move properties
	            }
	            else
	            {
	                result = false;
	                break;
	            }
	        }
		}

        return result;
    }

    private static Collection<String> getNeededResizeProperties( IBaseMXMLItem target, String fromState, String toState )
	{
		// The result depends only on the target's type: four endpoint names for a Line, otherwise
		// width and height. It is a new TreeSet each call, so callers may add to it.
		Collection<String> result = new TreeSet<String>();

		if( target.isInstanceOf( "spark.primitives.Line" ) ) //$NON-NLS-1$
		{
			result.add( "xFrom" ); //$NON-NLS-1$
			result.add( "xTo" ); //$NON-NLS-1$
			result.add( "yFrom" ); //$NON-NLS-1$
			result.add( "yTo" ); //$NON-NLS-1$
		}
		else
		{
			result.add( "width" ); //$NON-NLS-1$
			result.add( "height" ); //$NON-NLS-1$
		}

		return result;
	}

    protected static class ResizeFactory extends Factory
    {
        public static Factory getInstance()
        {
            return _instance;
        }

	    public String getEffectASClass()
	    {
		    return "spark.effects.Animate"; //$NON-NLS-1$
	    }

	    public IEffectBar createEffectBar(ITrackListEntry parentTrack)
	    {
            // Unlike prompting factories, this always tries to build a bar, using a 500 ms Animate
            // effect.
            ResizeEffectBar result = null;

	        IMXMLModel model = TimelineModel.getInstance().getMXMLModel( false );
	        
            // The finally block always ends the batch. A ModelEditException is logged rather than
            // thrown; if it arises after the bar is constructed, that bar is still returned.
            model.beginEditBatch();
            
            try
            {
                IEffect animateEffect = createEffect( parentTrack, "spark.effects.Animate" ); //$NON-NLS-1$
	            
                if( null != animateEffect )
                {
                	animateEffect.setDuration( 500 );

                    result = new ResizeEffectBar( parentTrack, animateEffect );

                    if( null != result )
                    {
						if( parentTrack.getTarget().isInstanceOf( "spark.primitives.Line" ) ) //$NON-NLS-1$
						{
							// For a Line, the xTo and yTo paths get a valueBy of 50, so the end
							// point moves 50 units on each axis. The xFrom and yFrom paths are
							// created without values.
							IPropertyHolder xToMotionPath = result.createMotionPath( animateEffect, "xTo" ); //$NON-NLS-1$
							IPropertyHolder yToMotionPath = result.createMotionPath( animateEffect, "yTo" ); //$NON-NLS-1$

							result.createMotionPath( animateEffect, "xFrom" ); //$NON-NLS-1$
							result.createMotionPath( animateEffect, "yFrom" ); //$NON-NLS-1$

							// Resize the line by the default amount
							if( null != xToMotionPath )
							{
								xToMotionPath.setProperty( "valueBy", Integer.valueOf( 50 ) ); //$NON-NLS-1$
							}
							
							if( null != yToMotionPath )
							{
								yToMotionPath.setProperty( "valueBy", Integer.valueOf( 50 ) ); //$NON-NLS-1$
							}
						}
						else
						{
							// Resize width and height by default amount
							IPropertyHolder xMotionPath = result.createMotionPath( animateEffect, "width" ); //$NON-NLS-1$
							// Both size paths get a valueBy of 50, so the default effect grows the
							// item by 50 in each dimension.
							IPropertyHolder yMotionPath = result.createMotionPath( animateEffect, "height" ); //$NON-NLS-1$

							if( null != xMotionPath )
							{
								xMotionPath.setProperty( "valueBy", Integer.valueOf( 50 ) ); //$NON-NLS-1$
							}

							if( null != yMotionPath )
							{
								yMotionPath.setProperty( "valueBy", Integer.valueOf( 50 ) ); //$NON-NLS-1$
							}
						}
					}
				}
            }
            catch( ModelEditException e )
            {
                GlobalLog.log( "Error creating resize effect", e ); //$NON-NLS-1$
            }
            finally
            {
                model.endEditBatch();
            }
            
            return result;
		}

	    public Collection<IEffectBar> createEffectBars(ITrackListEntry parentTrack, Collection<IEffect> knownEffects)
	    {
	        Set<IEffectBar> result = new HashSet<IEffectBar>();
	        
            // The base item of the track target is used, so the Line check in animateIsResize sees
            // the underlying item type.
            IBaseMXMLItem target = StatefulMXMLModelFactory.getBaseItem( parentTrack.getTarget() );
            
            for( IEffect effect : knownEffects )
            {
                // A Resize effect is accepted whatever its properties. An Animate effect is
                // accepted only when the target-aware test passes.
                if( ( "spark.effects.Resize".equals( effect.getAsClass() ) ) //$NON-NLS-1$
                    || ( "spark.effects.Animate".equals( effect.getAsClass() ) && animateIsResize( effect, target ) ) ) //$NON-NLS-1$
                {
                    result.add( new ResizeEffectBar( parentTrack, effect ) );
                }
            }

	        return result;
	    }
	    
	    public Collection<IEffectBar> createEffectBars(ITrackListEntry parentTrack, Collection<IEffect> knownEffects,
																				String fromState, String toState)
	    {
	        // The cast depends on the two-argument form returning a HashSet. A bar built from the
	        // state pair is added only when no real resize effect was found, so one call never
	        // yields both kinds.
	        Set<IEffectBar> result = (Set<IEffectBar>) createEffectBars(parentTrack, knownEffects);

		if(result.isEmpty())
		{
		IEffectBar newResizeBar = createVirtualResize( parentTrack, fromState, toState);

	    	if( null != newResizeBar )
	    	{
			result.add( newResizeBar );
	    	}
		}

	        return result;
	    }

	    private IEffectBar createVirtualResize(ITrackListEntry parentTrack, String fromState, String toState)
	    {
	    	IEffectBar result = null;

			IBaseMXMLItem target = StatefulMXMLModelFactory.getBaseItem( parentTrack.getTarget() );

			// Uses the same conditions as effectNeeded, except the manual-sibling case; a null
			// result means no bar is added.
			if( ( !isManagedLayoutTarget( target, fromState, toState ) )
																&& needsResize( target, fromState, toState ) )
			{
	    		result = new ResizeEffectBar( parentTrack, fromState, toState );                                           
			}

	        return result;
	    }



	    /**
	     * Created when the class loads and returned by getInstance, so the factory keeps no
	     * per-call state.
	     */
	    private static ResizeFactory _instance = new ResizeFactory();
	}

    protected ResizeEffectBar( 
        TimelineModel.ITrackListEntry parentTrack, 
        com.adobe.flexbuilder.mxmlmodel.IEffect effect 
        )
    {
	    super( parentTrack, effect );
    }

    protected ResizeEffectBar( ITrackListEntry parentTrack, String fromState, String toState)
    {
    	// Used by createVirtualResize; a bar built this way carries only the state pair, with no
    	// backing effect.
    	super( parentTrack, fromState, toState);
    }
}
