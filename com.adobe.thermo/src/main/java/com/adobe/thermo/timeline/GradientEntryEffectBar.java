/*
 * Models the timeline bar for one gradient entry inside a parent gradient effect bar, animating
 * the entry's color, alpha and ratio. Each constructor copies timing and easing from the parent
 * through copyParentProperties, but only when the parent is not virtual, and it does so inside a
 * supplemental undo transaction. When the bar is made real, makeReal can first merge a second,
 * state-specific entry into the main entry. It then calls the superclass to build the effects and
 * finally removes the second entry or narrows it to its leftover states. The mapping methods tell
 * the composite superclass which entry property each effect property drives.
 */
package com.adobe.thermo.timeline;

import com.adobe.flexbuilder.codemodel.common.ITypeConstants;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IArray;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBasePropertyHolder;
import com.adobe.flexbuilder.mxmlmodel.IEffect;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.IPropertyHolder;
import com.adobe.flexbuilder.mxmlmodel.InlineStatesEncoder;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.fcproject.FCPropertiesInfo;
import com.adobe.thermo.propertiespanel.PropertyInfo;
import com.adobe.thermo.undo.ThermoUndoSystem;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A composite bar whose effects target one gradient entry; _gradientBar supplies its timing, and
 * _gradientEntry supplies the target ID.
 */
public class GradientEntryEffectBar extends CompositeEffectBar
{
    //
    // Static properties
    //
    
    /**
     * The <code>ratioFrom</code> property name.
     */
    public static final String ratioFrom = "ratioFrom"; //$NON-NLS-1$
    
    /**
     * The <code>ratioTo</code> property name.
     */
    public static final String ratioTo = "ratioTo"; //$NON-NLS-1$
    
    //
    // Overridden methods
    //
    
    public String getFriendlyName(boolean forPI)
    {
        return null;
    }
    
    public String getEditorID()
    {
        return null;
    }

    /**
     * The entry's code is emitted only when it has a parent gradient bar and that parent itself
     * needs an effect; with no parent this returns false.
     */
    @Override
    protected boolean effectNeeded()
    {
        
        //
        // Force inclusion in code if our container is defined
        //
        if ((_gradientBar != null) && _gradientBar.effectNeeded())
        {
            return true;
        }
        
        return false;
    }
    
    @Override
    protected EffectBar.VirtualEffectType getVirtualEffectType()
    {
        return null;
    }
    
