package com.adobe.thermo.timeline;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.IProperty;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IArray;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.IBasePropertyHolder;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IEffect;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.IPropertyHolder;
import com.adobe.flexbuilder.mxmlmodel.InlineStatesEncoder;
import com.adobe.flexbuilder.mxmlmodel.ModelCompare;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.thermo.propertiespanel.MXMLProperties;
import com.adobe.thermo.propertiespanel.PropertyInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * EffectBar base class for composite/parent+children mx effects
 */
public abstract class CompositeEffectBar extends EffectBar
{
	//
	protected CompositeEffectBar( TimelineModel.ITrackListEntry parent, IEffect effect )
	{
		super( parent, effect );

		if ( effect != null )
		{
			List<IEffect> childEffects = effect.getChildEffects();
			// A real composite is expected to have at least one child effect. Methods that call
			// iterator().next() guard on isEmpty() themselves and do not rely on this assert.
			assert( childEffects != null && !childEffects.isEmpty( ) );

			// the child effects are kept as an unordered set...
			_childEffects = new HashSet< IEffect >( );
			// The children are held in a HashSet, so iteration order is unspecified. Every method
			// below that reads "the first child" takes an arbitrary one and relies on all children
			// agreeing; the asserts that follow those reads check that agreement.
			_childEffects.addAll( childEffects );
		}
	}

	//
	protected CompositeEffectBar( TimelineModel.ITrackListEntry parent, String fromState, String toState )
	{
		super( parent, fromState, toState );
	}

	//
	public boolean isAutomatic()
	{
		boolean result = true;

		// see if this effect could be time fill instead of action sequence...
		if ( isActionSequenceEffect( ) )
		{
			result = false;
		}
		else if( _effect != null)
		{
			// look for special cases...
			final String effectClass = _effect.getAsClass( );
			if ( "mx.effects.Parallel".equals( effectClass ) )
			{
				// if any value or color properties are set anywhere inside
				// the parallel effect, it is not automatic...
				Set<String> foundPropertyNames = new HashSet< String >( );
				// The visitor walks the whole effect subtree, so a property set on any nested
				// child effect is collected.
				_effect.visit(
					new IDesignModel.IDesignModelVisitor( )
					{
						public void preVisit( IDesignItem item )
						{
							if ( item instanceof IMXMLProperty )
							{
								IMXMLProperty property = (IMXMLProperty) item;
								foundPropertyNames.add( property.getPropertyName( ) );
							}
						}
						public void postVisit( IDesignItem item )
						{
						}
					}
					);

				for ( String name : foundPropertyNames )
				{
					if ( "valueFrom".equals( name ) || "valueTo".equals( name ) || "valueBy".equals( name ) ||
						 "colorFrom".equals( name ) || "colorTo".equals(name) )
					{
						result = false;
						break;
					}
				}
			}
		}

		return result;
	}

	//
	public boolean supportsDuration( )
	{
		return true;
	}

	//
	public boolean supportsRepeat( )
	{
		return true;
	}

	//
	public int getDuration( boolean includeRepeats )
	{
		int result = 0;

		if ( supportsDuration( ) )
		{
			// An explicit duration on the composite wins. Otherwise the duration is derived from
			// the children and repeats are applied here.
			if( _effect == null || _effect.getPropertyStringValue( "duration" ) != null )
			{
				// get composite effect value...
				result = super.getDuration( includeRepeats );
			}
			else
			{
				// get duration from child effects...
				result = getChildEffectDuration( );

				if ( includeRepeats && supportsRepeat( ) )
				{
					int repeatCount = getRepeatCount( );
					int repeatDelay = getRepeatDelay( );

					// Worked example: a child duration of 500, a repeatDelay of 100 and a
					// repeatCount of 3 give (500 + 100) * 2 = 1200 extra, so the total is 1700. A
					// repeatCount of 1 adds nothing, so the plain child duration comes back.
					int repeatDuration = ( result + repeatDelay ) * ( repeatCount - 1 );

					result += repeatDuration;
				}
			}
		}

		return result;
	}

	//
	public int getRepeatCount( )
	{
		int result = 1;

		if ( supportsRepeat( ) )
		{
			// check if composite has property first...
			if ( _effect == null || _effect.getPropertyStringValue( "repeatCount" ) != null )
			{
				result = super.getRepeatCount( );
			}
			else
			{
				// get common value form composite effects...
				result = getChildEffectRepeatCount( );
			}
		}

		return result;
	}

	//
	public int getRepeatDelay( )
	{
		int result = 0;

		if ( supportsRepeat( ) )
		{
			// check if composite has property first...
			if ( _effect == null || _effect.getPropertyStringValue( "repeatDelay" ) != null )
			{
				result = super.getRepeatDelay( );
			}
			else
			{
				// get common value form composite effects...
				result = getChildEffectRepeatDelay( );
			}
		}

		return result;
	}

	//
	public boolean isSupportedProperty( String property )
	{
		boolean result = true;

		// This property is reported unsupported regardless of what the base class says.
		if ( "autoCenterTransform".equals( property ) )
		{
			// spark fx don't support this..
			result = false;
		}
		else
		{
			result = super.isSupportedProperty( property );
		}

		return result;
	}

	//
	public Map< String, PropertyInfo > getSupportedProperties( )
	{
		// generate the set by combining the parent + child effect properties...
		Map< String, PropertyInfo > result = null;

		// check the effects...
		if( _effect != null )
		{
			// Property metadata lookups run under the shared code-model lock.
			synchronized( CMFactory.getLockObject( ) )
			{
				result = MXMLProperties.getAttributesForItem( _effect );
			}

			if ( result == null )
			{
				result = new HashMap< String, PropertyInfo >( );
			}

			// also check for the children...
			if( _childEffects != null && !_childEffects.isEmpty( ) )
			{
				for ( IEffect child : _childEffects )
				{
					synchronized( CMFactory.getLockObject( ) )
					{
						// note: this can return null...
						Map< String, PropertyInfo > childProperties = MXMLProperties.getAttributesForItem( child );
						if ( childProperties != null && !childProperties.isEmpty( ) )
						{
							// Child property info is merged in with putAll, so a child entry
							// replaces a composite entry with the same name.
							result.putAll( childProperties );
						}
					}
				}
			}
		}
		else
		{
			// get the virtual props...
			result = getVirtualProperties( );
		}

		// Guarantees a non-null map before the mapped-child and easer properties are added.
		if ( result == null )
		{
			result = new HashMap< String, PropertyInfo >( );
		}

		// add the properties mapped onto the child effects...
		addMappedChildProperties( result );

		// handle "easer"'s properties if possible, too...
		addEaserProperties( result );

		return result;
	}

	//
	public void setProperty( String property, String value )
	{
		// Composite-level properties (see isBarEffectProperty) go to the composite. All others are
		// routed to the children, which may touch several effects.
		if ( isBarEffectProperty( property ) )
		{
			super.setProperty( property, value );
		}
		else
		{
			// TODO: error handling?
			IMXMLModel model = TimelineModel.getInstance( ).getMXMLModel( false );
			// The batch groups makeReal and the child edits into one model change; endEditBatch
			// runs in finally so the batch is closed even on failure.
			model.beginEditBatch( );
			try
			{
				// if not real, make it real...
				if ( _effect == null )
				{
					// Child effects only exist once the bar is real, so a virtual bar is
					// materialized before any child property is written.
					makeReal( );
				}

				setChildEffectProperty( property, value );
			}
			catch ( ModelEditException modelException )
			{
				GlobalLog.log( "Error setting child effect property: " + property, modelException );
			}
			finally
			{
				model.endEditBatch( );
			}
		}
	}

