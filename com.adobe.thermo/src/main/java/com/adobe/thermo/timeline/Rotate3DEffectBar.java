/*
 * Timeline bar for a 3D rotation effect. It is never automatic, supports duration and repeat, and
 * exposes nine numeric angle properties (From, To and By on the X, Y and Z axes) to the property
 * panel. New effects are filled with one full turn about Y over 500 ms. A nested singleton factory
 * builds the bars in two steps: preCreateEffectBars first caches a transform center for each track
 * target that has no transform point and no rotation, then createEffectBar creates the effect
 * inside one edit batch, writes that cached center onto the target and fills the defaults.
 * Existing effects become bars only when their class string is exactly the Rotate3D class.
 */
package com.adobe.thermo.timeline;

import com.adobe.flexbuilder.codemodel.common.ITypeConstants;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IEffect;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.designitems.utils.FloatPoint;
import com.adobe.flexide.fcproject.FCPropertiesInfo;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.propertiespanel.PropertyInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Rotate3DEffectBar extends EffectBar
{
	/*
	 *  PUBLICS
	 */
	
	public String getEditorID()
	{
		return "Rotate3D"; //$NON-NLS-1$
	}
	
	public String getFriendlyName(boolean forPI)
	{
		return ThermoMessages.getString("TimelineEffectBars.rotate3D"); //NON-NLS-1
	}
	
	public boolean isAutomatic()
	{
		return false;
	}

	public boolean supportsDuration()
	{
		return true;
	}	
	public boolean supportsRepeat()
	{
		return true;
	}
	
	public TimelineModel.IEffectBarFactory getFactory()
	{
		return Rotate3DFactory.getInstance();
	}
		
	/*
	 * PROTECTED
	 */

	@Override
	protected boolean effectNeeded()
	{
		// This is always false, unlike the 2D rotate bar, which ties need to a manual sibling or a
		// rotation change between states.
		return false;
	}
	
	@Override
	protected String getEffectASClass()
	{
		return "spark.effects.Rotate3D"; //$NON-NLS-1$
	}
	
	@Override
	protected VirtualEffectType getVirtualEffectType()
	{
		return VirtualEffectType.Rotate3D;
	}

	@Override
	protected void addMappedChildProperties(Map<String, PropertyInfo> properties)
	{
		// Each key is added only when absent, so a PropertyInfo already in the map is kept rather
		// than replaced.
		if(!properties.containsKey("angleXFrom"))//$NON-NLS-1$
			properties.put("angleXFrom", createChildPropertyInfo());//$NON-NLS-1$
		if(!properties.containsKey("angleXTo"))//$NON-NLS-1$
			properties.put("angleXTo", createChildPropertyInfo());//$NON-NLS-1$
		if(!properties.containsKey("angleXBy"))//$NON-NLS-1$
			properties.put("angleXBy", createChildPropertyInfo());//$NON-NLS-1$
		if(!properties.containsKey("angleYFrom"))//$NON-NLS-1$
			properties.put("angleYFrom", createChildPropertyInfo());//$NON-NLS-1$
		if(!properties.containsKey("angleYTo"))//$NON-NLS-1$
			properties.put("angleYTo", createChildPropertyInfo());//$NON-NLS-1$
		if(!properties.containsKey("angleYBy"))//$NON-NLS-1$
			properties.put("angleYBy", createChildPropertyInfo());//$NON-NLS-1$
		if(!properties.containsKey("angleZFrom"))//$NON-NLS-1$
			properties.put("angleZFrom", createChildPropertyInfo());//$NON-NLS-1$
		if(!properties.containsKey("angleZTo"))//$NON-NLS-1$
			properties.put("angleZTo", createChildPropertyInfo());//$NON-NLS-1$
		if(!properties.containsKey("angleZBy"))//$NON-NLS-1$
			properties.put("angleZBy", createChildPropertyInfo());//$NON-NLS-1$
	}
	
	@Override
	protected void fillDefaultValues(IEffect newRealEffect)
	throws ModelEditException
	{
		super.fillDefaultValues(newRealEffect);
		// These run after the base defaults and give one full turn about the Y axis, from 0 to 360
		// degrees over 500 ms.
		setProperty("angleYFrom", 0); //$NON-NLS-1$
		setProperty("angleYTo", 360); //$NON-NLS-1$
		newRealEffect.setDuration(500);
	}

	/*
	 * PRIVATES 
	 */

	private PropertyInfo createChildPropertyInfo()
	{
		// Marks an angle as a plain Number property, so the property panel edits it as a numeric
		// field.
		PropertyInfo result = new PropertyInfo();
		result.setPropertyType(FCPropertiesInfo.FCPropertyInfo.PropertyType.Property);
		result.setValueType(ITypeConstants.Number);
		return result;
	}

	/*
	 * CONSTRUCTORS 
	 */
	
	protected Rotate3DEffectBar(TimelineModel.ITrackListEntry parentTrack, IEffect effect)
	{
		super(parentTrack, effect);
	}
	
	
	/*
	 *  SINGLETON FACTORY FOR CREATING / FINDING ROTATE3D BARS
	 */
	protected static class Rotate3DFactory extends Factory
	{
		/*
		 * PUBLICS
		 */
		
		public static Factory getInstance()
		{
			return _instance;
		}

		@Override
		public String getEffectASClass()
		{
			return "spark.effects.Rotate3D"; //$NON-NLS-1$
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
			// The cache is rebuilt on every pass, so centers from an earlier set of targets cannot
			// carry over.
			transformPoints.clear();
			if(trackTargets != null)
			{
				for (IBaseMXMLItem item : trackTargets) 
				{
					// Only components with neither transformX, transformY nor a rotation value get
					// a center. For example, visual bounds of 100x40 are cached as (50.0, 20.0).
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
			Rotate3DEffectBar result = null;
			IMXMLModel model = TimelineModel.getInstance().getMXMLModel(false);
			// Lookups use the base item, so the key matches the plain track targets that
			// preCreateEffectBars stored.
			IBaseMXMLItem baseTarget = StatefulMXMLModelFactory.getBaseItem(parentTrack.getTarget());
			
			/*
			 * check to see if we need to fix the transformPoint
			 */
			FloatPoint transformPoint = null;
			if(transformPoints.containsKey(baseTarget))
				transformPoint = transformPoints.get(baseTarget);

			// The batch groups effect creation, the transform point write and the defaults into
			// one edit. The finally block closes it even when a ModelEditException is logged, and
			// in that case null is returned.
			model.beginEditBatch();
			try
			{
				IEffect rotateEffect = createEffect(parentTrack, "spark.effects.Rotate3D"); //$NON-NLS-1$
				if(rotateEffect != null)
				{
					/*
					 * Hook up the transformPoint if needed 
					 */
					if(transformPoint != null)
						RotateEffectBar.ensureTransformPoint(baseTarget, transformPoint);
						
					
					/*
					 * Fill in the default values
					 */
					result = new Rotate3DEffectBar(parentTrack, rotateEffect);
					if(result != null)
						result.fillDefaultValues(rotateEffect);
				}
			}
			catch(ModelEditException e)
			{
				GlobalLog.log("Error creating rotate3D effect" , e);				 //NON-NLS-1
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
				// Only an exact class match is adopted; unlike the 2D factory, no Animate effects
				// are taken over.
				if("spark.effects.Rotate3D".equals(effect.getAsClass())) //$NON-NLS-1$
					result.add(new Rotate3DEffectBar(parentTrack, effect));
			}
			
			return result;
		}
		
		public Collection<TimelineModel.IEffectBar> createEffectBars(TimelineModel.ITrackListEntry parentTrack, Collection<IEffect> knownEffects, String fromState, String toState)
		{
			// The states are ignored, so no bar is ever built from states when the track has no
			// Rotate3D effect.
			return createEffectBars(parentTrack, knownEffects);
		}		

		/*
		 * PRIVATES 
		 */
		private static Rotate3DFactory _instance = new Rotate3DFactory(); 

		/**
		 * Transform centers keyed by base item: filled by preCreateEffectBars, read by
		 * createEffectBar and emptied by clearUserData. The singleton instance shares it across
		 * all calls.
		 */
		private HashMap<IBaseMXMLItem, FloatPoint> transformPoints = new HashMap<IBaseMXMLItem, FloatPoint>();
	}
}
