/*
 * Models a timeline bar for a spark.effects.Animate whose single motion path drives fontSize on
 * RichText or RichEditableText items. The nested singleton factory builds new real bars, wraps
 * existing Animate effects that animate only fontSize, and, when a state transition has no such
 * effect, offers a virtual bar if the size differs between the two states. needsFontSize decides
 * this from the state delta model, using explicit per-state values and falling back to the art
 * board's default rich text font size.
 */
package com.adobe.thermo.timeline;

import com.adobe.flexbuilder.codemodel.common.ITypeConstants;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IEffect;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IPropertyHolder;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.fcproject.FCPropertiesInfo;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.propertiespanel.PropertyInfo;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This bar creates an Animate effect supporting a single animate instance
 * that targets to font size
 **/
public class FontSizeEffectBar extends AnimateEffectBar
{
    public String getEditorID() {
        return "FontSize";  //$NON-NLS-1$
    }

    @Override
    public String getFriendlyName(boolean includeParameters) {
        return ThermoMessages.getString("TimelineEffectBars.fontSize"); //$NON-NLS-1$
    }

    public boolean supportsRepeat() { return true; }

    public TimelineModel.IEffectBarFactory getFactory() {
        return FontSizeFactory.getInstance();
    }

    @Override
    protected EffectBar.VirtualEffectType getVirtualEffectType() {
        return EffectBar.VirtualEffectType.FontSize;
    }

    /** Adds a fontSize motion path to the new effect */
    @Override
    protected void fillDefaultValues(IEffect newRealEffect) throws ModelEditException {
        super.fillDefaultValues(newRealEffect);
        // After the superclass defaults are filled in, a fontSize motion path is added so the new
        // Animate actually drives font size.
        createMotionPath(newRealEffect, "fontSize");
    }

    @Override
    protected boolean isMotionPathProperty(String name) {
        // Only valueBy, valueFrom and valueTo belong to the fontSize motion path; for any other
        // name the two methods below return null.
        boolean result = 
            "valueBy".equals(name) ||
            "valueFrom".equals(name) ||
            "valueTo".equals(name);
        return result;
    }

    @Override
    protected IPropertyHolder getMotionPathForProperty(String name) {
        IPropertyHolder result = null;
        if (isMotionPathProperty(name)) {
            result = getMotionPath("fontSize");
        }
        return result;
    }

    @Override
    protected IPropertyHolder createMotionPathForProperty(String name) throws ModelEditException {
        IPropertyHolder result = null;
        // A virtual bar has no _effect yet, so nothing is created and null is returned.
        if (_effect != null && isMotionPathProperty(name)) {
            result = createMotionPath(_effect, "fontSize");
        }
        return result;
    }

	@Override
	protected boolean effectNeeded() {
		boolean result = false;
		
		// Requires a target and a transition bar, and then either a manual sibling or a font size
		// change that needsFontSize judges large enough.
		if (_target != null && isTransitionEffect() &&
			(hasManualSibling() || needsFontSize(_target, getFromState(), getToState()))) {
			result = true;
		}
		
		return result;
	}

    @Override
    protected String getMotionPathPropertyForProperty(String name) {
        // Unlike getMotionPathForProperty, this maps every name to fontSize without filtering.
        return "fontSize";
    }

    /** Adds the from and to font size properties */
    @Override
    protected void addMappedChildProperties(Map<String, PropertyInfo> result) {
        // One PropertyInfo object serves both valueFrom and valueTo, so both share the numeric
        // type and the 0 to 720 bounds.
        PropertyInfo valuePI = new PropertyInfo();
        valuePI.setPropertyType(FCPropertiesInfo.FCPropertyInfo.PropertyType.Property);
        valuePI.setValueType(ITypeConstants.Number);
        valuePI.setMinValue(Integer.toString(0), true);
        valuePI.setMaxValue(Integer.toString(720), true);

        result.put("valueFrom", valuePI);
        result.put("valueTo", valuePI);
    }