	//
	public void setProperty( String property, int value )
	{
		if ( isBarEffectProperty( property ) )
		{
			super.setProperty( property, value );
		}
		else
		{
			// TODO: error handling?
			IMXMLModel model = TimelineModel.getInstance( ).getMXMLModel( false );
			model.beginEditBatch( );
			try
			{
				// if not real, make it real...
				if ( _effect == null )
				{
					makeReal( );
				}

				setChildEffectProperty( property, Integer.toString( value ) );
			}
			catch ( ModelEditException modelException )
			{
				GlobalLog.log( "Error setting child effect property: " + property, modelException );
			}
			finally
			{
				model.endEditBatch( );
			}
		}
	}

	//
	public boolean hasPropertyValue( String property )
	{
		boolean result = false;

		if ( isBarEffectProperty( property ) )
		{
			result = super.hasPropertyValue( property );
		}
		else
		{
			result = hasChildEffectProperty( property );
		}

		return result;
	}

	//
	public String getProperty( String property )
	{
		// reverse the checks...
		String result = null;

		if ( isBarEffectProperty( property ) )
		{
			result = super.getProperty( property );
		}
		else
		{
			result = getChildEffectProperty( property );
		}

		return result;
	}

	///
	public void clearProperty( String property )
	{
		if ( isBarEffectProperty( property ) )
		{
			super.clearProperty( property );
		}
		else
		{
			// TODO: error handling?
			IMXMLModel model = TimelineModel.getInstance( ).getMXMLModel( false );
			model.beginEditBatch( );
			try
			{
				// Unlike setProperty, a virtual bar is not made real first; with no children there
				// is nothing to clear.
				clearChildEffectProperty( property );
			}
			catch ( ModelEditException modelException )
			{
				GlobalLog.log( "Error clearing child effect property: " + property, modelException );
			}
			finally
			{
				model.endEditBatch( );
			}
		}
	}

	//
	public String getEaserClassName( )
	{
		String result = null;

		if( _childEffects != null && !_childEffects.isEmpty( ) )
		{
			// get the first easerProperty...
			Iterator< IEffect > iterator = _childEffects.iterator( );
			// The easer class is read from an arbitrary child; the assert checks that every child
			// has an easer of that class.
			IEffect firstItem = iterator.next( );

			IMXMLProperty easerProperty = firstItem.getProperty( "easer" );
			if ( easerProperty != null )
			{
				IComponentInstance easerItem = (IComponentInstance) easerProperty.getValue( );
				if ( easerItem != null )
				{
					result = easerItem.getAsClass( );
				}
			}

			assert( result == null || checkEaserClassName( result ) );
		}

		return result;
	}

	//
	public void setEaser( String easerClassName )
	{
		IMXMLModel model = TimelineModel.getInstance( ).getMXMLModel( false );
		model.beginEditBatch( );
		try
		{
			// for a non-empty easer class name, set the easer on all child
			// effects, making the effect real first if needed.
			if ( easerClassName != null && easerClassName.length( ) > 0 )
			{
				XMLName easerXMLName = getXMLNameForClass( easerClassName );
				// If the class name cannot be resolved to an XML name, nothing is changed and the
				// bar is not made real.
				if ( easerXMLName != null && easerXMLName.getName( ) != null )
				{
					if ( _effect == null )
					{
						makeReal( );
					}

					if ( _childEffects != null && !_childEffects.isEmpty( ) )
					{
						for ( IEffect effect : _childEffects )
						{
							// note: this automatically updates if changing an
							// existing easer...
							IMXMLItem newEaser = effect.newPropertyValue( "easer", easerXMLName, 0 );

							// fill defaults...
							fillDefaultEaserValues( newEaser, easerClassName );
						}
					}
				}
			}
			else
			{
				// for an empty easer class name, remove the easers...
				if ( _childEffects != null && !_childEffects.isEmpty( ) )
				{
					for ( IEffect effect : _childEffects )
					{
						// Children without an easer are skipped.
						IMXMLProperty easerProperty = effect.getProperty( "easer" );
						if ( easerProperty != null )
						{
							// remove.
							easerProperty.remove( );
						}
					}
				}
			}
		}
		catch ( ModelEditException modelException )
		{
			GlobalLog.log( "Error creating setting easer", modelException );
		}
		finally
		{
			model.endEditBatch( );
		}
	}

	//
	public void remove( )
	{
		// Virtual bars have no model effect to remove, so this does nothing for them.
		if( _effect != null )
		{
			super.remove( );

			// blow away the other child effects as well...
			if( _childEffects != null )
			{
				// After removal the child set is dropped so no further edits are routed to removed
				// effects.
				_childEffects.clear( );
				_childEffects = null;
			}
		}
	}

	//
	protected void makeReal( )
	{
		// Only virtual bars are materialized; calling this on a real bar does nothing. All model
		// edits run inside one edit batch.
		if( isVirtual( ) )
		{
			// wrap this in begin-end...
			IMXMLModel model = TimelineModel.getInstance( ).getMXMLModel( false );
			model.beginEditBatch( );
			try
			{
				IEffect parentEffect = getOrCreateParentEffect( _effect );
				if( parentEffect != null )
				{
					String targetID = getOrCreateTargetID( );

					// add in the composite effect...
					IEffect newEffect = null;

					// check for existing...
					if ( !parentEffect.hasTarget( targetID ) )
					{
						// create a targets entry...
						parentEffect = parentEffect.newChildEffect( getXMLNameForClass( "mx.effects.Parallel" ),
							_parentTrack.getTrackEffectInsertionPosition( ) );

						// Targets are written as binding expressions, hence the braces around the
						// ID.
						parentEffect.setTarget( '{' + targetID + '}' );

					}

					// normal composite with target...
					newEffect = parentEffect.newChildEffect( getXMLNameForClass( "mx.effects.Parallel" ), null );

					if ( newEffect != null)
					{
						// also make the transition sub-effects
						final String compositeID = getCompositeEffectTargetID( );

						// finish setting up.
						// set targets on composite, but not on parent effect
						if ( compositeID != null && !parentEffect.hasTarget( compositeID ) )
						{
							newEffect.setTarget( '{' + compositeID + '}' );
						}

						// _effect must be assigned before makeRealChildEffects, which does nothing
						// while _effect is null. Defaults are filled after the children exist, and
						// registration comes last.
						_effect = newEffect;

						// create the child effects...
						makeRealChildEffects( );

						// fill the created composite effect with defaults...
						fillDefaultValues( newEffect );

						// and register.
						registerNewEffect( newEffect );
					}
					else
					{
						// When the composite cannot be created, the bar is left with no effect and
						// no children, so it remains virtual.
						_effect = null;
						if( _childEffects != null )
						{
							_childEffects.clear( );
							_childEffects = null;
						}
					}
				}
			}
			catch ( ModelEditException meException )
			{
				GlobalLog.log("Error creating effect", meException );
			}
			finally
			{
				model.endEditBatch( );
			}
		}
	}

