package com.adobe.thermo.timeline;

import com.adobe.flexbuilder.codemodel.common.ITypeConstants;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IEffect;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.ISelectionManager;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexide.fcproject.FCPropertiesInfo;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.core.desdev.PartialCompatibilityManager;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.project.SkinnableComponentManager;
import com.adobe.thermo.propertiespanel.MXMLProperties;
import com.adobe.thermo.propertiespanel.PropertyInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;

/** SetActionEffectBar is the timeline effect bar for spark.effects.SetAction effects.
 * 
 */
public class SetActionEffectBar extends EffectBar
{
	/**
	 * A SetAction bar reports that it needs no effect.
	 */
	@Override
	protected boolean effectNeeded() 
	{ 
		return false;
	};
	
	public String getFriendlyName(boolean forPI)
	{
		String miDisplayName =ThermoMessages.getString("TimelineEffectBars.setProperty"); 
		
		return miDisplayName;
	}

	@Override
	protected EffectBar.VirtualEffectType getVirtualEffectType() 
	{
		return null; 
	}
	
	@Override
	protected void addMappedChildProperties(Map<String, PropertyInfo> properties) 
	{
	}
		
	public String getEditorID() { return "SetAction"; }

	protected String getEffectASClass() { return "spark.effects.SetAction"; }
			
	public TimelineModel.IEffectBarFactory getFactory() 
	{ 
		return SetActionFactory.getInstance(); 
	}
	
	public boolean isAutomatic() { return false; }
	
	/** not yet supported */
	public boolean supportsDuration() { return false; }
	/** not yet supported */
	public boolean supportsRepeat() { return false; }
	
	@Override
	public Map<String, PropertyInfo> getSupportedProperties()
    { 
	  // The parent may return null. A fresh map is then used, so the result always holds both a
	  // "property" and a "value" entry.
	  Map<String, PropertyInfo> properties = super.getSupportedProperties();
	  
	  if (properties == null) {
		  properties = new HashMap<String, PropertyInfo>();
	  }
	  if (properties != null) {
		  // define the property that we want to set
		  PropertyInfo pi = null;
		  // An existing "property" entry is reused, so anything the parent set on it is kept and
		  // only its list of choices is replaced.
		  if (properties.containsKey("property")) {
			  pi = properties.get("property");
		  } else {
			  pi = new PropertyInfo();
			  pi.setPropertyType(FCPropertiesInfo.FCPropertyInfo.PropertyType.Property);
			  pi.setValueType(ITypeConstants.String);
			  properties.put("property", pi);
		  }
		  Map<String, PropertyInfo> values = null;
		  // set the values for the "property" property, givin what makes sense for this project.
		  if (pi != null) {
			  // The choices for "property" are the names settable on the current selection. They
			  // follow the HashMap's key order, not the order of supportedPropertyNames.
			  values = getSettableProperties();
			  if ((values != null) && (!values.isEmpty())) {
				  List<String> valueList = new ArrayList<String>(values.size()); 
				  Iterator<String> keys = values.keySet().iterator();
				  String key = null; 
				  while (keys.hasNext()) {
					  key = keys.next();
					  valueList.add(key);
				  }
				  pi.setValues(valueList);
				  // if a value for 'property' was set, and in that case give the "value" member the correct type of property info
				  if (_effect != null) {
					  String property = _effect.getPropertyStringValue("property");
					  if ((property != null) && (values.containsKey(property))) {
						  properties.put("value", values.get(property));
					  }
				  }
			  }
		  }
		  // if the value couldn't be set using the property property, at least provide an untyped value.
		  if (!properties.containsKey("value")) {
			  PropertyInfo valuePI = new PropertyInfo();
			  valuePI.setPropertyType(FCPropertiesInfo.FCPropertyInfo.PropertyType.Property);
			  valuePI.setValueType(ITypeConstants.String);
			  properties.put("value", valuePI);
		  }
	  }
      return properties;  
    }
 
