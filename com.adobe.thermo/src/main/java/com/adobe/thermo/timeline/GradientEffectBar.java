package com.adobe.thermo.timeline;

import com.adobe.flexbuilder.codemodel.common.ITypeConstants;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IArray;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.IEffect;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.IPropertyHolder;
import com.adobe.flexbuilder.mxmlmodel.InlineStatesEncoder;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.fcproject.FCPropertiesInfo;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.propertiespanel.PropertyInfo;
import com.adobe.thermo.undo.ThermoUndoSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GradientEffectBar extends FillStrokeEffectBar
{
	/*
	 * Get a "friendly" name for this effect bar
	 */
	public String getFriendlyName(boolean forPropertiesInspector)
	{
		String result = null;
		if (forPropertiesInspector)
		{
			result = (_colorType == FillStrokeEffectBar.ColorType.Stroke) ?
				ThermoMessages.getString("TimelineEffectBars.strokeGradientNoColon") :
				ThermoMessages.getString("TimelineEffectBars.fillGradientNoColon");
		}
		else
		{
			// Make a substitute of the number of gradient entries in the label,
			//  for effect bars on the timeline
			int numGradientEntries = getNumGradientEntries();
			// With no countable entries the label without a count is used, the same label the
			// properties inspector uses.
			if (numGradientEntries > 0)
			{
				result = (_colorType == FillStrokeEffectBar.ColorType.Stroke) ?
					ThermoMessages.format("TimelineEffectBars.strokeGradient", numGradientEntries) :
					ThermoMessages.format("TimelineEffectBars.fillGradient", numGradientEntries);
			}
			else
			{
				result = (_colorType == FillStrokeEffectBar.ColorType.Stroke) ?
					ThermoMessages.getString("TimelineEffectBars.strokeGradientNoColon") :
					ThermoMessages.getString("TimelineEffectBars.fillGradientNoColon");
			}
		}
		
		return result;
	}
	
// OVERRIDES
	
	/*
	 * Get the editor id for the effect bar, for use in situations like properties
	 *  inspector.
	 */
	public String getEditorID() 
	{
		return (_colorType == FillStrokeEffectBar.ColorType.Stroke) ? 
			"SolidStroke" : "SolidFill";
	}

	/*
	 * Get the factory for this effect bar 
	 */
	public TimelineModel.IEffectBarFactory getFactory()
	{
		// This is null until the bar has a color type.
		return (_colorType != null) ? GradientFactory.getInstance(_colorType) : null;
	}

	/*
	 * Set a property of an effect bar. 
	 * 	All modifications to the model should be done in a batch 
	 */
	@Override
	public void setProperty(String propertyId, String value)
	{
		IMXMLModel mxmlModel = TimelineModel.getInstance().getMXMLModel(false);
		// The parent and all child edits happen in one batch. The finally block ends the batch
		// even if a child throws.
		mxmlModel.beginEditBatch();
		try
		{
			super.setProperty(propertyId, value);
			// We need to forward this on to children as well
			if (!this.entryBars.isEmpty())
			{
				for (TimelineModel.IEffectBar childBar : this.entryBars)
				{
					childBar.setProperty(propertyId, value);
				}
			}
		}
		finally
		{
			mxmlModel.endEditBatch();
		}
	}

	/*
	 * Set a property of an effect bar. 
	 * 	All modifications to the model should be done in a batch 
	 */
	@Override
	public void setProperty(String propertyId, int value)
	{
		IMXMLModel mxmlModel = TimelineModel.getInstance().getMXMLModel(false);
		mxmlModel.beginEditBatch();
		try
		{
			super.setProperty(propertyId, value);
			// We need to forward this on to children as well
			if (!this.entryBars.isEmpty())
			{
				for (TimelineModel.IEffectBar childBar : this.entryBars)
				{
					childBar.setProperty(propertyId, value);
				}
			}
			
		}
		finally
		{
			mxmlModel.endEditBatch();
		}
	}

	/*
	 * Set the easer of the effect 
	 * 	All modifications to the model should be done in a batch 
	 */
	@Override
	public void setEaser(String easerClassName)
	{
		IMXMLModel mxmlModel = TimelineModel.getInstance().getMXMLModel(false);
		mxmlModel.beginEditBatch();
		try
		{
			super.setEaser(easerClassName);
			// We need to forward this on to children as well
			if (!this.entryBars.isEmpty())
			{
				for (TimelineModel.IEffectBar childBar : this.entryBars)
				{
					childBar.setEaser(easerClassName);
				}
			}
		}
		finally
		{
			mxmlModel.endEditBatch();
		}
	}

	/*
	 * Remove the effect bar (and its effect) from the model. 
	 * 	All modifications to the model should be done in a batch 
	 */
	@Override
	public void remove()
	{
		IMXMLModel mxmlModel = TimelineModel.getInstance().getMXMLModel(false);
		mxmlModel.beginEditBatch();
		try
		{
			// The parent effect and every child entry bar are removed inside one edit batch. The
			// set is cleared afterwards so that no disposed bar stays reachable.
			super.remove();
			
			// Clean up any GradientEntry bars that we have
			if (!this.entryBars.isEmpty())
			{
				for (TimelineModel.IEffectBar childBar : this.entryBars)
				{
					childBar.remove();
					childBar.dispose();
				}
				this.entryBars.clear();
			}
		}
		finally
		{
			mxmlModel.endEditBatch();
		}
	}

	/*
	 * Update the effect bar from underlying model values 
	 */
	@Override
	public void update() 
	{
		ThermoUndoSystem.getInstance().beginSupplementalUndoTransaction("Update effect for model change");
		try
		{
			super.update();
			
			IBaseMXMLItem targetGradient = (_colorType == FillStrokeEffectBar.ColorType.Stroke) ?
					getStrokeItem(_target, null /* stateName */) :
					getFillItem(_target, null /* stateName */);
					
			// If we have a target (stroke or fill), and it is a redirect, make sure the 
			//  entries property has a consolidated array field, and we'll update our
			//  bars to reflect entries for the "fromState" and "toState"
			if ((targetGradient != null) && (targetGradient instanceof IPropertyHolder) && !isVirtual())
			{
				IArray entries = consolidateEntriesArrays (targetGradient, _target);
				if (entries == null)
				{
					// Returning here still runs the finally block, so the supplemental undo
					// transaction is always closed.
					return;
				}
				this.updateEntryEffectBars(entries);
			}
		}
		catch (ModelEditException e)
		{
			// A failed consolidation is logged and not rethrown. The bar then keeps its previous
			// entry bars.
			GlobalLog.log("Error consolidating gradient entries", e);
			
		}
		finally
		{
			ThermoUndoSystem.getInstance().endSupplementalUndoTransaction();
		}
	}

	/*
	 * Make the virtual effect bar "real" (ie. create a real effect in the model)
	 * 	All modifications to the model should be done in a batch 
	 */
	@Override
	protected void makeReal()
	{
		// We're only here if the effect is virtual  
		if (this.isVirtual())
		{
			// We'll be creating a new effect, so wrap it in a batch edit
			IMXMLModel mxmlModel = TimelineModel.getInstance().getMXMLModel(false);
			mxmlModel.beginEditBatch();
			try
			{
				// The real effect is created first. The entries are then consolidated, because the
				// entry bars built next depend on the consolidated array.
				super.makeReal();
				
				IBaseMXMLItem targetGradient = null;
				// We need to consolidate the entries arrays here, so that they
				//  are consolidated for when we create the gradient entry effect bars 
				targetGradient = (_colorType == FillStrokeEffectBar.ColorType.Stroke) ?
									getStrokeItem(_target, null) : getFillItem(_target, null);
				
				// If the target is an aliased and fill/stroke/effect, make sure to consolidate
				//  it's entries
				if ((targetGradient != null) && (targetGradient instanceof IPropertyHolder))
				{
					IArray entries = consolidateEntriesArrays (targetGradient, _target);
					if (entries == null)
					{
						return;
					}
					this.updateEntryEffectBars(entries);
				}
			}
			catch (ModelEditException e)
			{
				GlobalLog.log("Error creating gradient effect", e);
				
			}
			finally
			{
				mxmlModel.endEditBatch();
			}
		}
	}

	/*
	 * Remove the real effect and convert it to a virtual effect bar 
	 * 	All modifications to the model should be done in a batch 
	 */
	@Override
	protected void revirtualize()
	{
		// Child entry bars are removed and disposed before the base class revirtualizes, so no
		// entry effect is left behind without its parent.
		if (shouldRevirtualize())
		{
			// Clean up any GradientEntry bars that we have
			if (!this.entryBars.isEmpty())
			{
				for (TimelineModel.IEffectBar childBar : this.entryBars)
				{
					childBar.remove();
					childBar.dispose();
				}
				this.entryBars.clear();
			}

			// Call up to the base class to do the rest of the work
			super.revirtualize();
		}
	}

	/*
	 * Return true if the current state of the target means that we do need to
	 * 	have an effect for this transition 
	 */
	@Override
	protected boolean effectNeeded()
	{
		// Bail as soon as we know the effect isn't needed, to avoid the work of
		//  checking for gradient changes
		if ((_target != null) && isTransitionEffect() && 
			(hasManualSibling() || 
			 (_colorType == FillStrokeEffectBar.ColorType.Fill && needsFill(_target, getFromState(), getToState())) ||
		     (_colorType == FillStrokeEffectBar.ColorType.Stroke && needsStroke(_target, getFromState(), getToState()))))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/*
	 * Get the virtual effect type (encapsulated by a system class/interface)
	 * 	for this effect bar 
	 */
	@Override
	protected VirtualEffectType getVirtualEffectType()
	{
		return (_colorType == FillStrokeEffectBar.ColorType.Stroke) ? 
				VirtualEffectType.GradientStroke : VirtualEffectType.GradientFill;
	}

	/**
	 * The order is: makeInsertionPosition, then newInstance, for each path. Rotation is always
	 * animated and weight only for strokes. This set has to stay in step with
	 * addMappedChildProperties, getAnimateProperties and the two property-mapping methods below.
	 */
	@Override
	protected void makeRealAnimateMotionPaths(IEffect animateEffect) throws ModelEditException
	{
		// Create the "motionPaths" for this effect
		IArray motionPathsArray = animateEffect.getArrayAccessor("motionPaths");
		IPropertyHolder newMotionPath = null;
		
		// Create the rotation motion path for the animateColor effect
		motionPathsArray.makeInsertionPosition();
		newMotionPath = (IPropertyHolder)motionPathsArray.newInstance("spark.effects.animation.SimpleMotionPath", 
												null /* value */, 1 /* lines of code */);
		newMotionPath.setProperty("property", "rotation");
		
		if (_colorType == FillStrokeEffectBar.ColorType.Stroke)
		{
			// Create the weight motion path for the animateColor effect
			motionPathsArray.makeInsertionPosition();
			newMotionPath = (IPropertyHolder)motionPathsArray.newInstance("spark.effects.animation.SimpleMotionPath", 
													null /* value */, 1 /* lines of code */);
			newMotionPath.setProperty("property", "weight");
		}
	}

	/*
	 * Return true if this effect should have a sub-effect for a color change
	 * 	transition. A gradient effect doesn't.
	 */
	@Override
	protected boolean needsColorEffect()
	{
		return false;
	}
	
	/*
	 *  This method handles adding mapped child properties so that they will appear 
	 *   in the Effects Properties Inspector. We do this by modifying the list of properties, 
	 *   given to the super class, with the list of mapped properties for this effect bar.
	 */
	@Override
	protected void addMappedChildProperties(Map<String, PropertyInfo> properties)
	{
		// Rotation applies to every gradient; weight only to gradient strokes
		PropertyInfo rotation = new PropertyInfo();
		// One PropertyInfo instance is shared by the "From" and "To" keys, so both ends of the
		// animation get the same type and range. Rotation is limited to -360..360 inclusive and
		// weight to 1..255 inclusive.
		rotation.setPropertyType(FCPropertiesInfo.FCPropertyInfo.PropertyType.Property);
		rotation.setValueType(ITypeConstants.Number);
		rotation.setMinValue(Integer.toString(-360), true /* inclusive */);
		rotation.setMaxValue(Integer.toString(360), true /* inclusive */);
		properties.put("angleFrom", rotation);
		properties.put("angleTo", rotation);
		
		if (_colorType == FillStrokeEffectBar.ColorType.Stroke)
		{
			PropertyInfo weight = new PropertyInfo();
			weight.setPropertyType(FCPropertiesInfo.FCPropertyInfo.PropertyType.Property);
			weight.setValueType(ITypeConstants.Number);
			weight.setMinValue(Integer.toString(1), true /* inclusive */);
			weight.setMaxValue(Integer.toString(255), true /* inclusive */);
			properties.put("weightFrom", weight);
			properties.put("weightTo", weight);
		}
	}
	
	/*
	 * Get the list of motion path properties that should be animated
	 */
	@Override
	protected Collection<String> getAnimateProperties()
	{
		HashSet<String> result = new HashSet<String>();
		result.add("angleFrom");
        result.add("angleTo");
        if (_colorType == FillStrokeEffectBar.ColorType.Stroke)
        {
			result.add("weightFrom");
		    result.add("weightTo");
        }
		return result;
	}
	
	/*
	 * Get the property on the target item that corresponds to the given property
	 *  on the created effect
	 */
	@Override
	protected String getTargetPropertyForEffectProperty(String propertyName)
	{
		String result = null;
		// Both ends of the angle map to "rotation". Weight keys map to "weight" only for strokes
		// and give null otherwise.
		if (("angleFrom".equals(propertyName)) || ("angleTo".equals(propertyName)))
		{
			result = "rotation";
		}
		else if ((_colorType == FillStrokeEffectBar.ColorType.Stroke) &&
				 (("weightFrom".equals(propertyName)) || ("weightTo".equals(propertyName))))
		{
			result = "weight";
		}
		return result;
	}

	/*
	 * Get the property on the "animate" effect that corresponds to the given property
	 *  on the created effect
	 */
	@Override
	protected String getAnimatePropertyForEffectProperty(String propertyName)
	{
		String result = null;
		// The "From" property maps to valueFrom and the "To" property to valueTo. Weight keys map
		// only for strokes, so "weightTo" on a fill gives null.
		if (("angleFrom".equals(propertyName)) || ((_colorType == FillStrokeEffectBar.ColorType.Stroke) && ("weightFrom".equals(propertyName))))
		{
			result = "valueFrom";
		}
		else if (("angleTo".equals(propertyName)) || ((_colorType == FillStrokeEffectBar.ColorType.Stroke) && ("weightTo".equals(propertyName))))
		{
			result = "valueTo";
		}
		return result;
	}
	
// VARIABLES AND INTERNAL CLASSES
	
	private HashSet<GradientEntryEffectBar> entryBars = new HashSet<GradientEntryEffectBar>(); 
	
	// An effect bar factory for this particular gradient effect. There is one 
	//  instance per type of gradient (stroke/fill) 
	protected static class GradientFactory extends CompositeEffectBar.CompositeFactory 
	{
		/**
		 * Get the instance of the factory for the given type. 
		 * 	@param colorType 	Stroke/Fill
		 * 	@return 		The effectbar Factory.
		 */
		public static EffectBar.Factory getInstance(ColorType colorType)
		{
			GradientFactory result = null;
			// There is at most one factory per ColorType. The constructor is private, so this is
			// the only way to get one.
			if (_instances.containsKey(colorType))
			{
				// Get the existing instance
				result = _instances.get(colorType);
			}
			else
			{
				// We don't have one, create it and set it up
				result = new GradientFactory(colorType);
				// Cache it for later 
				_instances.put(colorType, result);
			}
			return result;
		}

		/* 
		 * Get the fully-qualified class name for the "animate" effect we are 
		 * 	using for this effect bar. 
		 */
		public String getEffectASClass()
		{
			return "spark.effects.AnimateColor";
		}

		/*
		 * Create an effectbar and its corresponding effect from the given track
		 * 	list entry. All modifications to the model should be done in a batch.
		 */
		public TimelineModel.IEffectBar createEffectBar(TimelineModel.ITrackListEntry parent)
		{
			GradientEffectBar result = null;
			
			IMXMLModel mxmlModel = TimelineModel.getInstance().getMXMLModel(false);
			if (mxmlModel != null)
			{
				mxmlModel.beginEditBatch();
				try
				{
					// This returns null when there is no model or the Parallel effect cannot be
					// created. Child effects and the 500 duration are set inside the same batch as
					// the creation.
					IEffect parallelEffect = createEffect (parent, "mx.effects.Parallel");
					if (parallelEffect != null)
					{			
						result = new GradientEffectBar(_type, parent, parallelEffect);
						if (result != null)
						{
							result.makeRealChildEffects();
							result.setDuration(500);				
						}
					}
				}
				finally
				{
					mxmlModel.endEditBatch();
				}
			}
			
			return result;
		}
		
		/*
		 * Create a list of effect bars from the given list of model effects.
		 * 	You can use this method to reinstantiate a list of GradientEffectBars
		 * 	based on existing model effects.
		 */
		public Collection<TimelineModel.IEffectBar> createEffectBars(TimelineModel.ITrackListEntry parent, Collection<IEffect> knownEffects)
		{
			Set<TimelineModel.IEffectBar> result = new HashSet<TimelineModel.IEffectBar>();
			
			// We'll need to find effects that much our heritage, so change out the target
			//  if we are using a "base" item, so that it is easier to do the matching 
			IBaseMXMLItem target = StatefulMXMLModelFactory.getBaseItem(parent.getTarget());
			// The parent target is reduced to its base item so that it matches the base items that
			// effects refer to. Only "mx.effects.Parallel" effects are candidates. A stroke bar
			// needs a LinearGradientStroke target and a fill bar a LinearGradient.
			for (IEffect effect : knownEffects)
			{
				// Find every parallel effect that targets a gradient of our type
				if ("mx.effects.Parallel".equals(effect.getAsClass()))
				{
					// This is the base gradient effect class. Make a new gradient effect bar
					//  based on that and add it to the set of result bars. 
					if (((_type == FillStrokeEffectBar.ColorType.Stroke) && 
					     effectTargetsStroke(effect, target, "mx.graphics.LinearGradientStroke")) ||
					    ((_type == FillStrokeEffectBar.ColorType.Fill) && 
					     effectTargetsFill(effect, target, "mx.graphics.LinearGradient")))
					{
						result.add(new GradientEffectBar(_type, parent, effect));
					}
				}
			}

			return result;
		}
		
		/*
		 * Create an "virtual" effect bar (that is, one visible in the timeline, but 
		 * 	is not represented by an effect in the model). You can use this to let  
		 * 	the user create an effect in the timeline that will then be instantiated 
		 * 	in the view. 
		 * 	Note: This is for virtual effect bars, which must be "real-ized" before 
		 * 	they affect the view.
		 * 	The result is null when no gradient effect is needed.
		 */
		@Override
		protected Collection<TimelineModel.IEffectBar> createVirtualEffectBars(TimelineModel.ITrackListEntry parent, String fromState, String toState)
		{
			Set<TimelineModel.IEffectBar> result = null;
			
			// We'll need to find effects that much our heritage, so change out the target
			//  if we are using a "base" item, so that it is easier to do the matching 
			IBaseMXMLItem target = StatefulMXMLModelFactory.getBaseItem(parent.getTarget());
			
			if (((_type == FillStrokeEffectBar.ColorType.Stroke) &&
				 needsStroke(target, fromState, toState)) ||
				((_type == FillStrokeEffectBar.ColorType.Fill) &&
				 needsFill(target, fromState, toState)))
			{
				result = new HashSet<TimelineModel.IEffectBar>();
				result.add(new GradientEffectBar(_type, parent, fromState, toState));
			}

			// This is null, not an empty set, when no gradient effect is needed.
			return result;
		}
		
		private GradientFactory(ColorType type)
		{
			super();

			_type = type;
		}
		
		private ColorType _type;
		
		// The cached instances for each type 
		private static HashMap<ColorType, GradientFactory> _instances = 	
			new HashMap<ColorType, GradientFactory>();
	}
	
	/*
	 * Get the array of "entries" properties for the given item, taking into 
	 *  account stateful deltas for the given state.
	 *
	 * @param item The gradient item to look at.
	 * @param state The state to check for "entries" deltas. If null, only the 
	 *  base "entries" is looked for. 
	 * 
	 * @returns The IArray for the entries, or null if there is no "entries"
	 *  property.
	 */
	private static IArray getEntriesArray(IPropertyHolder item, String state)
	{
		IArray result = null;
		
		// The state-specific name is tried first, then the base "entries". A null state looks only
		// at the base. The result is null when neither exists.
		if (state != null)
		{
			String statefulPropertyName = InlineStatesEncoder.getStateSpecificPropertyName("entries", state);
			if (item.getProperty(statefulPropertyName) != null)
			{
		       	result = item.getArrayAccessor(statefulPropertyName);
			}
		}
		
        if ((result == null) && (item.getProperty("entries") != null))
        {
        	result = item.getArrayAccessor("entries");
        }

        return result;
	}
	
	/*
	 * Get the "entries" property for the given item, taking into account stateful
	 *  deltas for the given state. We look for one with the given state if 
	 *  possible, but if it can't be found, we use the base one.
	 *  
	 * @param item The gradient item to look at
	 * @param state The state to check for "entries" deltas. If null, only the 
	 *  base "entries" is looked for. 
	 * 
	 */
	private static IBaseMXMLProperty getEntriesProperty(IBaseMXMLItem item, String state)
	{
		IBaseMXMLProperty result = getPropertyForState(item, "entries", state);
		
		// If no entriesProperty was found for the given state, fall back to 
		//  the base "entries" property
		if (result == null)
		{
			result = getPropertyForState(item, "entries", null);
		}
		
		return result;
	}
	
	/*
	 * Ensure that the given gradient item's gradient entries are consistent 
	 *  when dealing with states. This means that every entry ought to have
	 *  a color. This method, since it edits the model, must be called within 
	 *  a model edit batch.
	 *  
	 * @param targetGradient The base IMXMLItem that is a gradient fill/stroke
	 */
	private void fixEntriesArrays(IBaseMXMLItem targetGradient) throws ModelEditException
	{
		IArray entries = null;
		IArray fromStateEntries = null;
		IArray toStateEntries = null;
	
		entries = getEntriesArray((IPropertyHolder)targetGradient, null /* state */);
		fromStateEntries = getEntriesArray((IPropertyHolder)targetGradient, getFromState());
		toStateEntries = getEntriesArray((IPropertyHolder)targetGradient, getToState());

		// If there is no color entry, set it to a "neutral" color of #000000
		if (entries != null)
		{
			for (IMXMLItem entry : entries)
			{
				IMXMLProperty entryColor = entry.getChildProperty("color");
				// An entry without a color gets "#000000". Entries that are not property holders
				// are left untouched.
				if ((entryColor == null) && (entry instanceof IPropertyHolder))
				{
					((IPropertyHolder)entry).setProperty("color", "#000000");
				}
			}
		}
		
		// Arrays already handled are skipped by identity. A state with no override falls back to
		// the base array, and it would otherwise be processed twice.
		if ((fromStateEntries != null) && (fromStateEntries != entries))
		{
			for (IMXMLItem entry : fromStateEntries)
			{
				IMXMLProperty entryColor = entry.getChildProperty("color");
				if ((entryColor == null) && (entry instanceof IPropertyHolder))
				{
					((IPropertyHolder)entry).setProperty("color", "#000000");
				}
			}
		}
		
		if ((toStateEntries != null) && (toStateEntries != entries) && 
			(toStateEntries != fromStateEntries))
		{
			for (IMXMLItem entry : toStateEntries)
			{
				IMXMLProperty entryColor = entry.getChildProperty("color");
				if ((entryColor == null) && (entry instanceof IPropertyHolder))
				{
					((IPropertyHolder)entry).setProperty("color", "#000000");
				}
			}
		}
	}

	
	/*
	 * Ensure that there is a consolidated (ie. non-stateful) entries array to 
	 *  represent the gradient entries.
	 *  
	 * @param targetGradient One of either a stroke or fill.
	 * @param trackTarget The target of the track, whose deltas are updated 
	 *  if anything was consolidated.
	 * 
	 * @returns The base entries array, or null if the entries array doesn't exist.
	 */
	private IArray consolidateEntriesArrays(IBaseMXMLItem targetGradient, IBaseMXMLItem trackTarget) throws ModelEditException
	{
		// Do some preliminary fix-up on the entries arrays, to ensure that any required properties are added 
		this.fixEntriesArrays(targetGradient);
		
		IBaseMXMLProperty entriesProperty = getEntriesProperty(targetGradient, null);
		IArray entries = getEntriesArray((IPropertyHolder)targetGradient, null);
		
		boolean didConsolidate = false;
		
		// If there is not an "entries" property for the overall base state, we will
		//  consider the case where it is included in the fromState
		if (entriesProperty == null)
		{
			IBaseMXMLProperty fromEntriesProperty = getEntriesProperty(targetGradient, getFromState());
			// If there was an entries property for the fromState, use it for the
			//  base case.
			if (fromEntriesProperty != null)
			{	
				// With no base "entries" array, the fromState array is promoted to be the base
				// one. The property and array fetched above are stale after this call, so both are
				// fetched again.
				fromEntriesProperty.pushToDefaultValue();
				didConsolidate = true;
				
				// These have to be re-fetched after the change
				entriesProperty = getEntriesProperty(targetGradient, null);
				entries = getEntriesArray((IPropertyHolder)targetGradient, null);
			}
		}
		
		// The stateful arrays can only be merged when there is a base "entries" array
		if (entries != null)
		{
			IBaseMXMLProperty fromEntriesProperty = getEntriesProperty(targetGradient, getFromState());
			IBaseMXMLProperty toEntriesProperty = getEntriesProperty(targetGradient, getToState());

			// getEntriesProperty falls back to the base "entries" when a state has no override of
			// its own, so a result identical to the base property means there is no stateful array
			// to merge for that state.
			if ((fromEntriesProperty != null) && (fromEntriesProperty != entriesProperty))
			{
				IArray fromStateEntries = getEntriesArray((IPropertyHolder)targetGradient, getFromState());
				// Each state-specific array is merged into the base array and its stateful
				// property is then removed, leaving one consolidated array that covers every
				// state. The entry bars are built from that array.
				consolidateArray(entries, getFromState(), targetGradient.getExtantStates(), fromStateEntries);
				fromEntriesProperty.remove();
				didConsolidate = true;
			}
			
			if ((toEntriesProperty != null) && (toEntriesProperty != entriesProperty))
			{
				IArray toStateEntries = getEntriesArray((IPropertyHolder)targetGradient, getToState());
				consolidateArray(entries, getToState(), targetGradient.getExtantStates(), toStateEntries);
				toEntriesProperty.remove();
				didConsolidate = true;
			}
		}
		
		// If we actually consolidated something, we want to update all of the
		//  delta information for the track
		if (didConsolidate)
		{
			StateDeltaModel deltaModel = TimelineModel.getInstance().getDeltaModel(trackTarget.getModel());
			if (deltaModel != null) 
			{
				deltaModel.updateTrackDelta(trackTarget);
			}
		}
		
		// This is null when there is no base array and no fromState array either, and callers then
		// skip updating the entry bars.
		return entries;
	}
	
	/*
	 * Count the number of entries in "entries" associated with the given
	 *  state in the given item. If we can find no "entries" in the 
	 * 	given item, we return 0. 
	 */
	private static int countGradientEntries(IPropertyHolder item, String state)
	{
		int result = 0;
	
		// Only base MXML items are counted
		if (item instanceof IBaseMXMLItem)
		{
			IBaseMXMLItem baseProperty = (IBaseMXMLItem)getEntriesProperty((IBaseMXMLItem)item, state);
			IArray entries = getEntriesArray(item, state);
			
			if (entries != null)
			{
				// We now step through the "entries" and count how many have the given
				//  state as part of their set of included states
		        for (IMXMLItem entry : entries)
		        {
		        	IBaseMXMLItem baseEntry = (IBaseMXMLItem)StatefulMXMLModelFactory.getBaseItem(entry);
		        	Set<String> includedStates = baseEntry.getIncludedStates(baseProperty.getExtantStates());
		        	if ((includedStates != null) && includedStates.contains(state))
		        	{
		        		result++;
		        	}
		        }
			}
		}
		
		return result;
	}
	
	/*
	 * Count the number of gradient entries that are associated with the given 
	 *  state in the given item. 
	 */
	private static int getNumGradientEntries(IBaseMXMLItem target, String state, boolean isStroke)
	{
		IBaseMXMLItem item;
		int result = 0;
		
		// Determine whether we are working with a stroke or fill
		item = isStroke ? 
			getStrokeItem(target, state) : 
			getFillItem(target, state);
		// When the state has no stroke or fill of its own, the base one is counted instead.
		if (item == null)
		{
			item = isStroke ? 
				getStrokeItem(target, null) : 
				getFillItem(target, null);
		}
		
		// We have the gradient, we can try to count
		if ((item != null) && (item instanceof IPropertyHolder))
		{
			result = countGradientEntries((IPropertyHolder)item, state);
		}
		
		return result;
	}
	
	/*
	 * Count the number of Gradient entries for the fromState if we can. 
	 *  If we can't then we will return 0.
	 */
	private int getNumGradientEntries()
	{
        int result = 0;
        
        // Don't do anything if we don't yet have a type 
        if (_colorType != null)
        {
			// The number of entries between the fromState and toState are 
			//  expected to be the same
			assert getNumGradientEntries(_target, getFromState(), (_colorType == FillStrokeEffectBar.ColorType.Stroke)) ==
				   getNumGradientEntries(_target, getToState(), (_colorType == FillStrokeEffectBar.ColorType.Stroke));
			
			result = getNumGradientEntries(_target, getFromState(), (_colorType == FillStrokeEffectBar.ColorType.Stroke));
		}
		
		return result;
	}
	
	/**
	 * Find a GradientEntry bar for the given base entry. 
	 *  @param gradientEntry	The base gradient entry of the associated bar.
	 *  @return					The GradientEntryEffectBar, or null, if one cannot be found.  
	 */	
	private GradientEntryEffectBar findEntryBar(IBaseMXMLItem gradientEntry)
	{
		GradientEntryEffectBar result = null;
		for (GradientEntryEffectBar bar : this.entryBars)
		{
			// Entries are matched by identity, not by equals. entryBars is a HashSet, so if
			// several bars match, which one is returned is unspecified.
			if (bar.getGradientEntry() == gradientEntry)
			{
				result = bar;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Find a GradientEntry bar for any of the given base entries. 
	 *  @param fromEntry		The base gradient entry from a state
	 *  @param toEntry			The base gradient entry from a state
	 *  @return					The GradientEntryEffectBar, or null, if one cannot be found.  
	 */	
	private GradientEntryEffectBar findEntryBar(IBaseMXMLItem fromEntry, IBaseMXMLItem toEntry)
	{
		GradientEntryEffectBar result = null;
		for (GradientEntryEffectBar bar : this.entryBars)
		{
			IBaseMXMLItem entry = bar.getGradientEntry();
			// A paired bar holds a single gradient entry, so it is found whichever entry of the
			// from/to pair it was built from.
			if ((entry == fromEntry) || (entry == toEntry))
			{
				result = bar;
				break;
			}
		}
		return result;
	}

	/**
	 * Find a real gradient entry for the given bar.
	 *  @param bar				The bar to look for
	 *  @param entries			The array of gradient entries to look through
	 *  @return					The base gradient entry that corresponds to the given
	 *							 GradientEntryEffectBar, or null if none was found.
	 */	
	private IBaseMXMLItem findEntryForBar(GradientEntryEffectBar bar, IArray entries)
	{		
		IBaseMXMLItem result = null;
		
		IBaseMXMLItem barEntry = bar.getGradientEntry();
		for (IMXMLItem entry : entries)
		{ 
        	// Entries are compared as base items, the same form in which bars store their entry.
        	IBaseMXMLItem baseEntry = StatefulMXMLModelFactory.getBaseItem(entry);
        	if (baseEntry == barEntry)
        	{
        		result = baseEntry;
        		break;
        	}
		}

		return result;
	}
	
	/**
	 * Update the set of entry-based effect bars to represent the given entries
	 *  array. Note that this array isn't necessarily the array currently held
	 *  by the target property.
	 * @param gradientEntries	The array of gradient entries.
	 */
	private void updateEntryEffectBars(IArray gradientEntries)
	{
		String fromState = getFromState();
		String toState = getToState();
		
		Set<GradientEntryEffectBar> staleEntryBars = new HashSet<GradientEntryEffectBar>();
		
		IMXMLModel mxmlModel = TimelineModel.getInstance().getMXMLModel(false);
		mxmlModel.beginEditBatch();
		try
		{
			List<IBaseMXMLItem> fromStateEntries = new ArrayList<IBaseMXMLItem>();
			List<IBaseMXMLItem> toStateEntries = new ArrayList<IBaseMXMLItem>();
			
			// Create a listing of entries for the from/toStates.
			for (IMXMLItem entry : gradientEntries)
			{ 
	        	IBaseMXMLItem baseEntry = StatefulMXMLModelFactory.getBaseItem(entry);
	        	Set<String> entryStates = baseEntry.getExtantStates();
	        	if (entryStates.contains(fromState))
	        	{
	        		fromStateEntries.add(baseEntry);
	        	}
	        	if (entryStates.contains(toState))
	        	{
	        		toStateEntries.add(baseEntry);
	        	}
	        }

			// First search for entries that exist in both states.
			// 	1. For entries in both the fromState and toState, create a bar
			//	   if there isn't one yet and the entry has a delta.
			//  2. If the bar for the entry isn't used anymore, remove it. 
			if (!fromStateEntries.isEmpty())
			{
				Iterator<IBaseMXMLItem> iterator = fromStateEntries.iterator();
				while (iterator.hasNext())
				{
					IBaseMXMLItem entry = iterator.next();
					// An entry present in both states is one base entry whose own values change
					// between states, so it gets a single-entry bar checked with hasDeltaInEntry.
					// It is taken out of both lists so that the pairing pass below only sees
					// entries that exist in just one of the states.
					if (toStateEntries.contains(entry))
					{
						GradientEntryEffectBar existingBar = this.findEntryBar(entry);
						if (existingBar == null)
						{
							// No existing bar, create one if the entry has a delta
							if (entry instanceof IPropertyHolder)
							{
								if (hasDeltaInEntry(_target, (IPropertyHolder)entry, fromState, toState))
								{
									GradientEntryEffectBar entryBar = new GradientEntryEffectBar(
											this, entry, fromState, toState);
									this.entryBars.add(entryBar);
								}
							}
						}
						else if (!(entry instanceof IPropertyHolder) || !hasDeltaInEntry(_target, (IPropertyHolder)entry, fromState, toState))
						{
							// The current entry either has no deltas, or it is not a property holder (so it 
							//  can't have any deltas), even though we have an existing bar. Remove it.
							this.entryBars.remove(existingBar);
							existingBar.remove();
							existingBar.dispose();
						}
						
						// We take this found entry back out of the from/to listings, since we don't
						//  need to add bars for it below
						toStateEntries.remove(entry);
						iterator.remove();
					}
				}
			}
		
			// The remaining fromState/toState entries are paired up in order, and a 
			// GradientEntry effect animates between each pair that differs.
			if (!fromStateEntries.isEmpty())
			{
				
				// We know that if the fromStateEntries, the toStateEntries will have 
				//  the same number of items, and it is safe to step through in this way
				assert (fromStateEntries.size() == toStateEntries.size());
				
				// The i-th leftover fromState entry is paired with the i-th leftover toState
				// entry. For example, with fromState entries [A, B, C] and toState entries [A, D,
				// E], A was handled above as a single-entry bar, then B pairs with D and C with E.
				// Both lists must hold the same number of entries, since each toIterator.next()
				// call expects an element.
				Iterator<IBaseMXMLItem> fromIterator = fromStateEntries.iterator();
				Iterator<IBaseMXMLItem> toIterator = toStateEntries.iterator();
				while (fromIterator.hasNext())
				{
					IBaseMXMLItem fromEntry = fromIterator.next();
					IBaseMXMLItem toEntry = toIterator.next();
					
					GradientEntryEffectBar existingBar = this.findEntryBar(fromEntry, toEntry);
					if (existingBar == null)
					{
						// No existing bar, create one if the entries differ
						if ((fromEntry instanceof IPropertyHolder) && (toEntry instanceof IPropertyHolder))
						{
							if (hasDeltaBetweenEntries(_target, (IPropertyHolder)fromEntry, (IPropertyHolder)toEntry, fromState, toState))
							{
								GradientEntryEffectBar entryBar = new GradientEntryEffectBar(
										this, fromEntry, toEntry, fromState, toState);
								this.entryBars.add(entryBar);
							}
						}
					}
					else
					{
						if (!(fromEntry instanceof IPropertyHolder) || !(toEntry instanceof IPropertyHolder) ||
							!hasDeltaBetweenEntries(_target, (IPropertyHolder)fromEntry, (IPropertyHolder)toEntry, fromState, toState))
						{
							// The entry isn't a property holder, or no longer has properties to animate
							//  between. Remove the old bar, since it no longer applies
							this.entryBars.remove(existingBar);
							existingBar.remove();
							existingBar.dispose();
						}		
					}
				}
			}
				
			// Now search through the list of existing GradientEntry bars and
			//  make sure each bar still has an associated entry in the array of gradient
			//  entries
			for (GradientEntryEffectBar bar : this.entryBars)
			{
				IBaseMXMLItem entry = this.findEntryForBar(bar, gradientEntries);
				if (entry == null)
				{
					// The removed entry's bar needs to be cleaned out of the model, but
					//  we can't do that while iterating, so put it onto a list to remove, later... 
					staleEntryBars.add(bar);
				}			
			}
			
			// Remove the GradientEntryEffectBars that no longer have an entry
			if (!staleEntryBars.isEmpty())
			{
				this.entryBars.removeAll(staleEntryBars);
				for (GradientEntryEffectBar staleBar : staleEntryBars)
				{
					staleBar.remove();
					// Let the bar clean up it's sub-timeline models now
					staleBar.dispose();
				}
			}
		}
		finally
		{
			mxmlModel.endEditBatch();
		}
	}
	
	/**
	 * Check a single entry for deltas in its color, alpha or ratio between 
	 *  the two states.
	 * @param target					The target of the track
	 * @param entryToSearch				The entry to check
	 * @param fromState					The fromState to evaluate 
	 * @param toState					The toState to evaluate
	 *  @return					True if the entry contains a change that 
	 * 							we care about, or false if not.
	 */
	private static boolean hasDeltaInEntry(IBaseMXMLItem target, IPropertyHolder entryToSearch, String fromState, String toState)
	{
		// Color, alpha and ratio are the entry properties that make an entry animate. The same
		// three are checked in hasDeltaBetweenEntries and hasDeltaInEntriesBetweenItems.
		if (hasColorDelta(target, entryToSearch, "color", fromState, toState) ||
            hasNumericDelta(target, entryToSearch, "alpha", 0.0, fromState, toState, 1.0) ||
            hasNumericDelta(target, entryToSearch, "ratio", 0.0, fromState, toState, 0.0))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Check to see if two entries have delta information for them to be animated
	 * @param fromEntry					The entry from a state
	 * @param toEntry					The entry from a state 
	 * @param fromState					The fromState to evaluate 
	 * @param toState					The toState to evaluate
	 *  @return					True if the entries differ in a way that 
	 * 							we care about, or false if not.
	 */
	private static boolean hasDeltaBetweenEntries(IBaseMXMLItem target, IPropertyHolder fromEntry, IPropertyHolder toEntry, String fromState, String toState)
	{
		if (hasColorDeltaBetweenItems(target, fromEntry, toEntry, "color", fromState, toState) ||
            hasNumericDeltaBetweenItems(target, fromEntry, toEntry, "alpha", 0.0, fromState, toState, 1.0) ||
            hasNumericDeltaBetweenItems(target, fromEntry, toEntry, "ratio", 0.0, fromState, toState, 0.0))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Check to see if we have any entries in the given item that 
	 *  have changes.
	 * @param fromState					The fromState of the transition
	 * @param toState					The toState of the transition
	 *  @return					True if we have an entry that has a property that 
	 *							has a difference
	 */
	private static boolean hasDeltasInEntries(IBaseMXMLItem target, IPropertyHolder itemToSearch, String fromState, String toState)
	{	
		boolean result = false;

		IArray fromEntries = getEntriesArray(itemToSearch, fromState);
		IArray toEntries = getEntriesArray(itemToSearch, toState);

		if ((fromEntries != null) && (toEntries != null))
		{
			// The number of entries is expected to match
			assert (fromEntries.size() == toEntries.size());
			
			Iterator<IMXMLItem> fromIterator = fromEntries.iterator();
			Iterator<IMXMLItem> toIterator = toEntries.iterator();
			
			// The loop stops at the first entry with a delta.
			while (fromIterator.hasNext() && toIterator.hasNext() && !result)
			{
				IBaseMXMLItem fromEntry = (IBaseMXMLItem)StatefulMXMLModelFactory.getBaseItem(fromIterator.next());
				IBaseMXMLItem toEntry = (IBaseMXMLItem)StatefulMXMLModelFactory.getBaseItem(toIterator.next());
				
				// If the entry fails to apply to either fromState/toState, then we will skip the 
				//  delta check.

				// From the "fromEntry" iterator, retrieve the first entry that applies to the fromState
				while ((fromEntry != null) && !fromEntry.getExtantStates().contains(fromState))
				{ 
		        	if (fromIterator.hasNext())
		        	{
		        		fromEntry = (IBaseMXMLItem)StatefulMXMLModelFactory.getBaseItem(fromIterator.next());
		        	}
		        	else
		        	{
			        	// We've run out of entries to search, this one doesn't apply to fromState, so bail
		        		fromEntry = null;
		        	}
				}
	
				// From the "toEntry" iterator, retrieve the first entry that applies to the toState
				while ((toEntry != null) && !toEntry.getExtantStates().contains(toState))
				{ 
		        	if (toIterator.hasNext())
		        	{
		        		toEntry = (IBaseMXMLItem)StatefulMXMLModelFactory.getBaseItem(toIterator.next());
		        	}
		        	else
		        	{
			        	// We've run out of entries to search, this one doesn't apply to toState, so bail
		        		toEntry = null;
		        	}
				}
				
				// If we got an entry for fromState and toState, we can compare
				if ((fromEntry instanceof IPropertyHolder) && (toEntry instanceof IPropertyHolder))
				{
					// For singular bar entries, we pass in the one base entry
					if (fromEntry == toEntry)
					{
						result = hasDeltaInEntry(target, (IPropertyHolder)fromEntry, fromState, toState);
					}
					else
					{
						result = hasDeltaBetweenEntries(target, (IPropertyHolder)fromEntry, (IPropertyHolder)toEntry, fromState, toState);
					}
				}
			}
		}
	
		return result;
	}	
	
	/**
	 * Check to see if we have any entries that have property deltas that need 
	 *  to be animated.
	 * @param fromState					The fromState of the transition
	 * @param toState					The toState of the transition
	 *  @return					True if we have an entry that has a property that 
	 *							has a difference that needs animation.
	 */
	private static boolean hasDeltaInEntriesBetweenItems(IBaseMXMLItem target, IPropertyHolder fromItem, IPropertyHolder toItem, String fromState, String toState)
	{	
		boolean result = false;

		IArray fromEntries = getEntriesArray(fromItem, fromState);
		IArray toEntries = getEntriesArray(toItem, toState);
		if ((fromEntries != null) && (toEntries != null))
		{
			// The number of entries is expected to match
			assert (fromEntries.size() == toEntries.size());
			
			Iterator<IMXMLItem> fromIterator = fromEntries.iterator();
			Iterator<IMXMLItem> toIterator = toEntries.iterator();
			
			// Entries are compared pairwise by position and the loop stops at the first delta.
			// toIterator relies on the two arrays having equal length.
			while (fromIterator.hasNext() && !result)
			{
				IBaseMXMLItem fromBaseEntry = (IBaseMXMLItem)StatefulMXMLModelFactory.getBaseItem(fromIterator.next());
				IBaseMXMLItem toBaseEntry = (IBaseMXMLItem)StatefulMXMLModelFactory.getBaseItem(toIterator.next());
				
				if (fromBaseEntry instanceof IPropertyHolder && toBaseEntry instanceof IPropertyHolder)
				{
					// Look for any change in the color, alpha or ratio 
					IPropertyHolder fromPropertyHolder = (IPropertyHolder)fromBaseEntry;
					IPropertyHolder toPropertyHolder = (IPropertyHolder)toBaseEntry;
					result = hasColorDeltaBetweenItems(target, fromPropertyHolder, toPropertyHolder, "color", fromState, toState) ||
		                     hasNumericDeltaBetweenItems(target, fromPropertyHolder, toPropertyHolder, "alpha", 0.0, fromState, toState, 1.0) ||
                             hasNumericDeltaBetweenItems(target, fromPropertyHolder, toPropertyHolder, "ratio", 0.0, fromState, toState, 0.0);
				}
			}
		}
		
		return result;
	}

	/**
	 * Check to see if the item has any changes that can be represented by a 
	 *  gradient effect.
	 * @param fromState					The fromState of the transition
	 * @param toState					The toState of the transition
	 *  @return					True if we have changes to animate
	 */
	private static boolean hasDeltas(IBaseMXMLItem target, IPropertyHolder itemToSearch, String fromState, String toState, boolean hasWeight)
	{	
		boolean result = false;
		// Rotation and weight are checked only when the item itself has deltas. The entries are
		// still checked when neither changed.
		if (hasDeltasInItem(target, itemToSearch, fromState, toState))
		{
			// Do we have a delta in the "rotation" property? We treat that
			//  as a numeric change
			result = hasNumericDelta(target, itemToSearch, "rotation", 0.0, fromState, toState, 0.0);
			
			// Do we have a delta in the "weight" property? We treat that as
			//  a numeric change.
			if (!result && hasWeight)
			{
				result = hasNumericDelta(target, itemToSearch, "weight", 0.5, fromState, toState, 1.0);
			}	
		}
		
		if (!result)
		{
			// If the standard numeric delta checks didn't find anything, 
			//  check the entries for deltas that need to be animated
			result = hasDeltasInEntries(target, itemToSearch, fromState, toState);
		}
		
    	return result;
	}
	
	/**
	 * Check to see if a stroke property that has a delta needs to be animated.
	 *  Checks everything needed to determine whether an effect is needed for 
	 *  a change only, without checking to see if an effect already exists 
	 * @param fromState					The fromState of the transition
	 * @param toState					The toState of the transition
	 *  @return					True if an effect is needed. False if not, or if
							 	the information isn't present to make that 
							 	determination. 
	 */
	private static boolean needsStroke(IBaseMXMLItem target, String fromState, String toState)
	{
		boolean result = false;
		
		// Missing state-specific strokes fall back to the base stroke. An effect is considered
		// only when both ends are LinearGradientStroke, all strokes can be consolidated, and both
		// states have the same number of entries. updateEntryEffectBars relies on that equal
		// count.
		IBaseMXMLItem fromStrokeItem = getStrokeItem(target, fromState); 
		IBaseMXMLItem toStrokeItem = getStrokeItem(target, toState);
		// If we couldn't retrieve them for fromState/toState, do a final check
		//  for the base state.
		if (fromStrokeItem == null)
		{
			fromStrokeItem = getStrokeItem(target, null /* stateName */);
		}
		if (toStrokeItem == null)
		{
			toStrokeItem = getStrokeItem(target, null /* stateName */);
		}
		
		// Is there anything to do? Both strokes must be gradient strokes with
		//  the same number of entries
		if ((fromStrokeItem != null) && (toStrokeItem != null) &&
			(fromStrokeItem instanceof IPropertyHolder) && (toStrokeItem instanceof IPropertyHolder) &&
			fromStrokeItem.isInstanceOf("mx.graphics.LinearGradientStroke") &&
			toStrokeItem.isInstanceOf("mx.graphics.LinearGradientStroke") &&
			canConsolidateAllStrokes(target) && (getNumGradientEntries(target, fromState, true /* isStroke */) == 
												 getNumGradientEntries(target, toState, true /* isStroke */)))
		{	
			// If the from and to stroke props are the same one, we can compare states
			//  represented by the one item
			if (fromStrokeItem == toStrokeItem) 
			{
				result = hasDeltas(target, (IPropertyHolder)fromStrokeItem, fromState, toState, true /* hasWeight */);
			}
			else 
			{
				IPropertyHolder fromPropertyHolder = (IPropertyHolder)fromStrokeItem;
				IPropertyHolder toPropertyHolder = (IPropertyHolder)toStrokeItem;
				
				// Do we have a delta in the "rotation" property? We treat that
				//  as a numeric change
				result = hasNumericDeltaBetweenItems(target, fromPropertyHolder, toPropertyHolder, "rotation", 0.0, fromState, toState, 0.0);
				
				// Do we have a delta in the "weight" property? We treat that as
				//  a numeric change.
		        if (!result)
				{
		    		result = hasNumericDeltaBetweenItems(target, fromPropertyHolder, toPropertyHolder, "weight", 0.5, fromState, toState, 1.0);
				}
		        
		        if (!result)
		        {
					// If the standard numeric delta checks didn't find anything, 
					//  check the stroke entries for deltas that need to be animated
		        	result = hasDeltaInEntriesBetweenItems(target, fromPropertyHolder, toPropertyHolder, fromState, toState);
		        }
			}
		}
		
		return result;
	}
	
	/**
	 * Check to see if a fill property that has a delta needs to be animated.
	 *  Checks everything needed to determine whether an effect is needed for 
	 *  a change only, without checking to see if an effect already exists
	 * @param fromState					The fromState of the transition
	 * @param toState					The toState of the transition  
	 * @return					True if an effect is needed. False if not, or if
							 	the information isn't present to make that 
							 	determination.
	 */
	private static boolean needsFill(IBaseMXMLItem target, String fromState, String toState)
	{
		boolean result = false;
		
		// Missing state-specific fills fall back to the base fill. Both ends must be
		// LinearGradient, all fills consolidatable, and the entry counts equal.
		IBaseMXMLItem fromFillItem = getFillItem(target, fromState);
		IBaseMXMLItem toFillItem = getFillItem(target, toState);
		// If we couldn't retrieve them for fromState/toState, do a final check
		//  for the base state.
		if (fromFillItem == null)
		{
			fromFillItem = getFillItem(target, null /* stateName */);
		}
		if (toFillItem == null)
		{
			toFillItem = getFillItem(target, null /* stateName */);
		}
		
		// Is there anything to do? Both fills must be gradient fills with
		//  the same number of entries
		if ((fromFillItem != null) && (toFillItem != null) &&
			(fromFillItem instanceof IPropertyHolder) && (toFillItem instanceof IPropertyHolder) &&			
			fromFillItem.isInstanceOf("mx.graphics.LinearGradient") &&
			toFillItem.isInstanceOf("mx.graphics.LinearGradient") &&
			canConsolidateAllFills(target) && (getNumGradientEntries(target, fromState, false /* isStroke */) == 
						                       getNumGradientEntries(target, toState, false /* isStroke */)))
		{
			// If the from and to fill props are the same one, we can compare states
			//  represented by the one item
			if (fromFillItem == toFillItem) 
			{
				result = hasDeltas(target, (IPropertyHolder)fromFillItem, fromState, toState, true /* hasWeight */);
			}
			else 
			{
				IPropertyHolder fromPropertyHolder = (IPropertyHolder)fromFillItem;
				IPropertyHolder toPropertyHolder = (IPropertyHolder)toFillItem;
				
				// Do we have a delta in the "rotation" property? We treat that
				//  as a numeric change
				result = hasNumericDeltaBetweenItems(target, fromPropertyHolder, toPropertyHolder, "rotation", 0.0, fromState, toState, 0.0);
				
				// If the standard numeric delta checks didn't find anything, 
				//  check the fill entries for deltas that need to be animated
		        if (!result)
				{
		    		result = hasDeltaInEntriesBetweenItems(target, fromPropertyHolder, toPropertyHolder, fromState, toState);
				}
			}
		}
		
		return result;
	}
	
// CONSTRUCTORS
	
	/*
	 * Create a GradientEntry effect bar for each sibling of the given gradient 
	 * 	effect that targets a GradientEntry inside the gradient's target.
	 * @param gradientEffect		The gradient effect whose siblings are searched
	 */
	private void createEntryEffectBars(IEffect gradientEffect)
	{
		if (gradientEffect != null)
		{
			IMXMLModel model = gradientEffect.getModel();
			IMXMLItem gradientTarget = gradientEffect.getTargetItem(model);
			IEffect gradientParent = gradientEffect.getParentEffect();
			
			// Whether the bars should use base effects for the siblings
			boolean useBaseEffects = gradientEffect instanceof IBaseMXMLItem;
			
			if (gradientTarget != null && gradientParent != null)
			{
				List<IEffect> siblings = gradientParent.getChildEffects();
				for (IEffect sibling : siblings)
				{
					IMXMLItem target = sibling.getTargetItem(model);
					// Only siblings targeting a GradientEntry nested inside this gradient's target
					// get an entry bar.
					if ((target != null) && target.isInstanceOf("mx.graphics.GradientEntry") &&
						gradientTarget.isAncestorOf(target))
					{	
						IBaseMXMLItem baseTarget = StatefulMXMLModelFactory.getBaseItem(target);
						IEffect barEffect = useBaseEffects ? 
							(IEffect)StatefulMXMLModelFactory.getBaseItem(sibling) :
							sibling;
						
						GradientEntryEffectBar newEntryBar = new GradientEntryEffectBar(this, baseTarget, barEffect);
						this.entryBars.add(newEntryBar);
					}
				}
			}
		}
	}
	
	/*
	 * Create an instance of the GradientEffectBar that corresponds to the given
	 * 	effect, and add it to the given track list entry. 
	 * @param colorType				The type of color effect to animate (stroke/fill)
	 * @param parent				The track list entry, providing the target
	 * @param effect				The effect this bar manages
	 */
	protected GradientEffectBar(ColorType colorType, TimelineModel.ITrackListEntry parent, IEffect effect)
	{
		super(colorType, parent, effect); 

		// Now create a new GradientEntry effect bar for each item in the model
		//  that is targeting the targets of the GradientEntry
		this.createEntryEffectBars(effect);
	}
	
	/*
	 * Create an instance of the GradientEffectBar that can be placed on a 
	 * 	timeline but remains virtual until it is made real.
	 * @param colorType				The type of color effect (stroke/fill)
	 * @param parent				The track list entry, providing the target
	 * @param fromState				The from state for the effect
	 * @param toState				The to state for the effect
	 */
	protected GradientEffectBar(ColorType colorType, TimelineModel.ITrackListEntry parent, String fromState, String toState)
	{
		// A virtual bar starts with no entry bars. They are created when it is made real or
		// updated.
		super(colorType, parent, fromState, toState);
	}
}