    /**
     * Factory class for FontSizeEffectBar
     */
    protected static class FontSizeFactory extends EffectBar.Factory
    {
        public static EffectBar.Factory getInstance() { return _instance; }

        @Override
        public String getEffectASClass()  {
            return "spark.effects.Animate";
        }
        
        /**
         * Create an effect bar for this effect class
         */
        public TimelineModel.IEffectBar createEffectBar(TimelineModel.ITrackListEntry parentTrack) {
            // New bars start with a fontSize of 72, applied after the bar wraps the new effect.
            String fontSizeValue = Integer.toString(72);
            FontSizeEffectBar result = null;
            IMXMLModel model = TimelineModel.getInstance().getMXMLModel(false);
            // The batch groups effect creation, the duration and the property set into one edit;
            // finally closes it even when an exception escapes.
            model.beginEditBatch();
            try
            {
                // Create the Animate effect for font size manipulation.
                IEffect animate = createEffect(parentTrack, "spark.effects.Animate");
                if (animate != null) {
                    animate.setDuration(500);
                    result = new FontSizeEffectBar(parentTrack, animate);
                    if (result != null) {
                        result.setProperty("fontSize", fontSizeValue);
                    }
                }
            }
            catch (ModelEditException e) {
                // The failure is logged and the bar built so far is returned, or null if the
                // failure came before construction.
                GlobalLog.log("Error creating font size effect", e);
            }
            finally
            {
                model.endEditBatch();
            }
            return result;
        }
        

        /**
         * Allow active FontSizeFactory to create effect bars for any Animate whose property targets fontSize
         */
        @Override
        public Collection<TimelineModel.IEffectBar> createEffectBars(TimelineModel.ITrackListEntry parentTrack, Collection<IEffect> effects)
        {
            Set<TimelineModel.IEffectBar> result = new HashSet<TimelineModel.IEffectBar>();
            IMXMLItem target = parentTrack.getTarget();
            // Non-text targets yield an empty set; the HashSet keeps one entry per bar object.
            if (itemIsText(target)) {
	            for (IEffect effect : effects) {
	            	if ("spark.effects.Animate".equals(effect.getAsClass())) {
                        if (FontSizeEffectBar.animateIsFontSize(effect)) {
	            		    result.add(new FontSizeEffectBar(parentTrack, effect));
                        }
	            	}
	            }
            }
            return result;
        }
        

        /**
         * Allow active FontSizeFactory to create an effect bar for state transitions
         */
        @Override
        public Collection<TimelineModel.IEffectBar> createEffectBars(TimelineModel.ITrackListEntry parentTrack,
                                                       Collection<IEffect> knownEffects, String fromState, String toState)
        {
            // The cast holds because the overload above always returns a HashSet; real bars take
            // precedence and a virtual bar is tried only when none exist.
            Set<TimelineModel.IEffectBar> result = (Set<TimelineModel.IEffectBar>) createEffectBars(parentTrack, knownEffects);
            if (result.isEmpty()) { 
            	// If no real font size effect exists, we should look for any virtual effect
                IMXMLItem target = parentTrack.getTarget();
                if (itemIsText(target)) {
    	            TimelineModel.IEffectBar virtualBar = createVirtualFontSize(parentTrack, fromState, toState);
                    if (virtualBar != null) {
                        result.add(virtualBar);
                    }
                }
            }
            return result;
        }
        

        /**
         * Virtual Effects
         */
        private TimelineModel.IEffectBar createVirtualFontSize(TimelineModel.ITrackListEntry parentTrack, String fromState, String toState)
        {
        	TimelineModel.IEffectBar result = null;
        	
        	// Only create a virtual bar when the font size differs between the two states
        	IBaseMXMLItem targetItem = StatefulMXMLModelFactory.getBaseItem(parentTrack.getTarget());
        	// The check runs on the base item of the track target, so state overrides are read
        	// through the delta model rather than from a state-specific view.
        	if (needsFontSize(targetItem, fromState, toState)) {
        		result = new FontSizeEffectBar(parentTrack, fromState, toState);
	            
        	}
        	return (result);
        }

