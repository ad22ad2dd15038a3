package com.adobe.thermo.timeline;

import com.adobe.flexbuilder.codemodel.common.ITypeConstants;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IEffect;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.IPropertyHolder;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.fcproject.FCPropertiesInfo;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.propertiespanel.PropertyInfo;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/// <summary>
/// An implementation of EffectBar that animates the
/// color of text items.
/// </summary>

public class TextColorEffectBar extends EffectBar
{
    /// <summary>
    /// The property on an item used to specify the text's color.
    /// </summary>
    private static final String TEXT_COLOR_PROP = "color";    // => e.g. spark:RichText


    @Override
    public String getEditorID()
    {
        return "TextColor";
    }

    /**
     * Virtual bars and non-transition effects are always automatic. A real transition effect stops
     * being automatic once colorFrom or colorTo is set on it.
     */
    @Override
    public boolean isAutomatic()
    {
        boolean ret = true;
        if (_effect != null && isTransitionEffect())
        {
            // Property names are built from TEXT_COLOR_PROP, giving "colorFrom" and "colorTo".
            IMXMLProperty colorFromProperty = _effect.getProperty(TEXT_COLOR_PROP + "From");
            IMXMLProperty colorToProperty = _effect.getProperty(TEXT_COLOR_PROP + "To");
            ret = colorFromProperty == null && colorToProperty == null;
        }
        return ret;
    }

    @Override
    public String getFriendlyName(boolean pi)
    {
        return ThermoMessages.getString("TimelineEffectBars.color");
    }
    
    @Override
    public boolean supportsDuration()
    {
        return true;
    }
    
    @Override
    public boolean supportsRepeat()
    {
        return true;
    }

    @Override
    public TimelineModel.IEffectBarFactory getFactory()
    {
        return TextColorFactory.getInstance();
    }

    @Override
    protected boolean effectNeeded()
    {
        if (_target == null)
            return false;
        if (!isTransitionEffect())
            return false;

        // Manual sibling effects are not considered here.
        return needsColor(_target, getFromState(), getToState());
    }

    /// <summary>
    /// This effect bar has no child effects, so there are
    /// no mapped child properties to add.
    /// </summary>
    /// <param name="properties">The table to add the properties to.</param>
    @Override
    protected void addMappedChildProperties(Map<String, PropertyInfo> properties)
    {
    }

    /// <summary>
    /// Add the virtual properties for this type of EffectBar.
    /// </summary>
    /// <returns>The table of virtual properties</returns>
    @Override
    protected Map<String, PropertyInfo> getVirtualProperties()
    {
        // Adds to the table from the superclass. colorFrom and colorTo share one PropertyInfo
        // object.
        Map<String, PropertyInfo> ret = super.getVirtualProperties();
        PropertyInfo colorInfo = new PropertyInfo();
        colorInfo.setPropertyType(FCPropertiesInfo.FCPropertyInfo.PropertyType.Property);
        colorInfo.setValueType(ITypeConstants.Number);
        ret.put(TextColorEffectBar.TEXT_COLOR_PROP + "From", colorInfo);
        ret.put(TextColorEffectBar.TEXT_COLOR_PROP + "To", colorInfo);
        return ret;
    }

    /// <summary>
    /// Specifies the class name that will be used
    /// to instantiate the effect.
    /// </summary>
    /// <returns>The class name of the effect.</returns>
    @Override
    protected String getEffectASClass()
    {
        return "spark.effects.AnimateColor";
    }

    /// <summary>
    /// Override in sub-classes to provide correct value.
    /// </summary>
    /// <returns>The VirtualEffectType appropriate to the sub-class.</returns>
    @Override
    protected EffectBar.VirtualEffectType getVirtualEffectType()
    {
        return EffectBar.VirtualEffectType.TextColor;
    }

    private static boolean itemIsText(IMXMLItem item)
    {
        boolean ret = false;
        // Only IInstance items of RichText or RichEditableText count. Any other item, including
        // null, is not text.
        if (item instanceof IInstance)
        {
            String className = ((IInstance) item).getAsClass();
            // Provide the text color track for spark:RichText and spark:RichEditableText instances
            ret = "spark.components.RichText".equals(className) ||
                  "spark.components.RichEditableText".equals(className);
        }
        return ret;
    }

    private static boolean needsColor(IBaseMXMLItem target, String fromState, String toState)
    {
        boolean ret = false;
        // A color effect is needed only when the delta model lists "color" as changed on the
        // target itself and the colors resolved for the two states differ.
        if (target instanceof IInstance && itemIsText(target))
        {
            StateDeltaModel deltaModel = TimelineModel.getInstance().getDeltaModel(target.getModel());
            if (deltaModel != null)
            {
                // The map may hold entries for other items, but only the target's own entry is
                // read.
                Map<IBaseMXMLItem, Collection<String>> deltas = deltaModel.getChangedProperties(target, fromState, toState);
                if (deltas != null && deltas.containsKey(target))
                {
                    Collection<String> changes = deltas.get(target);
                    // Text instances use "color" to define text color
                    if (changes.contains(TEXT_COLOR_PROP))
                    {
                        String fromColor = getColorPropertyValueInState((IPropertyHolder) target, fromState, TEXT_COLOR_PROP);
                        String toColor = getColorPropertyValueInState((IPropertyHolder) target, toState, TEXT_COLOR_PROP);
                        // Two resolved colors are compared with colorStringsEqual rather than
                        // plain string equality. If exactly one state resolves a color, that
                        // counts as a change. If neither does, no effect is needed.
                        if (fromColor != null && toColor != null)
                        {
                            ret = !colorStringsEqual(fromColor, toColor);
                        }
                        else if (fromColor != null || toColor != null)
                        {
                            ret = true;
                        }
                    }
                }
            }
        }
        return ret;
    }