    /**
     * Does work only while the bar is virtual; every model edit, including the consolidation and
     * the superclass's effect creation, runs inside one edit batch.
     */
    @Override
    protected void makeReal()
    {
        if (isVirtual())
        {
            
            IMXMLModel MXMLModel = TimelineModel.getInstance().getMXMLModel(false); 
            
            // Ends in the finally block, so the batch closes even when a ModelEditException is
            // caught and logged.
            MXMLModel.beginEditBatch();
            
            try {
                
                // Both values are read after super.makeReal to decide what happens to the second
                // entry; they stay false and null when no consolidation ran.
                boolean entriesConsolidated = false;
                Set<String> postConsolidationStates = null;
                
                //
                // Consolidate state-specific entries as necessary, before
                // super.makeReal is called.
                //
                if ((_gradientEntryToConsolidate != null) &&
                        (_gradientEntryToConsolidate != _gradientEntry) &&
                        (_gradientEntry instanceof IBasePropertyHolder))
                {
                    // The main entry's states decide which of the from and to states is the source
                    // and which receives the shared entry.
                    Set<String> entryExtantStates;
                    Set<String> otherEntryExtantStates;
                    
                    entryExtantStates = _gradientEntry.getExtantStates();
                    otherEntryExtantStates = _gradientEntryToConsolidate.getExtantStates();
                    
                    if (entryExtantStates != null)
                    {
                        
                        //
                        // First, basic state sharing
                        //
                        String sourceState = null;
                        String destinationState = null;
                        Set<String> destinationStates = new HashSet<String>();
                        
                        // Whichever transition state the main entry already exists in becomes the
                        // source, and the other becomes the destination. With the entry in {A},
                        // from A and to B: B is missing, so the destination is B, and A is
                        // present, so the source is A.
                        if (entryExtantStates.contains(getToState()))
                        {
                            sourceState = getToState();
                        }
                        else
                        {
                            destinationState = getToState();
                        }
                        
                        if (entryExtantStates.contains(getFromState()))
                        {
                            sourceState = getFromState();
                        }
                        else
                        {
                            destinationState = getFromState();
                        }
                        
                        // Holds only if the entry exists in exactly one of the two states: in
                        // both, the destination stays null; in neither, the source stays null.
                        assert ((sourceState != null) && (destinationState != null));
                        
                        destinationStates.add(destinationState);
                        
                        // Extends the main entry so it also exists in the destination state, as
                        // the target of a single shared effect.
                        _gradientEntry.shareToStates(sourceState, destinationStates, null);
                        
                        //
                        // Now, set properties in the destination state
                        //
                        for (IMXMLItem childItem : _gradientEntryToConsolidate.getChildren())
                        {
                            if (childItem instanceof IMXMLProperty)
                            {
                                IMXMLProperty childProperty = (IMXMLProperty) childItem;
                                String childPropertyName = childProperty.getPropertyName();
                                
                                // includeIn and excludeFrom control the states the item exists in
                                // rather than how it looks, so they are not copied as
                                // state-specific values.
                                if (!"includeIn".equals(childPropertyName) && //$NON-NLS-1$
                                        !"excludeFrom".equals(childPropertyName)) //$NON-NLS-1$
                                {
                                    
                                    String childPropertyNameForState =
                                        InlineStatesEncoder.getStateSpecificPropertyName(childPropertyName, destinationState);
                                    
                                    ((IBasePropertyHolder)_gradientEntry).setProperty(childPropertyNameForState,
                                            childProperty.getStringValue());
                                }
                            }
                        }
                        
                        //
                        // Clean up any redundant properties that arose as a result of auto-sharing
                        //
                        _gradientEntry.coalesceRedundantProperties(true);
                        
                        //
                        // From this we have now consolidated the entry properties
                        //
                        entriesConsolidated = true;
                        
                        //
                        // Now, see if we even still need to delete the other entry
                        //
                        otherEntryExtantStates.removeAll(destinationStates);
                        
                        if (!otherEntryExtantStates.isEmpty())
                        {
                            //
                            // We're going to have some remaining states, so do not delete
                            // the whole entry; instead, just set the remaining states
                            //
                            postConsolidationStates = otherEntryExtantStates;
                        }
                        
                    }
                }
                
                // Runs after the merge, so the effects the superclass creates target the
                // consolidated entry.
                super.makeReal();
                
                if (entriesConsolidated)
                {
                    if (postConsolidationStates != null)
                    {
                        // The other entry still serves states outside this transition, so only its
                        // included states are replaced.
                        _gradientEntryToConsolidate.setIncludedStates(postConsolidationStates, null, true);
                    }
                    else
                    {
                        _gradientEntryToConsolidate.remove();
                    }
                    
                    // Cleared so that a later makeReal does not try to merge the same entry again.
                    _gradientEntryToConsolidate = null;
                }
            }
            catch (ModelEditException e)
            {
                // Model errors are logged and not rethrown, and the batch still ends in the
                // finally block.
                GlobalLog.log("Error creating effect", e); //$NON-NLS-1$
            }
            finally
            {
                MXMLModel.endEditBatch();
            }
        }
    }
    