        /**
         * Created eagerly when the class loads and returned by getInstance.
         */
        private static FontSizeFactory _instance = new FontSizeFactory();
    }
    
    
	private static boolean animateIsFontSize(IEffect armedEffect)
	{
		boolean result = false;
	    // Result is true only when every listed property is fontSize; an empty list gives false,
	    // and, for example, [fontSize, width] gives false at width.
	    Collection<String> properties = getPropertiesForEffect(armedEffect);
	    for (String property : properties) {
	    	if ("fontSize".equals(property)) {
	    		result = true;
	    	} else {
	    		result = false;
	    		break;
	    	}
	    }
	    return result;
	}
	
    
    private static boolean itemIsText(IMXMLItem item)
    {
    	boolean result = false;
    	// Items that are not IInstance are never treated as text.
    	if (item instanceof IInstance) {
    		String itemClass = ((IInstance)item).getAsClass();
    		result = "spark.components.RichText".equals(itemClass) ||
    		         "spark.components.RichEditableText".equals(itemClass);
    	}
    	return result;
    }
    
    private static boolean needsFontSize(IBaseMXMLItem targetItem, String fromState, String toState)
    {
    	boolean result = false;
        // itemIsText already requires IInstance; the explicit test also guards the casts to
        // IPropertyHolder below.
        if (targetItem instanceof IInstance && itemIsText(targetItem)) {
        	StateDeltaModel deltaModel = TimelineModel.getInstance().getDeltaModel(targetItem.getModel());
        	if (deltaModel != null) {
        		Map<IBaseMXMLItem, Collection<String>> changedProperties = deltaModel.getChangedProperties(targetItem, fromState, toState);
            	// The map holds changed property names per item; only the entry for the target
            	// itself is consulted.
            	if (changedProperties != null && changedProperties.containsKey(targetItem)) {
            		Collection<String> changedRootItemProperties = changedProperties.get(targetItem);
                	if (changedRootItemProperties.contains("fontSize")) {
                		// States without an explicit fontSize use the default size;
                		// animate only if the sizes differ by at least 0.5
                		double defaultSize = getDefaultFontSize();
                		double fromSize = defaultSize;
                		double toSize = defaultSize;
                    	if (hasPropertyValueInState((IPropertyHolder)targetItem, fromState, "fontSize")) {
                            fromSize = getPropertyValueInState((IPropertyHolder)targetItem, fromState, "fontSize");
                    	}
                    	if (hasPropertyValueInState((IPropertyHolder)targetItem, toState, "fontSize")) {
                        	toSize = getPropertyValueInState((IPropertyHolder)targetItem, toState, "fontSize");
                    	}
                    	// Example: default 12, fromState has no explicit value so fromSize is 12,
                    	// toState sets 12.4, the difference 0.4 gives false; a toState of 13 gives
                    	// true.
                    	result = Math.abs(fromSize - toSize) >= 0.5;
                	}
            	}
        	}
        }
    	return result;
    }
    
    private static double getDefaultFontSize()
    {
    	// Stays 0.0 when there is no current art board or active surface, or when the default
    	// value is not a number.
    	double result = 0.0;
    	ArtBoardPart artBoard = ArtBoardPart.getCurrentInstance();
    	if (artBoard != null && artBoard.getActiveSurface() != null) {
        	String defaultSize = artBoard.getActiveSurface().getDefaultRichTextPropertyValue("fontSize");
        	try {
        		result = Double.parseDouble(defaultSize);
        	} catch (NumberFormatException e) {
        		result = 0.0;
        	}
    	}
    	return result;
    }
    
    /**
     * Wraps an existing real Animate effect.
     */
    protected FontSizeEffectBar(TimelineModel.ITrackListEntry parentTrack, IEffect effect) {
         super(parentTrack, effect);
    }
    
    /**
     * Builds a virtual bar for the transition between the two named states, with no effect behind
     * it yet.
     */
    protected FontSizeEffectBar(TimelineModel.ITrackListEntry parentTrack, String fromState, String toState) {
    	super(parentTrack, fromState, toState);
    }
}
