/*
 * Shows spark.effects.SetAction effects that set a component's currentState as their own timeline
 * bars, labelled and edited as state changes. It reuses the SetActionEffectBar property logic but
 * narrows the settable property to currentState and skips selection filtering. It also offers the
 * target's declared states as choices for value. SetStateFactory creates new bars inside one MXML
 * edit batch and, when loading, keeps only SetAction effects whose property is currentState.
 */
package com.adobe.thermo.timeline;

import com.adobe.flexbuilder.codemodel.common.ITypeConstants;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IEffect;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.fcproject.FCPropertiesInfo;
import com.adobe.flexide.fcproject.FCStates;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.propertiespanel.PropertyInfo;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SetStateEffectBar extends SetActionEffectBar {
	
    @Override
    public String getFriendlyName(boolean forPI)
    { 
		String displayName =ThermoMessages.getString("TimelineEffectBars.setStateNoColon"); 
		// The property inspector (forPI true) gets the plain label; elsewhere the label names the
		// target state, so a value of "over" is formatted into the setState message.
		if ((!forPI) && (this._effect != null)) {
			String value = _effect.getPropertyStringValue("value");
			if (value != null) {
				displayName =ThermoMessages.format("TimelineEffectBars.setState", value); 
			}
		}
		
		return displayName;
    }

    @Override
	public Map<String, PropertyInfo> getSupportedProperties()
    { 
	  // The SetActionEffectBar version always returns a map that already holds property and value
	  // entries, so this usually reuses the existing value entry; a new one is created only if
	  // that entry is absent.
	  Map<String, PropertyInfo> properties = super.getSupportedProperties();
	  PropertyInfo pi = null;
	  
	  if (properties != null) {
		  if (!properties.containsKey("value")) {
			  pi = new PropertyInfo();
			  pi.setPropertyType(FCPropertiesInfo.FCPropertyInfo.PropertyType.Property);
			  pi.setValueType(ITypeConstants.String);
			  properties.put("value", pi);
		  } else {
			  pi = properties.get("value");
		  }
		  if (pi != null) {
			  // set the values of state in the target component declared states.
			  IMXMLItem target = getTarget();
			  // States come only from a component instance target; for any other target, or when
			  // no state list is returned, value keeps whatever choices it already had.
			  if ((target != null) && (target instanceof IComponentInstance)) {
				  List<String> states = FCStates.getComponentStates((IComponentInstance) target);
				  if (states != null) {
					  pi.setValues(states);
				  }
			  }
		  }
	  }
      return properties;  
    }

	  @Override
	  public TimelineModel.IEffectBarFactory getFactory() { return SetStateFactory.getInstance(); }

		@Override
		protected Collection<String> getSupportedSettableProperties() {
			// Read by the inherited getSettableProperties, so the property choices are
			// currentState alone, and only when it is a common attribute of the current selection.
			String[] supportedProperties = {"currentState"};
			return Arrays.asList(supportedProperties);
		}
		
		/** don't do any property filtering on the states */
		@Override
		protected void filterSettableProperties(Map<String, PropertyInfo> properties, Collection<? extends IInstance> selection) {
		}

		@Override
		protected void fillDefaultValues(IEffect newRealEffect) throws ModelEditException {
			// Called on each new bar by SetStateFactory.createEffectBar so the fresh SetAction
			// targets currentState and passes setActionIsSupported when the effects are read
			// again.
			newRealEffect.setProperty("property", "currentState");
		}
		
    /**
     * check if a set action animation is supported as a state change,
     * i.e. its property is currentState.
     */
	private static boolean setActionIsSupported(IEffect setActionEffect)
	{
	  // Unlike the SetActionEffectBar check, a missing or empty property is rejected and the
	  // parent sequence is not checked: property "currentState" passes, property "alpha" fails.
	  // Because currentState is not among the SetAction supported names, the SetAction factory
	  // does not also claim such an effect.
	  boolean supported = false; 
	  if (setActionEffect != null) {		
		String propName = setActionEffect.getPropertyStringValue("property");
		if ((propName != null) && (propName.equals("currentState"))){
		   supported = true;
		}
	  }
	  return supported;
	}	
	  
	protected static class SetStateFactory extends EffectBar.Factory
	{
	  private static SetStateFactory _instance = new SetStateFactory();
	  
	  public static EffectBar.Factory getInstance() { return _instance; }
		
	  @Override
	  public String getEffectASClass()
	  { 
		  return "spark.effects.SetAction";
	  }	  

	  public TimelineModel.IEffectBar createEffectBar(TimelineModel.ITrackListEntry parentTrack)
	  {
		  SetActionEffectBar bar = null;
		  IMXMLModel mxmlModel = TimelineModel.getInstance().getMXMLModel(false);
		  // Effect creation and the default property write share one batch; finally closes it even
		  // when an exception escapes.
		  mxmlModel.beginEditBatch();
		  try {
			  IEffect effect = createEffect(parentTrack, "spark.effects.SetAction");
			  if (effect != null) {
				  bar = new SetStateEffectBar(parentTrack, effect);
				  if (bar != null) {
					  bar.fillDefaultValues(effect);
				  }
			  }
		  } catch (ModelEditException e) {
			  // The bar is assigned before fillDefaultValues runs, so if that write fails the
			  // error is only logged and the bar is still returned.
			  GlobalLog.log("Error creating set current state effect", e);
		  } finally {
			  mxmlModel.endEditBatch();
		  }

		  return bar; 
	  }
		
	  @Override
	  public Collection<TimelineModel.IEffectBar> createEffectBars(TimelineModel.ITrackListEntry parentTrack, Collection<IEffect> knownEffects)
	  {
		  Set<TimelineModel.IEffectBar> effectBars = new HashSet<TimelineModel.IEffectBar>();
		  
		  for (IEffect effect: knownEffects) {
			  if ("spark.effects.SetAction".equals(effect.getAsClass())){
				  
				  if (SetStateEffectBar.setActionIsSupported(effect))
					  effectBars.add(new SetStateEffectBar(parentTrack, effect));
			  } 
		  }
		  
		  return effectBars;
	  }

	  @Override
	  public Collection<TimelineModel.IEffectBar> createEffectBars(TimelineModel.ITrackListEntry parentTrack, Collection<IEffect> knownEffects, String fromState, String toState) 
	  {
	    // The from and to states are ignored; the same currentState filter applies to every
	    // transition.
	    return createEffectBars(parentTrack, knownEffects);
	  }

	}

	protected SetStateEffectBar(TimelineModel.ITrackListEntry parentTrack, IEffect effect)
	{
		super(parentTrack, effect);
	}

}