	//
	protected void makeRealChildEffects( )
	{
		// Children are only created once the composite exists and a target is known.
		if ( _effect != null && _target != null )
		{
			// set up the sub-effects...
			IMXMLModel model = TimelineModel.getInstance( ).getMXMLModel( false );
			final XMLName animateColorName = getXMLNameForClass( "spark.effects.AnimateColor" );
			final XMLName animateName = getXMLNameForClass( "spark.effects.Animate" );

			// The previous child set is replaced before any edits. If creation throws, the set
			// keeps only the children added so far.
			_childEffects = new HashSet< IEffect >( );
			model.beginEditBatch( );
			try
			{
				// get the target of the composite...
				final String targetID = getCompositeEffectTargetID( );
				if ( targetID != null )
				{
					// spark effects, create both animatecolor and animate
					// sub-effects...
					IEffect colorEffect = needsColorEffect( ) ?
						_effect.newChildEffect( animateColorName, null ) :
						null;

					IEffect animateEffect = needsAnimateEffect( ) ?
						_effect.newChildEffect( animateName, null ) :
						null;

					// remember the created child effects...
					if( colorEffect != null )
					{
						_childEffects.add( colorEffect );
					}

					if( animateEffect != null )
					{
						// set up the motion paths of the animate effect...
						makeRealAnimateMotionPaths( animateEffect );
						_childEffects.add( animateEffect );
					}

					// if the composite doesn't target it, set the target on the children...
					if ( !_effect.hasTarget( targetID ) )
					{
						final String targetBinding = '{' + targetID + '}';

						// set the target now on the sub-effects...
						if( colorEffect != null )
						{
							colorEffect.setTarget( targetBinding );
						}

						if( animateEffect != null )
						{
							animateEffect.setTarget( targetBinding );
						}
					}
				}
			}
			catch ( ModelEditException meException )
			{
				GlobalLog.log( "Error creating child effects", meException );
			}
			finally
			{
				model.endEditBatch( );
			}
		}
	}

	//
	protected void revirtualize( )
	{
		// The child set is dropped only when the bar actually returns to virtual mode.
		if ( shouldRevirtualize( ) )
		{
			super.revirtualize( );

			// blow away the other child effects as well...
			if( _childEffects != null )
			{
				_childEffects.clear( );
				_childEffects = null;
			}
		}
	}

	//
	protected void addEaserProperties( Map< String, PropertyInfo > properties )
	{
		if( _childEffects != null && !_childEffects.isEmpty( ) )
		{
			// get the first easerProperty...
			Iterator< IEffect > iterator = _childEffects.iterator( );
			IEffect firstItem = iterator.next( );

			IMXMLProperty easer = firstItem.getChildProperty( "easer" );

			if( easer != null && easer.getValue( ) instanceof IComponentInstance )
			{
				Map< String, PropertyInfo > easerProperties = null;
				synchronized( CMFactory.getLockObject( ) )
				{
					easerProperties = MXMLProperties.getAttributesForItem( (IComponentInstance) easer.getValue( ) );
				}

				if( easerProperties != null )
				{
					// Easer entries never replace existing ones; effect properties take precedence
					// over easer properties with the same name.
					for( String key : easerProperties.keySet( ) )
					{
						if( !properties.containsKey( key ) )
						{
							properties.put( key, easerProperties.get( key ) );
						}
					}
				}
			}
		}
	}

	//
	protected void setEaserProperty( String property, String value )
		throws ModelEditException
	{
		if ( _childEffects != null && !_childEffects.isEmpty( ) )
		{
			// set the property in all effects, since i guess that's sane...
			IMXMLModel model = TimelineModel.getInstance( ).getMXMLModel( false );
			model.beginEditBatch( );
			try
			{
				for( IEffect effect : _childEffects )
				{
					setChildEffectEaserProperty( effect, property, value );
				}
			}
			finally
			{
				model.endEditBatch( );
			}
		}
	}

	//
	protected boolean hasEaserProperty( String property )
	{
		boolean result = false;

		if ( _childEffects != null && !_childEffects.isEmpty( ) )
		{
			// get the first property...
			Iterator< IEffect > iterator = _childEffects.iterator( );
			IEffect firstItem = iterator.next( );

			IMXMLProperty easer = firstItem.getChildProperty( "easer" );
			if ( easer != null && easer.getValue( ) instanceof IComponentInstance )
			{
				IComponentInstance easerComponent = (IComponentInstance) easer.getValue( );
				IMXMLProperty easerProperty = easerComponent.getProperty( property );
				if ( easerProperty != null )
				{
					result = ( easerProperty.getValue( ) != null );
				}
			}
		}

		return result;
	}

	//
	protected String getEaserProperty( String property )
	{
		String result = null;

		if ( _childEffects != null && !_childEffects.isEmpty( ) )
		{
			// take the value from the first child...
			Iterator< IEffect > iterator = _childEffects.iterator( );
			IEffect firstItem = iterator.next( );

			result = getChildEaserProperty( firstItem, property );
		}

		return result;
	}

	//
	protected String getEffectASClass()
	{
		return "mx.effects.Parallel";
	}

	// tells if a given property is for the composite effect itself (so
	// we directly change said), or if the property should be applied to the
	// children (which likely means changing multiple instances and
	// the child property specifically).
	protected boolean isBarEffectProperty( String property )
	{
		return (
			"startDelay".equals( property ) ||
			"duration".equals( property ) ||
			"repeatCount".equals( property ) ||
			"repeatDelay".equals( property ) );
	}

	// the inverse of isBarEffectProperty - this is added to differentiate
	// the case where properties are not supported by the current bar.
	protected boolean isChildEffectProperty( String property )
	{
		return ( !isBarEffectProperty( property ) );
	}

	// check whether all child effects have this property...
	protected boolean isCommonChildEffectProperty( String property )
	{
		boolean result = false;

		// only valid if it's not a bar effect property...
		if ( !isBarEffectProperty( property ) )
		{
			// this could be easers...
			if ( isEaserProperty( property ) )
			{
				result = true;
			}
			else if ( "easer".equals( property ) )
			{
				result = true;
			}
			else
			{
				// check if all child effects handle the property...
				Set< IEffect > effectsForProperty = getChildEffectsForProperty( property );
				// The set holds every child only when the property maps onto all of them. With
				// getChildEffectsForProperty as written here, that set has at most one element, so
				// the property counts as common only when the composite has a single child effect.
				result = effectsForProperty != null && effectsForProperty.containsAll( _childEffects );
			}
		}

		return result;
	}

	//
	protected void setChildEffectProperty( String property, String value )
		throws ModelEditException
	{
		// if it's a common property, set it on all children...
		if ( isCommonChildEffectProperty( property ) )
		{
			setCommonChildEffectProperty( property, value );
		}
		else
		{
			Set< IEffect > effectsForProperty = getChildEffectsForProperty( property );
			if ( effectsForProperty != null && !effectsForProperty.isEmpty( ) )
			{
				IMXMLModel model = TimelineModel.getInstance( ).getMXMLModel( false );
				model.beginEditBatch( );
				try
				{
					for( IEffect effect : effectsForProperty )
					{
						setChildEffectProperty( effect, property, value );
					}
				}
				finally
				{
					model.endEditBatch( );
				}
			}
		}
	}