	/** 
	 * Find what can be set with a set action given the current selection. 
	 * This is a map of PropertyInfo objects.
	 * @return the settable properties, or null if there are none
	 */
	protected Map<String, PropertyInfo> getSettableProperties() {
		
		Map<String, PropertyInfo> properties = null;
		
		// Layers, invisible items and effects are left out of the selection; masks and group
		// children are kept.
		ISelectionManager.SelectionFlags sf = new ISelectionManager.SelectionFlags();
		sf.layers = false;
		sf.layerChildren = ISelectionManager.SelectionFlags.LayerChilrenOptions.CHILDREN_INDEPENDENT;
		sf.invisible = false;
		sf.effects = false;
		sf.masks = true;
		sf.groupChildren = true;

		ISelectionManager selManager = WorkspaceManager.getSelectionManager(UIModel.getInstance().getCurrentBaseModel());
		List<? extends IInstance> selection = selManager.getSelection(true, sf);
		
		if ((selection != null) && (!selection.isEmpty())) {	
			
			Collection<String> supportedProperties = getSupportedSettableProperties();
			Map<String,PropertyInfo> commonProperties = MXMLProperties.getCommonAttributes(selection);
			
			String nextProperty = null;
			
			// initialize the result properties map with the common attributes of the selection minus all unsettable attributes
			for (Iterator<String> itProperty = supportedProperties.iterator(); itProperty.hasNext();) {
				nextProperty = itProperty.next();
				if (commonProperties.containsKey(nextProperty)) {
					if (properties == null) {
						properties = new HashMap<String, PropertyInfo>();
					}
					if (properties != null) {
						properties.put(nextProperty,commonProperties.get(nextProperty));
					}
				}
			}
			
			// now remove all cases where the property cannot be set on the specific selection (e.g. video on a label)
			if (properties != null) {
				filterSettableProperties(properties, selection);
			}
		}

		return properties;
	}
	
	/**
	 * The names of the properties a set action may set.
	 * @return the supported property names
	 */
	protected Collection<String> getSupportedSettableProperties() {
		// Arrays.asList gives a fixed-size view backed by the shared static array. Callers must
		// not add or remove names, and set() would change the array for every bar.
		return Arrays.asList(supportedPropertyNames);
	}
	/**
	 * Removes the properties that cannot be set on every instance of the selection.
	 * @param properties
	 * @param selection
	 */
	protected void filterSettableProperties(Map<String, PropertyInfo> properties, Collection<? extends IInstance> selection) {
		
		if ( (properties != null) && (!properties.isEmpty()) && (selection != null) && (!selection.isEmpty())) {
			// "source" is kept only when every selected instance is a VideoDisplay or VideoPlayer.
			// A single other class removes it.
			if (properties.containsKey("source")) {
				Iterator<? extends IInstance> itInstances = selection.iterator();
				IInstance nextInstance;
				String className = null;
				while ( (itInstances.hasNext()) ) {
					nextInstance = itInstances.next();
					className = nextInstance.getAsClass();
					if ( (! "spark.components.VideoDisplay".equals(className)) &&  (! "spark.components.VideoPlayer".equals(className))) {
						properties.remove("source");
						break;
					}
				}
			}
			if (properties.containsKey("label")) {
				Iterator<? extends IInstance> itInstances = selection.iterator();
				IInstance nextInstance;
				while ( (itInstances.hasNext()) ) {
					nextInstance = itInstances.next();
					boolean remove = false;
					// A non-component instance, or one with no skin file or skin model, never
					// causes "label" to be removed.
					if (nextInstance instanceof IComponentInstance) {
						PartialCompatibilityManager compManager = WorkspaceManager.getInstance().getCurrentPartialCompatibilityManager();
						boolean definitionIsCompatible = true;
						// Only an INCOMPATIBLE result skips the skin check. A missing manager or
						// any other result counts as compatible.
						if (compManager != null) {
							PartialCompatibilityManager.IsCompatibleResult compatible = compManager.isDefinitionCompatible((IComponentInstance) nextInstance);
							if (compatible == PartialCompatibilityManager.IsCompatibleResult.INCOMPATIBLE) {
								definitionIsCompatible = false;
							}
						}
						
						if (definitionIsCompatible) {
							IFile skinFile = WorkspaceManager.getInstance().getSkinHelper().getSkinSourceInProject((IComponentInstance)nextInstance);
							IBaseMXMLModel skinModel = null;
							if (skinFile != null) {
								skinModel = WorkspaceManager.getInstance().getBaseModelForProjectFile(skinFile);
							}
							if (skinModel != null) {
								String hostComp = ModelUtils.getHostComponentClass(skinModel);
								
								ModelUtils.SkinPartsInfo skinPartInfo = SkinnableComponentManager.getInstance().getSkinPartsForType(skinModel.getContext().getProject(), hostComp);
								Map<ModelUtils.SkinPartInfo,ModelUtils.PartStatus> partStatusMap = null;
								if (skinPartInfo != null) {
									partStatusMap = ModelUtils.getSkinPartProgressForDefinition(skinPartInfo, skinModel.getRoot());
								}
								if (partStatusMap != null) {
									Iterator<ModelUtils.SkinPartInfo> itParts = partStatusMap.keySet().iterator();
									while (itParts.hasNext()) {
										ModelUtils.SkinPartInfo nextPart = itParts.next();
										if ("label".equals(nextPart.name)) {
											ModelUtils.PartStatus partStatus = partStatusMap.get(nextPart);
											// If any selected component's skin leaves its "label"
											// part unassigned, "label" is removed for the whole
											// selection.
											if (partStatus == ModelUtils.PartStatus.NOT_ASSIGNED) {
												remove = true;
												break;
											}
										}
									}
								}
							} 
						} 
					} 
					
					if (remove) {
						properties.remove("label");
						break;
					}
				}
			}
		}
	}
	