    @Override
    protected void makeRealAnimateMotionPaths(IEffect animateEffect)
    throws ModelEditException
    {
        // Adds two motion paths to the Animate effect, for alpha and ratio. Color has no motion
        // path here; getAnimatePropertyForEffectProperty returns null for the color properties.
        IArray motionPathsArray = animateEffect.getArrayAccessor("motionPaths"); //$NON-NLS-1$
        IPropertyHolder newMotionPath = null;
        
        //
        // Add a SimpleMotionPath to the "motionPaths" array to tween alpha
        //
        motionPathsArray.makeInsertionPosition();
        newMotionPath = (IPropertyHolder)motionPathsArray.newInstance("spark.effects.animation.SimpleMotionPath", null, 1); //$NON-NLS-1$
        
        newMotionPath.setProperty("property", "alpha"); //$NON-NLS-1$ //$NON-NLS-2$
        
        //
        // Add a SimpleMotionPath to the "motionPaths" array to tween ratio
        //
        motionPathsArray.makeInsertionPosition();
        newMotionPath = (IPropertyHolder)motionPathsArray.newInstance("spark.effects.animation.SimpleMotionPath", null, 1); //$NON-NLS-1$
        
        newMotionPath.setProperty("property", "ratio"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    protected Collection<String> getAnimateProperties()
    {
        // Lists the six effect properties this bar exposes, as a from and to pair for each of
        // alpha, color and ratio.
        HashSet<String> result = new HashSet<String>();
        
        result.add("alphaFrom"); //$NON-NLS-1$
        result.add("alphaTo"); //$NON-NLS-1$
        result.add("colorFrom"); //$NON-NLS-1$
        result.add("colorTo"); //$NON-NLS-1$
        result.add(ratioFrom);
        result.add(ratioTo);
        
        return result;
    }
    
    @Override
    protected String getTargetPropertyForEffectProperty(String effectProperty)
    {
        
        // Maps each from or to effect property to the gradient entry property it changes, for
        // example colorTo to color and ratioFrom to ratio; any other name returns null.
        String result = null;
        
        if ("colorFrom".equals(effectProperty) || //$NON-NLS-1$
            "colorTo".equals(effectProperty)) //$NON-NLS-1$
        {
            result = "color"; //$NON-NLS-1$
        }
        else if ("alphaFrom".equals(effectProperty) || //$NON-NLS-1$
                 "alphaTo".equals(effectProperty)) //$NON-NLS-1$
        {
            result = "alpha"; //$NON-NLS-1$
        }
        else if (ratioFrom.equals(effectProperty) ||
                    ratioTo.equals(effectProperty))
        {
            result = "ratio"; //$NON-NLS-1$
        }
        
        return result;
    }
    
    @Override
    protected String getAnimatePropertyForEffectProperty(String effectProperty)
    {
        
        // Alpha and ratio endpoints map to the valueFrom and valueTo of their motion paths; the
        // color properties and unknown names return null.
        String result = null;
        
        if ("alphaFrom".equals(effectProperty) || //$NON-NLS-1$
            ratioFrom.equals(effectProperty))
        {
            result = "valueFrom"; //$NON-NLS-1$
        }
        else if ("alphaTo".equals(effectProperty) || //$NON-NLS-1$
                    ratioTo.equals(effectProperty))
        {
            result = "valueTo"; //$NON-NLS-1$
        }
        
        return result;
    }
    
    @Override
    protected String getCompositeEffectTargetID()
    {
        // Gives the ID of the gradient entry as the target; the result is null when there is no
        // entry or TransitionUtils.getItemID fails.
        String result = null;
        
        if (_gradientEntry != null)
        {
            try {
                
                result = TransitionUtils.getItemID(_gradientEntry);
            }
            catch (ModelEditException e) {
                
                result = null;
            }
        }
        
        return result;
    }
    
    @Override
    protected boolean needsColorEffect()
    {
        // Both effects are always requested: one for the color pair, and an Animate carrying the
        // alpha and ratio motion paths.
        return true;
    }
    
    @Override
    protected boolean needsAnimateEffect()
    {
        return true;
    }
    
    @Override
    protected void addMappedChildProperties(Map<String, PropertyInfo> properties)
    {
        // One PropertyInfo is shared by both color keys and another by the four alpha and ratio
        // keys, so a change to either instance is seen by every key that uses it.
        PropertyInfo color = new PropertyInfo();
        PropertyInfo alphaOrRatio = new PropertyInfo();
        
        //
        // Set metadata for color properties
        //
        color.setPropertyType(FCPropertiesInfo.FCPropertyInfo.PropertyType.Property);
        color.setValueType(ITypeConstants.Number);
        
        //
        // Set metadata for alpha/ratio properties
        //
        alphaOrRatio.setPropertyType(FCPropertiesInfo.FCPropertyInfo.PropertyType.Property);
        alphaOrRatio.setValueType(ITypeConstants.Number);
        // Alpha and ratio get the bounds "0" and "1"; the color info has no bounds set.
        alphaOrRatio.setMinValue(Integer.toString(0), true);
        alphaOrRatio.setMaxValue(Integer.toString(1), true);
        
        //
        // Finally, go ahead and populate the map
        //
        properties.put("colorFrom", color); //$NON-NLS-1$
        properties.put("colorTo", color); //$NON-NLS-1$
        
        properties.put("alphaFrom", alphaOrRatio); //$NON-NLS-1$
        properties.put("alphaTo", alphaOrRatio); //$NON-NLS-1$
        
        properties.put(ratioFrom, alphaOrRatio);
        properties.put(ratioTo, alphaOrRatio);
    }
    
    @Override
    protected void registerNewEffect(IEffect effect)
    {
    }
    
    @Override
    protected void unregisterOldEffect()
    {
    }
    
    @Override
    protected void updateParentTrack()
    {
    }
    
    //
    // Methods
    //
    
    protected void copyParentProperties()
    {
        // Copies the parent's timing and easing onto this bar, but only when the parent exists and
        // is not virtual. Each value is written only when it differs, so matching values make no
        // model edit.
        if ((_gradientBar != null) && !_gradientBar.isVirtual())
        {
            
            IMXMLModel MXMLModel = TimelineModel.getInstance().getMXMLModel(false); 
            MXMLModel.beginEditBatch();
            
            try {
                
                int gradientDuration = _gradientBar.getDuration(false);
                int gradientDelay = _gradientBar.getStartDelay();
                int gradientRepeatCount = _gradientBar.getRepeatCount();
                int gradientRepeatDelay = _gradientBar.getRepeatDelay();
                
                String gradientEaserClass = _gradientBar.getEaserClassName();
                
                // For example, a parent duration of 500 against this bar's 300 leads to
                // setDuration(500); equal values are skipped.
                if (gradientDuration != this.getDuration(false))
                {
                    this.setDuration(gradientDuration);
                }
                
                if (gradientDelay != this.getStartDelay())
                {
                    this.setStartDelay(gradientDelay);
                }
                
                if (gradientRepeatCount != this.getRepeatCount())
                {
                    this.setRepeatCount(gradientRepeatCount);
                }
                
                if (gradientRepeatDelay != this.getRepeatDelay())
                {
                    this.setRepeatDelay(gradientRepeatDelay);
                }
                
                // When the parent has an easer, its class and the three easer properties are
                // mirrored; a property the parent lacks is cleared here with null.
                if (gradientEaserClass != null)
                {
                    String gradientEaseInFraction = _gradientBar.getEaserProperty("easeInFraction"); //$NON-NLS-1$
                    String gradientEaseOutFraction = _gradientBar.getEaserProperty("easeOutFraction"); //$NON-NLS-1$
                    String gradientExponent = _gradientBar.getEaserProperty("exponent"); //$NON-NLS-1$
                    
                    
                    if (!gradientEaserClass.equals(this.getEaserClassName()))
                    {
                        this.setEaser(gradientEaserClass);
                    }
                    
                    // Copies the parent's value if it differs; if the parent has none but this bar
                    // does, the value is cleared.
                    if (gradientEaseInFraction != null)
                    {
                        if (!gradientEaseInFraction.equals(this.getEaserProperty("easeInFraction"))) //$NON-NLS-1$
                        {
                            this.setEaserProperty("easeInFraction", //$NON-NLS-1$
                                        gradientEaseInFraction);
                        }
                    }
                    else if (this.getEaserProperty("easeInFraction") != null) //$NON-NLS-1$
                    {
                        this.setEaserProperty("easeInFraction", //$NON-NLS-1$
                                    null);
                    }
                    
                    if (gradientEaseOutFraction != null)
                    {
                        if (!gradientEaseOutFraction.equals(this.getEaserProperty("easeOutFraction"))) //$NON-NLS-1$
                        {
                            this.setEaserProperty("easeOutFraction", //$NON-NLS-1$
                                            gradientEaseOutFraction);
                        }
                    }
                    else if (this.getEaserProperty("easeOutFraction") != null) //$NON-NLS-1$
                    {
                        this.setEaserProperty("easeOutFraction", //$NON-NLS-1$
                                        null);
                    }
                    
                    if (gradientExponent != null)
                    {
                        if (!gradientExponent.equals(this.getEaserProperty("exponent"))) //$NON-NLS-1$
                        {
                            this.setEaserProperty("exponent", //$NON-NLS-1$
                                            gradientExponent);
                        }
                    }
                    else if (this.getEaserProperty("exponent") != null) //$NON-NLS-1$
                    {
                        this.setEaserProperty("exponent", //$NON-NLS-1$
                                        null);
                    }
                }
                else if (this.getEaserClassName() != null)
                {
                    this.setEaser(null);
                }
            }
            catch (ModelEditException e)
            {
                // Logged, not rethrown, so the constructors calling this still finish.
                GlobalLog.log("Error updating gradient entry effect", e); //$NON-NLS-1$
            }
            finally
            {
                MXMLModel.endEditBatch();
            }
        }
    }
    
    //
    // Constructor
    //
    
    public GradientEntryEffectBar(GradientEffectBar parent,
            IBaseMXMLItem gradientEntry,
            IEffect effect)
    {
        // Wraps an existing effect. Initial syncing with the parent runs only when the parent is
        // real.
        super(parent.getParentTrackListEntry(), effect);
        
        _gradientBar = parent;
        _gradientEntry = gradientEntry;
        
        if (!_gradientBar.isVirtual())
        {
            // Allow the parent to set this initial state
            ThermoUndoSystem.getInstance().beginSupplementalUndoTransaction("Update gradient entry effects"); //$NON-NLS-1$
            
            try {
                
                copyParentProperties();
            }
            finally {
                
                ThermoUndoSystem.getInstance().endSupplementalUndoTransaction();
            }
        }
    }
    
    public GradientEntryEffectBar(GradientEffectBar parent,
            IBaseMXMLItem gradientEntry,
            String fromState,
            String toState) {
        
        // Builds the bar for a from and to state pair, with no second entry to consolidate.
        super(parent.getParentTrackListEntry(), fromState, toState);
        
        _gradientBar = parent;
        _gradientEntry = gradientEntry;
        
        if (!_gradientBar.isVirtual())
        {
            // Allow the parent to set this initial state
            ThermoUndoSystem.getInstance().beginSupplementalUndoTransaction("Update gradient entry effects"); //$NON-NLS-1$
            
            try {
                
                copyParentProperties();
            }
            finally {
                
                ThermoUndoSystem.getInstance().endSupplementalUndoTransaction();
            }
        }
    }
    
    public GradientEntryEffectBar(GradientEffectBar parent,
            IBaseMXMLItem fromGradientEntry,
            IBaseMXMLItem toGradientEntry,
            String fromState,
            String toState)
    {
        // The from entry becomes the target, and the to entry is recorded so that makeReal merges
        // it into the from entry.
        super(parent.getParentTrackListEntry(), fromState, toState);
        
        _gradientBar = parent;
        _gradientEntry = fromGradientEntry;
        _gradientEntryToConsolidate = toGradientEntry;
        
        if (!_gradientBar.isVirtual())
        {
            // Allow the parent to set this initial state
            ThermoUndoSystem.getInstance().beginSupplementalUndoTransaction("Update gradient entry effects"); //$NON-NLS-1$
            
            try {
                
                copyParentProperties();
            }
            finally {
                
                ThermoUndoSystem.getInstance().endSupplementalUndoTransaction();
            }
        }
    }
    
    //
    // Getters
    //
    
    public IBaseMXMLItem getGradientEntry()
    {
        // The entry this bar animates, whose ID getCompositeEffectTargetID resolves.
        return _gradientEntry;
    }
    
    //
    // Overridden methods
    //
    
    public TimelineModel.IEffectBarFactory getFactory()
    {
        return null;
    }
    
    //
    // Variables
    //
    
    private IBaseMXMLItem _gradientEntry = null;
    /**
     * Non-null only when set by the consolidating constructor, and set back to null once makeReal
     * has merged it.
     */
    private IBaseMXMLItem _gradientEntryToConsolidate = null;
    
    /**
     * The parent gradient bar, the source of timing and easing and the basis of effectNeeded.
     */
    private GradientEffectBar _gradientBar = null;
    
}