	//
	protected void setChildEffectProperty( IEffect effect, String property, String value )
		throws ModelEditException
	{
		assert( _childEffects != null && _childEffects.contains( effect ) );

		// get this out of the way...
		IMXMLModel model = TimelineModel.getInstance( ).getMXMLModel( false );
		model.beginEditBatch( );
		try
		{
			// make the call...
			if ( "spark.effects.Animate".equals( effect.getAsClass( ) ) && isAnimateProperty( property ) )
			{
				// handle animate cases...
				setPropertyValueInAnimate( effect, property, value );
			}
			else if( isEaserProperty( property ) )
			{
				setChildEffectEaserProperty( effect, property, value );
			}
			else
			{
				// straight pass-through.
				effect.setProperty( property, value );
			}
		}
		finally
		{
			model.endEditBatch( );
		}
	}

	//
	protected void setChildEffectEaserProperty( IEffect effect, String property, String value )
		throws ModelEditException
	{
		assert( _childEffects != null && _childEffects.contains( effect ) );
		assert( isEaserProperty( property ) );

		// get this out of the way...
		IMXMLModel model = TimelineModel.getInstance( ).getMXMLModel( false );
		model.beginEditBatch( );
		try
		{
			// make the call...
			IMXMLProperty easer = effect.getChildProperty( "easer" );
			if ( easer != null && easer.getValue( ) instanceof IComponentInstance )
			{
				IComponentInstance easerComponent = (IComponentInstance) easer.getValue( );

				// set the value on the easer instance...
				easerComponent.setProperty( property, value );
			}
		}
		finally
		{
			model.endEditBatch( );
		}
	}

	//
	protected void setCommonChildEffectProperty( String property, String value )
		throws ModelEditException
	{
		// apply to every child effect...
		if ( _childEffects != null && !_childEffects.isEmpty( ) )
		{
			IMXMLModel model = TimelineModel.getInstance( ).getMXMLModel( false );
			model.beginEditBatch( );
			try
			{
				for( IEffect effect : _childEffects )
				{
					setChildEffectProperty( effect, property, value );
				}
			}
			finally
			{
				model.endEditBatch( );
			}
		}
	}

	//
	protected boolean hasChildEffectProperty( String property )
	{
		boolean result = false;

		if ( isCommonChildEffectProperty( property ) )
		{
			result = hasCommonChildEffectProperty( property );
		}
		else
		{
			Set< IEffect > effectsForProperty = getChildEffectsForProperty( property );
			if ( effectsForProperty != null && !effectsForProperty.isEmpty( ) )
			{
				Iterator< IEffect > iterator = effectsForProperty.iterator( );
				IEffect firstItem = iterator.next( );

				result = hasChildEffectProperty( firstItem, property );
			}
		}

		return result;
	}

	//
	protected boolean hasChildEffectProperty( IEffect effect, String property )
	{
		boolean result = false;

		assert( _childEffects != null && _childEffects.contains( effect ) );

		// duration counts as present whenever it is supported...
		if ( "duration".equals( property ) )
		{
			// Duration counts as present whenever it is supported, even when no child sets it
			// explicitly; the value is then taken from the effect's effective duration.
			result = supportsDuration( );
		}
		else
		{
			IMXMLProperty propertyItem = effect.getProperty( property );
			if ( propertyItem != null )
			{
				Object propertyValue = propertyItem.getValue( );
				result = ( propertyValue != null );
			}
		}

		return result;
	}
	//
	protected boolean hasCommonChildEffectProperty( String property )
	{
		boolean result = false;

		// duration counts as present whenever it is supported...
		if ( "duration".equals( property ) )
		{
			result = supportsDuration( );
		}
		else if ( _childEffects != null && !_childEffects.isEmpty( ) )
		{
			// get the first result
			Iterator< IEffect > iterator = _childEffects.iterator( );
			IEffect firstItem = iterator.next( );

			result = hasChildEffectProperty( firstItem, property );

			// Under assertions, every child must agree with the first one on whether the property
			// is present.
			assert( checkHasCommonChildEffectProperty( property, result) );
		}

		return result;
	}

	//
	protected boolean checkHasCommonChildEffectProperty( String property, boolean hasProperty )
	{
		boolean result = true;

		if ( _childEffects != null && !_childEffects.isEmpty( ) )
		{
			// error = some child differs in having the property.
			for( IEffect effect : _childEffects )
			{
				// check whether all have the same property...
				boolean childHasProperty = hasChildEffectProperty( effect, property );
				if( hasProperty != childHasProperty )
				{
					result = false;
					break;
				}
			}
		}

		return result;
	}
	//
	protected String getChildEffectProperty( String property )
	{
		String result = null;

		if ( isCommonChildEffectProperty( property ) )
		{
			result = getCommonChildEffectProperty( property );
		}
		else
		{
			Set< IEffect > effectsForProperty = getChildEffectsForProperty( property );
			if ( effectsForProperty != null && !effectsForProperty.isEmpty( ) )
			{
				Iterator< IEffect > iterator = effectsForProperty.iterator( );
				IEffect firstItem = iterator.next( );

				result = getChildEffectProperty( firstItem, property );
			}
		}

		return result;
	}

	//
	protected String getChildEffectProperty( IEffect effect, String property )
	{
		assert( _childEffects != null && _childEffects.contains( effect ) );

		String result = null;

		// A pending property being edited takes precedence over whatever the model currently
		// holds, so reads during an edit see the new value.
		if( pendingProperty != null && pendingProperty.equals( property ) )
		{
			result = pendingValue;
		}
		else if ( "spark.effects.Animate".equals( effect.getAsClass( ) ) && isAnimateProperty( property ) )
		{
			// handle animate cases...
			result = getPropertyValueFromAnimate( effect, property );
		}
		else
		{
			// Fallback chain when the child has no explicit value: duration comes from the
			// effect's own duration; easer properties come from the easer instance; anything still
			// null gets the model default below.
			result = effect.getPropertyStringValue( property );

			if( result == null )
			{
				if( "duration".equals( property ) )
				{
					result = Integer.toString( effect.getDuration( ) );
				}
				else if( isEaserProperty( property ) )
				{
					result = getChildEaserProperty( effect, property );
				}
			}
		}

		// if no result fill with model default...
		if( result == null )
		{
			result = getPropertyDefault( property );
		}

		return result;
	}

	//
	protected String getCommonChildEffectProperty( String property )
	{
		String result = null;

		if( pendingProperty != null && pendingProperty.equals( property ) )
		{
			result = pendingValue;
		}
		else if( _childEffects != null && !_childEffects.isEmpty( ) )
		{
			// take the value from the first child
			Iterator< IEffect > iterator = _childEffects.iterator( );
			IEffect firstItem = iterator.next( );

			result = getChildEffectProperty( firstItem, property );

			// Under assertions, every child must report the same value, or all must report null.
			assert( checkCommonChildEffectProperty( property, result ) );
		}

		// if no result fill with model default...
		if( result == null )
		{
			result = getPropertyDefault( property );
		}

		return result;
	}

	//
	protected boolean checkCommonChildEffectProperty( String property, String value )
	{
		boolean result = true;

		// error = some child doesn't have the property, or the property
		// has a different value.
		if ( _childEffects != null && !_childEffects.isEmpty( ) )
		{
			if ( value != null )
			{
				for( IEffect effect : _childEffects )
				{
					String childValue = getChildEffectProperty( effect, property );
					if( !value.equals( childValue ) )
					{
						result = false;
						break;
					}
				}
			}
			else
			{
				// we expect null values on all children...
				for( IEffect effect : _childEffects )
				{
					String childValue = getChildEffectProperty( effect, property );
					if( childValue != null )
					{
						result = false;
						break;
					}
				}
			}
		}

		return result;
	}