	 /** the names of the only properties supported for now. */
	private static final String[] supportedPropertyNames = { "label", "text", "enabled", "selected", "alpha", "source", "muted", "volume", "selectedIndex" };
	
    /**
     * check if a set property value animation is supported by the timeline.
     * The parent effect must not be a sequence, and the property must be empty
     * or one of the supported setAction properties.
     */
	private static boolean setActionIsSupported(IEffect setActionEffect)
	{
	  boolean supported = false; 
	  if (setActionEffect != null) {
		   // parent effect: must not be a sequence				
		  IEffect parentEffect = setActionEffect.getParentEffect();
	      // A SetAction inside a sequence never gets a bar.
	      if ((parentEffect == null) || (!parentEffect.isSequence())) {
		    String propName = setActionEffect.getPropertyStringValue("property");
		    // An effect whose property is still empty is accepted, so a newly created SetAction
		    // gets a bar.
		    if ( (propName == null) || (propName.length() == 0) ) {
		    	supported = true;
		    } else {
			    // "currentState" is not in this list, so those effects get a bar only from
			    // SetStateFactory.
			    for (String nextPropName: supportedPropertyNames) {
			      if (nextPropName.equals(propName)) {
				    supported = true;
				    break;
			      }
			    }
		    }
		  }
	  }
	  return supported;
	}	
	
	protected static class SetActionFactory extends EffectBar.Factory
	{
	  /**
	   * One shared factory serves all SetAction bars.
	   */
	  private static SetActionFactory _instance = new SetActionFactory();
	  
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
		  // The finally block always closes the edit batch, even if createEffect throws. Null is
		  // returned when no effect is created.
		  mxmlModel.beginEditBatch();
		  try {
			  IEffect effect = createEffect(parentTrack, "spark.effects.SetAction");
			  if (effect != null) {
					bar = new SetActionEffectBar(parentTrack, effect);
			  }
		  } finally {
			  mxmlModel.endEditBatch();
		  }
		  return bar; 
	  }
		
	  @Override
	  public Collection<TimelineModel.IEffectBar> createEffectBars(TimelineModel.ITrackListEntry parentTrack, Collection<IEffect> knownEffects)
	  {
		  // This is a HashSet, so the bars do not keep the order of knownEffects. knownEffects
		  // must not be null.
		  Set<TimelineModel.IEffectBar> effectBars = new HashSet<TimelineModel.IEffectBar>();
		  
		  for (IEffect effect: knownEffects) {
			  if ("spark.effects.SetAction".equals(effect.getAsClass())){
				  
				  if (SetActionEffectBar.setActionIsSupported(effect))
					  effectBars.add(new SetActionEffectBar(parentTrack, effect));
			  } 
		  }
		  
		  return effectBars;
	  }

	  @Override
	  public Collection<TimelineModel.IEffectBar> createEffectBars(TimelineModel.ITrackListEntry parentTrack, Collection<IEffect> knownEffects, String fromState, String toState) 
	  {
	    // The from and to states are ignored; every transition gets the same bars.
	    return createEffectBars(parentTrack, knownEffects);
	  }

	}

	protected SetActionEffectBar(TimelineModel.ITrackListEntry parentTrack, IEffect effect)
	{
		super(parentTrack, effect);
	}

}