    protected static class TextColorFactory extends EffectBar.Factory
    {
        public static EffectBar.Factory getInstance()
        {
            return _instance;
        }

        @Override
        public String getEffectASClass()
        {
            return "spark.effects.Animate";
        }

        /// <summary>
        /// Creates a new TextColorEffectBar backed by a new AnimateColor effect.
        /// </summary>
        /// <param name="parentTrack">The track describing the target of the
        /// effect bar.</param>
        /// <returns>A IEffectBar if one can be created, else null</returns>
        @Override
        public TimelineModel.IEffectBar createEffectBar(TimelineModel.ITrackListEntry parentTrack)
        {
            TextColorEffectBar ret = null;
            IMXMLModel mxml = TimelineModel.getInstance().getMXMLModel(false);
            // The creation edits form one batch, closed in finally even when an edit throws.
            mxml.beginEditBatch();
            try
            {
                IEffect animEffect = this.createEffect(parentTrack, "spark.effects.AnimateColor");
                if (animEffect != null)
                {
                    // The effect gets a default 500 millisecond duration before the bar wraps it.
                    animEffect.setDuration(500);
                    ret = new TextColorEffectBar(parentTrack, animEffect);
                    if (ret != null)
                    {
                        // Since this is a color change, default the to color to black
                        ret.setProperty(TEXT_COLOR_PROP + "To", "#000000");
                    }
                }
            }
            catch (ModelEditException e)
            {
                GlobalLog.log("Error creating text color effect", e);
            }
            finally
            {
                mxml.endEditBatch();
            }
            return ret;
        }

        /// <summary>
        /// Looks to see if the parent target is a text item with
        /// AnimateColor effects.
        /// </summary>
        /// <param name="parentTrack">The track describing the target of the
        /// effect bar.</param>
        /// <param name="knownEffects">A ISet of effects that could correspond to
        /// effect bars for the parent.</param>
        /// <returns>A ISet of IEffectBar objects, which may be empty.</returns>
        @Override
        public Collection<TimelineModel.IEffectBar> createEffectBars(TimelineModel.ITrackListEntry parentTrack, Collection<IEffect> knownEffects)
        {
            Set<TimelineModel.IEffectBar> ret = new HashSet<TimelineModel.IEffectBar>();

            // Only text targets get bars. Every AnimateColor effect in knownEffects is wrapped, so
            // the caller decides which effects belong to this target.
            IMXMLItem target = parentTrack.getTarget();
            if (TextColorEffectBar.itemIsText(target))
            {
                for (IEffect effect : knownEffects)
                {
                    if ("spark.effects.AnimateColor".equals(effect.getAsClass()))
                        ret.add(new TextColorEffectBar(parentTrack, effect));
                }
            }

            return ret;
        }

        /// <summary>
        /// Looks for existing text color effect bars and, if there are none,
        /// adds a virtual one when the states need it.
        /// </summary>
        /// <param name="parentTrack">The track describing the target of the
        /// effect bar.</param>
        /// <param name="knownEffects">A ISet of effects that could correspond to
        /// effect bars for the parent.</param>
        /// <param name="fromState">The name of the "from" state.</param>
        /// <param name="toState">The name of the "to" state.</param>
        /// <returns>A ISet of IEffectBar objects, which may be empty.</returns>
        @Override
        public Collection<TimelineModel.IEffectBar> createEffectBars(
                                    TimelineModel.ITrackListEntry parentTrack,
                                    Collection<IEffect> knownEffects,
                                    String fromState,
                                    String toState)
        {
            // The cast holds because the two-argument overload always returns a HashSet. Real bars
            // take precedence, a virtual bar is added only when there are none, and the result is
            // never null.
            Set<TimelineModel.IEffectBar> ret = (Set<TimelineModel.IEffectBar>) createEffectBars(parentTrack, knownEffects);
            if (ret.isEmpty())
            {
                IMXMLItem target = parentTrack.getTarget();
                if (TextColorEffectBar.itemIsText(target))
                {
                    TimelineModel.IEffectBar newTextColor = createVirtualTextColor(parentTrack, fromState, toState);
                    if (newTextColor != null)
                        ret.add(newTextColor);
                }
            }
            return ret;
        }

        private TimelineModel.IEffectBar createVirtualTextColor(TimelineModel.ITrackListEntry parentTrack, String fromState, String toState)
        {
            TimelineModel.IEffectBar ret = null;
            // The delta check runs on the base item rather than on the state-specific target.
            IBaseMXMLItem target = StatefulMXMLModelFactory.getBaseItem(parentTrack.getTarget());
            if (TextColorEffectBar.needsColor(target, fromState, toState))
            {
                ret = new TextColorEffectBar(parentTrack, fromState, toState);
            }
            return ret;
        }


        /**
         * A single shared factory, created when the class loads.
         */
        private static TextColorFactory _instance = new TextColorFactory();
    }

    /// <summary>
    /// Called by the factory when real instances are created.
    /// </summary>
    protected TextColorEffectBar(TimelineModel.ITrackListEntry parentTrack, IEffect effect)
    {
        super(parentTrack, effect);
    }

    /// <summary>
    /// Called by the factory when virtual instances are created.
    /// </summary>
    protected TextColorEffectBar(TimelineModel.ITrackListEntry parentTrack, String fromState, String toState)
    {
        super(parentTrack, fromState, toState);
    }
}