	//
	protected int getCommonChildEffectIntegerProperty( String property, int defaultValue )
	{
		int result = defaultValue;

		if ( _childEffects != null && !_childEffects.isEmpty( ) )
		{
			// take the value from the first child
			Iterator< IEffect > iterator = _childEffects.iterator( );
			IEffect firstItem = iterator.next( );

			try
			{
				// parse the child's string value...
				result = Integer.parseInt( firstItem.getPropertyStringValue( property ) );
			}
			catch ( NumberFormatException formatException )
			{
				// i guess return default...
				result = defaultValue;
			}

			// This check parses each child the same way, so children that all lack the property
			// agree on the default and pass.
			assert( checkCommonChildEffectIntegerProperty( property, result, defaultValue ) );
		}

		return result;
	}

	//
	protected boolean checkCommonChildEffectIntegerProperty( String property, int value, int defaultValue )
	{
		boolean result = true;

		// error = some child doesn't have the property, or the property
		// has a different value.
		if ( _childEffects != null && !_childEffects.isEmpty( ) )
		{
			for( IEffect effect : _childEffects )
			{
				// default...
				int childValue = defaultValue;
				try
				{
					// parse the child's string value...
					childValue = Integer.parseInt( effect.getPropertyStringValue( property ) );
				}
				catch ( NumberFormatException formatException )
				{
					// i guess return default...
					childValue = defaultValue;
				}

				if ( value != childValue )
				{
					result = false;
					break;
				}
			}
		}

		return result;
	}

	//
	protected int getChildEffectDuration(  )
	{
		int result = 0;

		// the duration of the first child effect is used; all children
		// are expected to have the same duration.
		if ( _childEffects != null && !_childEffects.isEmpty( ) )
		{
			// save for comparison...
			Iterator< IEffect > iterator = _childEffects.iterator( );
			IEffect firstItem = iterator.next( );
			// Uses the child's effective duration rather than its stored string, so children
			// without an explicit duration still report a number.
			result = firstItem.getDuration( );

			// Under assertions, every child must have the same duration as the first.
			assert( checkDurations( result ) );
		}

		return result;
	}

	//
	//
	protected boolean checkDurations( int duration )
	{
		boolean result = true;

		if ( _childEffects != null && !_childEffects.isEmpty( ) )
		{
			for ( IEffect effect : _childEffects )
			{
				if ( effect.getDuration( ) != duration )
				{
					result = false;
					break;
				}
			}
		}

		return result;
	}

	//
	protected int getChildEffectRepeatCount(  )
	{
		// Defaults: repeatCount 1 (play once) and repeatDelay 0 when the children carry no
		// parseable value.
		return getCommonChildEffectIntegerProperty( "repeatCount", 1 );
	}

	//
	protected int getChildEffectRepeatDelay(  )
	{
		return getCommonChildEffectIntegerProperty( "repeatDelay", 0 );
	}

	//
	protected String getChildEaserProperty( IEffect effect, String property )
	{
		String result = null;

		IMXMLProperty easer = effect.getChildProperty( "easer" );
		if ( easer != null && easer.getValue( ) instanceof IComponentInstance )
		{
			IComponentInstance easerComponent = (IComponentInstance) easer.getValue( );

			// read the value set on the easer...
			result = easerComponent.getPropertyStringValue( property );

			if ( result == null )
			{
				// if it's empty, add default values from the source info...
				result = getDefaultEaserProperty( easerComponent, property );
			}
		}

		return result;
	}

	// returns true if the easer class is the same for all child effects...
	protected boolean checkEaserClassName( String easerClass )
	{
		boolean result = true;

		// check easer class on all properties..., for a null class, no check
		if ( _childEffects != null && !_childEffects.isEmpty( ) && easerClass != null )
		{
			// error = we have a null easer, or some other.
			for ( IEffect effect : _childEffects )
			{
				IMXMLProperty easerProperty = effect.getProperty( "easer" );
				if ( easerProperty == null )
				{
					result = false;
					break;
				}
				else
				{
					IComponentInstance easerItem = (IComponentInstance) easerProperty.getValue( );
					if ( easerItem == null || !easerClass.equals( easerItem.getAsClass( ) ) )
					{
						result = false;
						break;
					}
				}
			}
		}

		return result;
	}

	//
	protected void clearChildEffectProperty( String property )
		throws ModelEditException
	{
		// if it's a common property, clear it on all children...
		if ( isCommonChildEffectProperty( property ) )
		{
			clearCommonChildEffectProperty( property );
		}
		else
		{
			Set< IEffect > effectsForProperty = getChildEffectsForProperty( property );
			if ( effectsForProperty != null && !effectsForProperty.isEmpty( ) )
			{
				IMXMLModel model = TimelineModel.getInstance( ).getMXMLModel( false );
				model.beginEditBatch( );
				try
				{
					for( IEffect effect : effectsForProperty )
					{
						clearChildEffectProperty( effect, property );
					}
				}
				finally
				{
					model.endEditBatch( );
				}
			}
		}
	}

	//
	protected void clearChildEffectProperty( IEffect effect, String property )
		throws ModelEditException
	{
		assert( _childEffects != null && _childEffects.contains( effect ) );

		// get this out of the way...
		IMXMLModel model = TimelineModel.getInstance( ).getMXMLModel( false );
		model.beginEditBatch( );
		try
		{
			// make the call...
			effect.setProperty( property, (String)null );
		}
		finally
		{
			model.endEditBatch( );
		}
	}

	//
	protected void clearCommonChildEffectProperty( String property )
		throws ModelEditException
	{
		// clear from all child effects...
		if ( _childEffects != null && !_childEffects.isEmpty( ) )
		{
			IMXMLModel model = TimelineModel.getInstance( ).getMXMLModel( false );
			model.beginEditBatch( );
			try
			{
				for ( IEffect effect : _childEffects )
				{
					clearChildEffectProperty( effect, property );
				}
			}
			finally
			{
				model.endEditBatch( );
			}
		}
	}

	//
	protected static IBaseMXMLProperty getPropertyForState( IBaseMXMLItem target, String propertyName, String state )
	{
		IBaseMXMLProperty result = null;

		// A null state means the base (non-state-specific) property name is used.
		final String propertyNameInState = ( state != null ) ?
			InlineStatesEncoder.getStateSpecificPropertyName( propertyName, state ) :
			propertyName;

		result = (IBaseMXMLProperty) target.getChildProperty( propertyNameInState );

		return result;
	}

	//
	protected static IBaseMXMLItem getPropertyItemForState( IBaseMXMLItem target, String propertyName, String state )
	{
		IBaseMXMLItem result = null;

		// look for the child property.
		// note, this can't be used for array values...
		IBaseMXMLProperty propertyItem = getPropertyForState( target, propertyName, state );

		if ( propertyItem != null )
		{
			Object propertyValue = propertyItem.getValue( );
			// Only item values are returned, mapped to their base item; plain string values give
			// null.
			if ( propertyValue != null && propertyValue instanceof IMXMLItem )
			{
				result = StatefulMXMLModelFactory.getBaseItem( (IMXMLItem) propertyValue );
			}
		}

		return result;
	}

