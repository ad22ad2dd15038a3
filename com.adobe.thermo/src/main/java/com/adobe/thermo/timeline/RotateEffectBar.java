/*
 * Timeline bar for 2D rotation, backed either by a spark Rotate effect or by an Animate effect
 * whose motion paths animate rotation, optionally with transformX and transformY. The bar maps
 * angleFrom, angleTo and angleBy onto valueFrom, valueTo and valueBy of a single rotation motion
 * path. For transitions, it asks the state delta model whether rotation really changes between the
 * two states. Static helpers decide whether a component lacks a transform point, compute the
 * center of its visual bounds and write that center. The nested singleton factory caches centers
 * in preCreateEffectBars and applies them in createEffectBar. When a track has no matching effect,
 * the factory can offer a bar built only from the two state names.
 */
package com.adobe.thermo.timeline;

import com.adobe.flexbuilder.codemodel.common.ITypeConstants;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IEffect;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.IPropertyHolder;
import com.adobe.flexbuilder.mxmlmodel.IStatefulMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.designitems.utils.FloatPoint;
import com.adobe.flexide.designitems.utils.FloatRectangle;
import com.adobe.flexide.fcproject.FCGeometryPropertyManager;
import com.adobe.flexide.fcproject.FCPropertiesInfo;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.geometry.GeometryManager;
import com.adobe.thermo.geometry.IGeometryHelper;
import com.adobe.thermo.propertiespanel.PropertyInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class RotateEffectBar extends AnimateEffectBar
{

	/*
	 * PUBLICS 
	 */
	
	public static boolean needsTransformPoint(IBaseMXMLItem target)
	{
		boolean result = false;
		/*
		 * If... we are a component, and we don't have a transform point, and
		 * we don't have a rotation property. Then we need to have a transform
		 * point added
		 */
		if(target instanceof IComponentInstance)
		{
			IComponentInstance targetComponent = (IComponentInstance)target;
			String existingTX = targetComponent.getPropertyStringValue("transformX"); //$NON-NLS-1$
			String existingTY = targetComponent.getPropertyStringValue("transformY"); //$NON-NLS-1$
			// A value counts as present only when its string is non-null and non-empty, so an
			// empty string is treated as unset.
			boolean hasTransformX = existingTX != null && existingTX.length() > 0;
			boolean hasTransformY = existingTY != null && existingTY.length() > 0;
			
			// This is true only when both transform coordinates are unset and no rotation child
			// has a value. Non-component targets always return false.
			result = !hasTransformX && !hasTransformY && !hasRotationInAnyState(target);
		}
		
		return result;
	}
	
	/**
	 * Find the center point we should use for the transform center.
	 */
	public static FloatPoint getTransformCenter(IStatefulMXMLItem target)
	{
		FloatPoint result = null;
		
		// Non-component targets yield null, which both factories treat as no center to cache.
		if(target instanceof IComponentInstance)
		{
			IComponentInstance targetComponent = (IComponentInstance)target;
			
			IMXMLModel model = TimelineModel.getInstance().getMXMLModel(false);
			// The helper is created on each call and disposed in finally, so it is released even
			// if getVisualBounds throws.
			IGeometryHelper geometryHelper = GeometryManager.newOnscreenGeometryHelper(model);
			try
			{
				
				FloatRectangle bounds = geometryHelper.getVisualBounds(targetComponent);
				// The center is relative to the component's own size; the position of the bounds
				// is ignored. For example, bounds of 200x80 give (100.0, 40.0), and null bounds
				// give a null result.
				if(bounds != null)
					result = new FloatPoint(bounds.width / 2,bounds.height / 2);
			}			
			finally
			{
				geometryHelper.dispose();
			}
		}
		return result;
	}
	
	
	/**
	 * Ensure transformX and transformY before any rotation effects
	 * 
	 * @throws ModelEditException 
	 */
	public static void ensureTransformPoint(IBaseMXMLItem target, FloatPoint transformPoint) throws ModelEditException
	{
		if(target instanceof IComponentInstance)
		{
			IComponentInstance targetComponent = (IComponentInstance)target;
			/*
			 * rotation is expected to be absent here
			 */ 
			assert targetComponent.getPropertyStringValue("rotation") == null; //$NON-NLS-1$
			
			// The coordinates are written as float strings such as "100.0" and "40.0". The assert
			// above runs only when Java assertions are enabled; the factories call this only after
			// needsTransformPoint found no rotation.
			FCGeometryPropertyManager.setTransformPoint(targetComponent, Float.toString(transformPoint.x), Float.toString(transformPoint.y));
		}
	}

	
	/**
	 * CONSTRUCTORS 
	 */
	
	protected RotateEffectBar(TimelineModel.ITrackListEntry parentTrack, IEffect effect)
	{
		super(parentTrack, effect);
	}

	protected RotateEffectBar(TimelineModel.ITrackListEntry parentTrack, String fromState, String toState)
	{
		super(parentTrack, fromState, toState);
	}

	public String getEditorID()
	{
		return "Rotate"; //$NON-NLS-1$
	}
	
	@Override
	public String getFriendlyName(boolean forPI)
	{
		return ThermoMessages.getString("TimelineEffectBars.rotate"); //NON-NLS-1
	}
	
	@Override
	public boolean isAutomatic()
	{
		// A bar starts out automatic, and an action-sequence bar is never automatic. A Rotate
		// effect is automatic only while it sets none of the three angle properties, and an
		// Animate defers to the base rule. A bar with no effect, such as one built from states,
		// stays automatic.
		boolean result = true;
		if(isActionSequenceEffect())
		{
			result = false;
		}			
		else if(_effect != null)
		{
			if("spark.effects.Rotate".equals(_effect.getAsClass())) //$NON-NLS-1$
			{
				IMXMLProperty angleFrom = _effect.getProperty("angleFrom"); //$NON-NLS-1$
				IMXMLProperty angleTo = _effect.getProperty("angleTo"); //$NON-NLS-1$
				IMXMLProperty angleBy = _effect.getProperty("angleBy"); //$NON-NLS-1$
				result = (angleFrom == null) && (angleTo == null) && (angleBy == null);
			}
			else if("spark.effects.Animate".equals(_effect.getAsClass())) //$NON-NLS-1$
			{
				result = super.isAutomatic();
			}
		}
		return result;
	}

	public boolean  supportsRepeat()
	{
		// repeat is only supported when the rotation is done with an Animate effect
		if(_effect != null && !("spark.effects.Animate".equals(_effect.getAsClass())))//$NON-NLS-1$
			return false;
		// Reached when there is no effect yet or the effect is an Animate.
		return true;
	}	
	public TimelineModel.IEffectBarFactory getFactory()
	{
		return RotateFactory.getInstance();
	}
	
	/*
	 * PROTECTED METHODS 
	 */

	@Override
	protected boolean isMotionPathProperty(String property)
	{
		// bit of a brittle hardcode
		if("angleFrom".equals(property) //$NON-NLS-1$
				|| "angleTo".equals(property) //$NON-NLS-1$
				|| "angleBy".equals(property)) //$NON-NLS-1$
		{
			return true;
		}
		return false;
	}
	
	/**
	 * All three angle properties share the one rotation motion path; any other name returns null.
	 */
	@Override
	protected IPropertyHolder getMotionPathForProperty(String property)
	{
		IPropertyHolder result = null;
		if("angleFrom".equals(property) //$NON-NLS-1$
				|| "angleTo".equals(property) //$NON-NLS-1$
				|| "angleBy".equals(property)) //$NON-NLS-1$
		{
			result = getMotionPath("rotation"); //$NON-NLS-1$
		}
		return result;
	}
	
	@Override
	protected IPropertyHolder createMotionPathForProperty(String property) throws ModelEditException
	{
		IPropertyHolder result = null;
		if(_effect != null && ("angleFrom".equals(property) //$NON-NLS-1$
				|| "angleTo".equals(property) //$NON-NLS-1$
				|| "angleBy".equals(property))) //$NON-NLS-1$
		{
			// Nothing is created without a real effect, so bars built only from states return null
			// here.
			result = createMotionPath(_effect, "rotation"); //$NON-NLS-1$
		}
		return result;
	}
	
	@Override
	protected String getMotionPathPropertyForProperty(String property)
	{
		String result = null;

		// For example, angleTo 180 on the bar is stored as valueTo 180 on the rotation path;
		// unknown names return null.
		if("angleFrom".equals(property)) //$NON-NLS-1$
			result = "valueFrom"; //$NON-NLS-1$
		else if("angleTo".equals(property)) //$NON-NLS-1$
			result = "valueTo"; //$NON-NLS-1$
		else if("angleBy".equals(property)) //$NON-NLS-1$
			result = "valueBy"; //$NON-NLS-1$
	
		return result;
	}
		
	/*
	 * IStateDeltaProvider 
	 */

	@Override
	protected Collection<String> getNeededProperties()
	{
		// The TreeSet keeps the names sorted and free of duplicates, and rotation is always
		// included.
		TreeSet<String> result = new TreeSet<String>();
		result.add("rotation"); //$NON-NLS-1$

		if(_target != null && isTransitionEffect())
		{
			String fromState = getFromState();
			String toState = getToState();
			
			// Transform coordinates are added only for automatic transition bars whose target's
			// transform changes without a resize or size-driven layout change. fillDefaultValues
			// uses the same test to create the extra motion paths, so the two must stay in step.
			if(isAutomatic()
					&& TransformEffectBar.needsTransform(_target, fromState, toState) 
					&& !(ResizeEffectBar.needsResize(_target, fromState, toState))
					&& !(LayoutEffectBar.needsLayoutForSize(_target, fromState, toState)))
			{
				result.add("transformX"); //$NON-NLS-1$
				result.add("transformY"); //$NON-NLS-1$
			}
		}
		
		return result;
	}
	
	@Override
	protected boolean effectNeeded()
	{
		// Require a manual sibling, or a rotation change between the states
		if(_target != null && isTransitionEffect())
		{
			// A manual sibling forces the bar. Otherwise the rotation must differ by at least 0.1
			// between the two states.
			if(hasManualSibling() 
					|| needsRotate(_target, getFromState(), getToState()))
				return true;
		}
		return false;
	}
	
	@Override
	protected VirtualEffectType getVirtualEffectType()
	{
		return VirtualEffectType.Rotate;
	}
	
	@Override
	protected void addMappedChildProperties(Map<String, PropertyInfo> properties)
	{
		// Unlike the 3D bar, these entries overwrite any existing ones, and angleFrom is not
		// exposed.
		properties.put("angleTo", createChildPropertyInfo());//$NON-NLS-1$
		properties.put("angleBy", createChildPropertyInfo());//$NON-NLS-1$
	}
	
	private PropertyInfo createChildPropertyInfo()
	{
		PropertyInfo result = new PropertyInfo();
		result.setPropertyType(FCPropertiesInfo.FCPropertyInfo.PropertyType.Property);
		result.setValueType(ITypeConstants.Number);
		return result;
	}
	

	
	/*
	 * AnimateEffectBar override 
	 */
	
	@Override
	protected void fillDefaultValues(IEffect newRealEffect)
	throws ModelEditException
	{
		/* 
		 * Use createMotionPath to get/create the right motionPaths
		 */
		super.fillDefaultValues(newRealEffect);
		// The rotation path is always created. The transformX and transformY paths follow only
		// under the same condition getNeededProperties uses.
		createMotionPath(newRealEffect, "rotation");
		if(isTransitionEffect())
		{
			String fromState = getFromState();
			String toState = getToState();
			if(isAutomatic()
					&& TransformEffectBar.needsTransform(_target, fromState, toState) 
					&& !(ResizeEffectBar.needsResize(_target, fromState, toState))
					&& !(LayoutEffectBar.needsLayoutForSize(_target, fromState, toState)))
		{
				createMotionPath(newRealEffect, "transformX");
				createMotionPath(newRealEffect, "transformY");
		}
		}
	}
	
	/*
	 * PRIVATES 
	 */
	
	/**
	 * Determine if an Animate will work for the Rotate effect bar. To do this
	 * all of the motionPaths must be for "rotation", "transformX", "transformY"
	 */
	private static boolean animateIsRotate(IEffect animateEffect)
	{
		// The result starts false, so an effect with no properties is rejected. Any other property
		// ends the loop with false, and transform-only effects stay false because rotation is
		// never seen. For example, {rotation, transformX} gives true, while {rotation, alpha} and
		// {transformY} give false.
		boolean result = false;
		Collection<String> properties = getPropertiesForEffect(animateEffect);
		
		for (String property : properties)
		{
			if("rotation".equals(property)) //$NON-NLS-1$
			{
				result = true;
			}
			else if ("transformX".equals(property) || "transformY".equals(property)) //$NON-NLS-1$ //$NON-NLS-2$
			{
				continue;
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
	 * Is any distance animated between the rotation values at the from / to states.
	 */
	private static boolean needsRotate(IBaseMXMLItem target, String fromState, String toState)
	{
		boolean result = false;
		
		// Without a delta model for the target's model, the answer is false.
		StateDeltaModel deltaModel = TimelineModel.getInstance().getDeltaModel(target.getModel());
		if(deltaModel != null)
		{
			Map<IBaseMXMLItem, Collection<String>> propertyDeltas = deltaModel.getChangedProperties(target, fromState, toState);
			if(propertyDeltas != null 
					&& propertyDeltas.containsKey(target))
			{
				Collection<String> rootItemProperties = propertyDeltas.get(target);
				if(rootItemProperties.contains("rotation")) //$NON-NLS-1$
				{
					double rotationFrom = getPropertyValueInState((IPropertyHolder)target, fromState, "rotation"); //$NON-NLS-1$
					double rotationTo = getPropertyValueInState((IPropertyHolder)target, toState, "rotation"); //$NON-NLS-1$
					// The 0.1 threshold ignores tiny differences: 0 to 0.05 counts as no change,
					// while 0 to 45 counts as a rotation.
					result = Math.abs(rotationFrom - rotationTo) >= .1;
				}
			}
		}
		
		return result;		
	}
	
	private static boolean hasRotationInAnyState(IBaseMXMLItem target)
	{
		boolean result = false;
		// Only direct IMXMLProperty children named rotation are checked. The first one with a
		// non-empty string value ends the loop with true.
		for(IMXMLItem child : target.getChildren())
		{
			if(child instanceof IMXMLProperty)
			{
				IMXMLProperty childProperty = (IMXMLProperty)child;
				if("rotation".equals(childProperty.getPropertyName())) //$NON-NLS-1$
				{
					String rotationValue = childProperty.getStringValue();
					result = rotationValue != null && rotationValue.length() > 0;
				}
			}
			
			if(result)
				break;
		}
		return result;
	}

	/*
	 *  SINGLETON FACTORY FOR CREATING / FINDING ROTATE BARS
	 */
	protected static class RotateFactory extends Factory
	{
		
		/*
		 * PUBLICS
		 */
		
		public static Factory getInstance()
		{
			return _instance;
		}

		/*
		 * Factory Interface
		 */
		
		@Override
		public String getEffectASClass()
		{
			// New bars from this factory are built on an Animate effect, not on spark Rotate, so
			// that class is reported.
			return "spark.effects.Animate"; //$NON-NLS-1$
		}
		
		@Override
		public void clearUserData()
		{
			transformPoints.clear();
		}
		
		@Override
		public void preCreateEffectBars(Collection<IBaseMXMLItem> trackTargets)
		{
			IStatefulMXMLModel statefulModel = (IStatefulMXMLModel)TimelineModel.getInstance().getMXMLModel(false);  
			
			// The cache is rebuilt on every pass for the current targets. Only components without
			// a transform point or rotation, and with known visual bounds, get an entry.
			transformPoints.clear();
			if(trackTargets != null)
			{
				for (IBaseMXMLItem item : trackTargets) 
				{
					if(RotateEffectBar.needsTransformPoint(item))
					{
						FloatPoint transformPoint = RotateEffectBar.getTransformCenter(statefulModel.getStatefulItem(item));
						if(transformPoint != null)
							transformPoints.put(item, transformPoint);
					}
						
				}					
			}
		}
		
		public TimelineModel.IEffectBar createEffectBar(TimelineModel.ITrackListEntry parentTrack)
		{
			RotateEffectBar result = null;
			// The center cached for this base target is applied to the component before the
			// effect's values are set, inside the same edit batch.
			IStatefulMXMLModel model = (IStatefulMXMLModel)TimelineModel.getInstance().getMXMLModel(false);
			IBaseMXMLItem baseTarget = StatefulMXMLModelFactory.getBaseItem(parentTrack.getTarget());
			
			/*
			 * check to see if we need to fix the transformPoint
			 */
			FloatPoint transformPoint = null;
			if(transformPoints.containsKey(baseTarget))
				transformPoint = transformPoints.get(baseTarget);

			model.beginEditBatch();
			try
			{
				IEffect animateEffect = createEffect(parentTrack, "spark.effects.Animate"); //$NON-NLS-1$
				if(animateEffect != null)
				{
					/*
					 * Hook up the transformPoint if needed 
					 */
					if(transformPoint != null)
						RotateEffectBar.ensureTransformPoint(baseTarget, transformPoint);
						
					
					/*
					 * Fill in the value for valueBy
					 */
					animateEffect.setDuration(500);
					result = new RotateEffectBar(parentTrack, animateEffect);
					if(result != null)
					{
						// A fresh bar gets a 500 ms Animate whose rotation path turns by 90
						// degrees. Using valueBy, with no from or to value, makes the turn
						// relative to the target's current rotation.
						IPropertyHolder rotationMotionPath = result.createMotionPath(animateEffect, "rotation");
						if(rotationMotionPath != null)
							rotationMotionPath.setProperty("valueBy", Integer.valueOf(90)); //$NON-NLS-1$
					}
				}
			}
			catch(ModelEditException e)
			{
				// On failure the error is logged and null is returned; the batch is still closed
				// in finally.
				GlobalLog.log("Error creating rotate effect" , e);				 //NON-NLS-1
			}
			finally
			{
				model.endEditBatch();
			}  
			return result;
		}
		
		public Collection<TimelineModel.IEffectBar> createEffectBars(TimelineModel.ITrackListEntry parentTrack, Collection<IEffect> knownEffects)
		{
			Set<TimelineModel.IEffectBar> result = new HashSet<TimelineModel.IEffectBar>();
			
			for (IEffect effect : knownEffects) 
			{
				// Spark Rotate effects are always adopted, while Animate effects are adopted only
				// when their motion paths pass animateIsRotate.
				if("spark.effects.Rotate".equals(effect.getAsClass()) //$NON-NLS-1$
						|| ("spark.effects.Animate".equals(effect.getAsClass()) && animateIsRotate(effect))) //$NON-NLS-1$
				{
					result.add(new RotateEffectBar(parentTrack, effect));
				}
			}
			
			return result;
		}
		
		public Collection<TimelineModel.IEffectBar> createEffectBars(TimelineModel.ITrackListEntry parentTrack, Collection<IEffect> knownEffects, String fromState, String toState)
		{
			// The cast relies on the two-argument overload returning a HashSet, which also lets a
			// bar built from states be added to it.
			Set<TimelineModel.IEffectBar> result = (Set<TimelineModel.IEffectBar>) createEffectBars(parentTrack, knownEffects);
			// A state-based bar is offered only when the track has no rotate effect and
			// needsRotate finds a rotation change from fromState to toState.
			if(result.isEmpty())
			{
				TimelineModel.IEffectBar newRotateBar = createVirtualRotate(parentTrack, fromState, toState);
				if(newRotateBar != null)
					result.add(newRotateBar);
			}
			return result;
		}

		/*
		 * PRIVATES 
		 */
		
		private TimelineModel.IEffectBar createVirtualRotate(TimelineModel.ITrackListEntry parentTrack, String fromState, String toState)
		{
			TimelineModel.IEffectBar result = null;
			// The base item is what needsRotate looks up in the state delta model.
			IBaseMXMLItem target = StatefulMXMLModelFactory.getBaseItem(parentTrack.getTarget());
		
			if(needsRotate(target, fromState, toState ))
				result = new RotateEffectBar(parentTrack, fromState, toState);
			
			return result;
		}
		
		private static RotateFactory _instance = new RotateFactory(); 
		/**
		 * Transform centers keyed by base item, shared through the singleton and rebuilt by each
		 * preCreateEffectBars call.
		 */
		private HashMap<IBaseMXMLItem, FloatPoint> transformPoints = new HashMap<IBaseMXMLItem, FloatPoint>();
	}

}