	//
	protected static Collection< String > getPropertyDeltasForItem(
		IBaseMXMLItem target, IPropertyHolder itemToSearch, String fromState, String toState )
	{
		Collection< String > result = null;

		// find the names of the properties of the item that change between the states...
		StateDeltaModel deltaModel = TimelineModel.getInstance( ).getDeltaModel( target.getModel( ) );
		if ( deltaModel != null )
		{
			// only the item itself is looked up here...
			Map< IBaseMXMLItem, Collection< String > > propertyDeltas =
				deltaModel.getChangedProperties( target, fromState, toState );

			// Only properties changed directly on itemToSearch count here; changes in nested items
			// are collected by getChildDeltasForItem.
			if ( propertyDeltas != null && propertyDeltas.containsKey( itemToSearch ) )
			{
				result = propertyDeltas.get( itemToSearch );
			}
		}

		return result;
	}

	// get all changed items nested inside the specified item...
	protected static Collection< IMXMLItem > getChildDeltasForItem(
		IBaseMXMLItem target, IPropertyHolder itemToSearch, String fromState, String toState )
	{
		Collection< IMXMLItem > result = null;

		StateDeltaModel deltaModel = TimelineModel.getInstance( ).getDeltaModel( target.getModel( ) );
		if ( deltaModel != null )
		{
			Map< IBaseMXMLItem, Collection< String > > propertyDeltas =
				deltaModel.getChangedProperties( target, fromState, toState );

			if ( propertyDeltas != null && !propertyDeltas.isEmpty( ) )
			{
				for ( IBaseMXMLItem item : propertyDeltas.keySet( ) )
				{
					// include any item in the map that's deeply nested in this one...
					if ( itemToSearch.isAncestorOf( item ) )
					{
						// The result stays null rather than empty when nothing nested changed;
						// hasDeltasInItem depends on null meaning "no change".
						if ( result == null )
						{
							result = new HashSet< IMXMLItem >( );
						}

						result.add( item );
					}
				}
			}
		}

		return result;
	}

	// check deeply for changes...
	protected static boolean hasDeltasInItem(
		IBaseMXMLItem target, IPropertyHolder itemToSearch, String fromState, String toState )
	{
		boolean result = false;

		// find all modified properties in item or children of item...
		if( getPropertyDeltasForItem( target, itemToSearch, fromState, toState ) != null ||
			getChildDeltasForItem( target, itemToSearch, fromState, toState ) != null )
		{
			result = true;
		}

		return result;
	}

	// check whether has color delta for a property...
	protected static boolean hasColorDelta(
		IBaseMXMLItem target, IPropertyHolder itemToSearch, String property, String fromState, String toState )
	{
		boolean result = false;

		Collection< String > properties = getPropertyDeltasForItem( target, itemToSearch, fromState, toState );
		if ( properties != null && properties.contains( property ) )
		{
			// check for values in both states for item...
			String fromColor = getColorPropertyValueInState( itemToSearch, fromState, property );
			String toColor = getColorPropertyValueInState( itemToSearch, toState, property );

			// Both colors are present, so there is a delta only if they differ. With exactly one
			// present, there is always a delta. With neither present, there is none.
			if( fromColor != null && toColor != null )
			{
				// currently, we need the color values to be different, otherwise we'll get no-op step sequence.
				result = !colorStringsEqual( fromColor, toColor );
			}
			// item not having value in state must be resolved to color...
			else if( fromColor != null || toColor != null )
			{
				// one color, not the other - must be different.
				result = true;
			}
		}

		return result;
	}

	// check whether there is a color delta between two items...
	protected static boolean hasColorDeltaBetweenItems(
		IBaseMXMLItem target, IPropertyHolder fromItem, IPropertyHolder toItem, String property, String fromState,
		String toState )
	{
		boolean result = false;

		// check both states and hope the property exists in some value...
		String fromColor = getColorPropertyValueInState( fromItem, fromState, property );
		String toColor = getColorPropertyValueInState( toItem, toState, property );

		// Same rule as hasColorDelta, except the two values are read from two different items. The
		// state-delta model is not consulted first.
		if( fromColor != null && toColor != null )
		{
			// currently, we need the color values to be different, otherwise we'll get no-op step sequence.
			result = !colorStringsEqual( fromColor, toColor );
		}
		// item not having value in state must be resolved to color...
		else if( fromColor != null || toColor != null )
		{
			// one color, not the other - must be different.
			result = true;
		}

		return result;
	}

	// get a numeric value from the item in the state.
	protected static double getNumericPropertyValueInState(
		IPropertyHolder item, String state, String property, double defaultValue )
	{
		// use default...
		double result = defaultValue;

		// name of the state specific override...
		String stateProperty = InlineStatesEncoder.getStateSpecificPropertyName( property, state );

		String stringValue = item.getPropertyStringValue( property );
		IProperty overrideProperty = item.getProperty( stateProperty );

		// always prefer the stateful property if present...
		if ( overrideProperty != null )
		{
			String overrideValue = overrideProperty.getStringValue( );
			try
			{
				// parse the override value...
				result = Double.parseDouble( overrideValue );
			}
			catch ( NumberFormatException formatException )
			{
				// i guess return default...
				result = defaultValue;
			}
		}
		else if ( stringValue != null )
		{
			try
			{
				// parse the base value...
				result = Double.parseDouble( stringValue );
			}
			catch ( NumberFormatException formatException )
			{
				// i guess return default...
				result = defaultValue;
			}
		}

		return result;
	}

	// check whether there is a numeric delta within an epsilon difference...
	protected static boolean hasNumericDelta(
		IBaseMXMLItem target, IPropertyHolder itemToSearch, String property, double epsilon, String fromState,
		String toState, double defaultValue )
	{
		boolean result = false;

		// check whether we have a property..
		Collection< String > properties = getPropertyDeltasForItem( target, itemToSearch, fromState, toState );
		if ( properties != null && properties.contains( property ) )
		{
			// check for values in both states for item...
			double fromValue = getNumericPropertyValueInState( itemToSearch, fromState, property, defaultValue );
			double toValue = getNumericPropertyValueInState( itemToSearch, toState, property, defaultValue );

			// The difference must strictly exceed epsilon. With an epsilon of 0.1, values 1.0 and
			// 1.05 count as no change.
			result = Math.abs( fromValue - toValue ) > epsilon;
		}

		return result;
	}

	// check whether a given difference between two items in states will have a difference large enough to be interesting...
	protected static boolean hasNumericDeltaBetweenItems(
		IBaseMXMLItem target, IPropertyHolder fromItem, IPropertyHolder toItem, String property, double epsilon,
		String fromState, String toState, double defaultValue )
	{
		// get values w/ defaulting if not present...
		double fromValue = getNumericPropertyValueInState( fromItem, fromState, property, defaultValue );
		double toValue = getNumericPropertyValueInState( toItem, toState, property, defaultValue );

		// check epsilon...
		if ( Math.abs( fromValue - toValue ) > epsilon )
		{
			return true;
		}

		return false;
	}

	// check if an existing spark.animate effect animates a given property...
	protected static boolean animateAnimatesProperty( IEffect animate, String property )
	{
		boolean result = false;

		if ( animate != null && property != null )
		{
			IArray motionPathsArray = animate.getArrayAccessor( "motionPaths" );
			for ( Iterator< IMXMLItem > iterator = motionPathsArray.iterator( ); iterator.hasNext( ); )
			{
				IMXMLItem motionPath = (IMXMLItem) iterator.next( );

				if ( motionPath != null && motionPath instanceof IPropertyHolder )
				{
					// find if it has a motion path targeting the specified property...
					IMXMLProperty propertyProperty = motionPath.getChildProperty( "property" );

					if ( property.equals( propertyProperty.getStringValue( ) ) )
					{
						result = true;
						break;
					}
				}
			}
		}

		return result;
	}

	//
	protected Set< IEffect > getChildEffectsForProperty( String property )
	{
		// get effect for property...
		Set< IEffect > result = null;

		IEffect effect = getChildEffectForProperty( property );
		if ( effect != null )
		{
			// The set holds at most one effect; null means no child handles the property.
			result = new HashSet< IEffect >(  );
			result.add( effect );
		}

		return result;
	}

	//
	protected IEffect getChildEffectForProperty( String property )
	{
		IEffect result = null;

		final String targetProperty = getTargetPropertyForEffectProperty( property );

		if( _childEffects != null && targetProperty != null )
		{
			// find the color effect for color properties, else return the animate effect
			if ( "color".equals( targetProperty ) )
			{
				// find a color effect...
				for ( IEffect effect : _childEffects )
				{
					if ( "spark.effects.AnimateColor".equals( effect.getAsClass( ) ) )
					{
						result = effect;
						break;
					}
				}
			}
			else
			{
				// find an animate effect with a motion path for the target property...
				for ( IEffect effect : _childEffects )
				{
					if ( "spark.effects.Animate".equals( effect.getAsClass( ) ) &&
						animateAnimatesProperty( effect, targetProperty ) )
					{
						result = effect;
						break;
					}
				}
			}
		}

		return result;
	}

	// get the value from the motion path of the animate effect
	protected String getPropertyValueFromAnimate(
		IEffect animateEffect, String effectProperty)
	{
		String result = null;

		final String targetProperty = getTargetPropertyForEffectProperty( effectProperty );

		if ( animateEffect != null && targetProperty != null )
		{
			// find the animate motion path element based on property.
			IArray motionPathsArray = animateEffect.getArrayAccessor( "motionPaths" );
			IPropertyHolder targetMotionPath = null;
			for ( Iterator< IMXMLItem > iterator = motionPathsArray.iterator( );
				iterator.hasNext( );
				)
			{
				IMXMLItem motionPath = (IMXMLItem) iterator.next( );

				if ( motionPath != null && motionPath instanceof IPropertyHolder )
				{
					// find if it has a motion path targeting the specified property...
					IMXMLProperty propertyProperty = motionPath.getChildProperty( "property" );

					// check for target property name...
					if ( targetProperty.equals( propertyProperty.getStringValue( ) ) )
					{
						targetMotionPath = (IPropertyHolder) motionPath;
						break;
					}
				}
			}

			if ( targetMotionPath != null )
			{
				// determine the animate property name...
				final String animateProperty = getAnimatePropertyForEffectProperty( effectProperty );

				if ( animateProperty != null )
				{
						// OK, we don't have to create it - get the value
						// from the existing element...
					result = targetMotionPath.getPropertyStringValue( animateProperty );
				}
			}
		}

		return result;
	}

	// set the value on the motion path of the animate effect
	protected void setPropertyValueInAnimate(
		IEffect animateEffect, String effectProperty, String value ) throws ModelEditException
	{
		final String targetProperty = getTargetPropertyForEffectProperty( effectProperty );

		if ( animateEffect != null && targetProperty != null )
		{
			// find the animate motion path element based on property.
			IArray motionPathsArray = animateEffect.getArrayAccessor( "motionPaths" );

			IPropertyHolder targetMotionPath = null;
			for ( Iterator< IMXMLItem > iterator = motionPathsArray.iterator( );
				iterator.hasNext( );
				)
			{
				IMXMLItem motionPath = (IMXMLItem) iterator.next( );
				if ( motionPath != null && motionPath instanceof IPropertyHolder )
				{
					IMXMLProperty propertyProperty = motionPath.getChildProperty( "property" );

					// check for target property name...
					if ( targetProperty.equals( propertyProperty.getStringValue( ) ) )
					{
						targetMotionPath = (IPropertyHolder) motionPath;
						break;
					}
				}
			}

			// When no motion path targets the property yet, a SimpleMotionPath is created. Its
			// "property" is set first so later lookups by property name find it.
			if( targetMotionPath == null )
			{
				// create a new motion path...
				motionPathsArray = animateEffect.getArrayAccessor( "motionPaths" );
				// Prepares the motionPaths array to accept a new element before newInstance is
				// called.
				motionPathsArray.makeInsertionPosition( );
				targetMotionPath =
					(IPropertyHolder) motionPathsArray.newInstance(
						"spark.effects.animation.SimpleMotionPath", null, 1 );

				// initialize the value property binding...
				targetMotionPath.setProperty( "property", targetProperty );
			}

			if( targetMotionPath != null )
			{
				// determine the animate property name...
				final String animateProperty = getAnimatePropertyForEffectProperty( effectProperty );

				if ( animateProperty != null )
				{
					// set the value on the motion path...
					targetMotionPath.setProperty( animateProperty, value );
				}
			}
		}
	}

	//
	protected boolean isAnimateColorProperty( String property )
	{
		boolean result = false;

		Collection< String > animateColorProperties = getAnimateColorProperties( );
		if ( animateColorProperties != null && !animateColorProperties.isEmpty( ) )
		{
			result = animateColorProperties.contains( property );
		}

		return result;
	}

	//
	protected boolean isAnimateProperty( String property )
	{
		boolean result = false;

		Collection< String > animateProperties = getAnimateProperties( );
		if ( animateProperties != null && !animateProperties.isEmpty( ) )
		{
			result = animateProperties.contains( property );
		}

		return result;
	}

	//
	protected Collection< String > getAnimateColorProperties( )
	{
		HashSet< String > result = new HashSet< String >( );

		result.add( "colorFrom" );
		result.add( "colorTo" );

		return result;
	}

	// names of the properties that go to the Animate effect.
	abstract protected Collection< String > getAnimateProperties( );

	//
	abstract protected String getCompositeEffectTargetID( );

	//
	abstract protected String getTargetPropertyForEffectProperty( String effectProperty );

	//
	abstract protected String getAnimatePropertyForEffectProperty( String effectProperty );

	//
	abstract protected boolean needsColorEffect( );

	//
	abstract protected boolean needsAnimateEffect( );


	//
	abstract protected void makeRealAnimateMotionPaths( IEffect animateEffect )
		throws ModelEditException;

	// if not virtual, the set of IEffect's that we're routing properties to...
	// NOTE: this can be null in virtual mode...
	protected Set< IEffect > _childEffects = null;

	// base class for the composite effect bar factories...
	abstract static protected class CompositeFactory
		extends EffectBar.Factory
	{
		//
		public String getEffectASClass( )
		{
			return "mx.effects.Parallel";
		}

		//
		protected IEffect createEffect( TimelineModel.ITrackListEntry parentTrack, String effectClass )
		{
			IEffect result = null;

			IMXMLModel model = TimelineModel.getInstance( ).getMXMLModel( false );
			if ( model != null )
			{
				model.beginEditBatch( );
				try
				{
					result = parentTrack.getTrackEffect( );
					// The track's effect is reused only when it is already a Parallel; otherwise a
					// new track-level Parallel is created.
					if ( result == null || !result.isParallel( ) )
					{
						result = parentTrack.newTrackParallel( );
					}
				}
				catch ( ModelEditException meException )
				{
					GlobalLog.log( "Error creating effect: " + effectClass, meException );
				}
				finally
				{
					model.endEditBatch( );
				}
			}

			return result;
		}

		//
		public Collection< TimelineModel.IEffectBar > createEffectBars(
			TimelineModel.ITrackListEntry parentTrack, Collection< IEffect > knownEffects, String fromState,
			String toState )
		{
			// get the bars for the known effects...
			Set< TimelineModel.IEffectBar > result = (Set)createEffectBars( parentTrack, knownEffects );

			// if there are none, create virtual bars for the state changes...
			if ( result.isEmpty( ) )
			{
				Collection< TimelineModel.IEffectBar > newBars = createVirtualEffectBars( parentTrack, fromState, toState );
				if ( newBars != null && !newBars.isEmpty( ) )
				{
					result.addAll( newBars );
				}
			}

			return result;
		}

		//
		abstract protected Collection< TimelineModel.IEffectBar > createVirtualEffectBars(
			TimelineModel.ITrackListEntry parentTrack, String fromState, String toState );
	}

	// merge a child item value of a property into the parent's property for the given state...
	protected static void consolidateChild(
		IBaseMXMLItem parent, String state, String propertyName, IMXMLItem child )
		throws ModelEditException
	{
		if ( parent instanceof IBasePropertyHolder )
		{
			IBasePropertyHolder baseParent = (IBasePropertyHolder) parent;

			IBaseMXMLProperty targetProperty = (IBaseMXMLProperty) baseParent.getProperty( propertyName );

			IMXMLItem targetPropertyItem = null;
			// Lookup order: the base property, then the state-specific property, and finally a new
			// property value named after the child.
			if ( targetProperty == null )
			{
				// look for the state specific property...
				final String statefulName = InlineStatesEncoder.getStateSpecificPropertyName( propertyName, state );

				targetProperty = (IBaseMXMLProperty) baseParent.getProperty( statefulName );

				if ( targetProperty != null )
				{
					// The state-specific value is pushed to the default value before its item is
					// read and merged.
					targetProperty.pushToDefaultValue( );
					targetPropertyItem = (IMXMLItem) targetProperty.getValue( );
				}
				else
				{
					targetPropertyItem = baseParent.newPropertyValue( propertyName, child.getName( ), 0 );
				}
			}
			else
			{
				targetPropertyItem = (IMXMLItem) targetProperty.getValue( );
			}

			// Nothing is merged when the target is the child itself or is structurally equivalent
			// to it.
			if ( targetPropertyItem != null && !targetPropertyItem.equals( child ) )
			{
				// equal items need no merge, so also check for equivalence...
				if ( !new ModelCompare( ).isEquivalent(
					targetPropertyItem, child ) )
				{
					// merge child if possible...
					IBaseMXMLItem baseTargetPropertyItem = StatefulMXMLModelFactory.getBaseItem( targetPropertyItem );
					if ( baseTargetPropertyItem instanceof IBasePropertyHolder )
					{
						// The merge uses the parent's extant states as the full set of known
						// states.
						consolidateItems( (IBasePropertyHolder) baseTargetPropertyItem, state, baseParent.getExtantStates( ), child);
					}
				}
			}
		}
	}

	// add set existing items (e.g. for arrays like motionPaths)...
	protected static void consolidateArray(
		IArray targetArray, String state, Set< String > extantStates, IArray sourceArray )
		throws ModelEditException
	{
		// match up ordered children, and add children as needed for
		// the remaining source items.
		Iterator< IMXMLItem > sourceIterator = sourceArray.iterator( );

		// strategy: step sourceArray and targetArray forwards, pairing items,
		// consolidating pairs, and creating a single item if no match found...
		Iterator< IMXMLItem > targetIterator = targetArray.iterator( );

		// step through as pairs for as long as we can...
		while ( sourceIterator.hasNext( ) && targetIterator.hasNext( ) )
		{
			IMXMLItem sourceItem = sourceIterator.next( );
			IBaseMXMLItem targetItem = StatefulMXMLModelFactory.getBaseItem( (IMXMLItem) targetIterator.next( ) );

			// get impact on target item...
			if ( targetItem instanceof IBasePropertyHolder )
			{
				consolidateItems( (IBasePropertyHolder) targetItem, state, extantStates, sourceItem );
			}
		}

		// add any extra source items, included in the source item's states...
		while( sourceIterator.hasNext( ) )
		{
			IMXMLItem sourceItem = sourceIterator.next( );

			// Only instance items can be appended; other kinds of extra source item are skipped.
			if ( sourceItem instanceof IInstance )
			{
				IDesignModel.IModelPosition insertAt = targetArray.getInsertionPosition( 3 );

				// this currently requires an instance item...
				IInstance sourceInstance = (IInstance) sourceItem;
				IInstance newItem = targetArray.newInstance( sourceInstance.getAsClass( ), insertAt );

				IBaseMXMLItem baseNewItem = StatefulMXMLModelFactory.getBaseItem( newItem );
				if ( baseNewItem instanceof IBasePropertyHolder )
				{
					// find the source item state set...
					IBaseMXMLItem sourceBaseItem = StatefulMXMLModelFactory.getBaseItem( (IMXMLItem)sourceItem);

					// add in the properties...
					consolidateItems( (IBasePropertyHolder) baseNewItem, state, extantStates, sourceItem );

					// The appended item is included only in the states the source item exists in.
					baseNewItem.setIncludedStates( sourceBaseItem.getExtantStates( ), extantStates, false );
				}
			}
		}
	}

	// add set existing properties, arrays, and states.
	protected static void consolidateItems(
		IBasePropertyHolder targetItem, String state, Set< String > extantStates, IMXMLItem sourceItem )
		throws ModelEditException
	{
		// get existing states and add our current state...
		Set< String > states = ( (IBaseMXMLItem) targetItem ).getIncludedStates( targetItem.getExtantStates( ) );
		// The target keeps the states it was already included in and gains the state being merged.
		states.add( state );
		( (IBaseMXMLItem) targetItem ).setIncludedStates( states, extantStates, false );

		// merge the property children of the source item...
		for ( IMXMLItem child : sourceItem.getChildren( ) )
		{
			if ( child instanceof IMXMLProperty )
			{
				IMXMLProperty childProperty = (IMXMLProperty) child;

				Object propertyValue = childProperty.getValue( );

				// handle strings, arrays and items, skip others for now
				if ( propertyValue instanceof String )
				{
					// set string value.
					String propertyName = childProperty.getPropertyName( );
					if ( "id".equals( propertyName ) )
					{
						// The id is never made state-specific and never overwrites an existing id.
						if ( targetItem.getID( ) == null )
						{
							targetItem.setID( (String) propertyValue );
						}
					}
					else
					{
						// consolidate with state if possible...
						final String statefulName = InlineStatesEncoder.getStateSpecificPropertyName( propertyName, state );
						// Other string values are written as state-specific overrides, so the base
						// value for other states is preserved.
						targetItem.setProperty( statefulName, (String)propertyValue );
					}
				}
				else if ( propertyValue instanceof IArray )
				{
					// consolidate
					consolidateArray(
						targetItem.getArrayAccessor( childProperty.getPropertyName( ) ), state, states,
						(IArray)propertyValue );
				}
				else if ( propertyValue instanceof IMXMLItem )
				{
					// consolidate
					consolidateChild(
						targetItem, state, childProperty.getPropertyName( ), (IMXMLItem)propertyValue );
				}
			}
		}
	}
}
