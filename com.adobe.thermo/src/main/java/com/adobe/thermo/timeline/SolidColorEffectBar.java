package com.adobe.thermo.timeline;

import com.adobe.flexbuilder.codemodel.common.ITypeConstants;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IArray;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IEffect;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IPropertyHolder;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.fcproject.FCPropertiesInfo;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.propertiespanel.PropertyInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Effect bar for a solid color fill or stroke. Every override branches on _colorType, and where
 * only Stroke is tested, any other value is handled as a fill.
 */
public class SolidColorEffectBar extends FillStrokeEffectBar
{
    /// <summary>
    /// Override services to provide content specific to
    /// the solid color fill and stroke effect bars.
    /// </summary>

    @Override
    public String getFriendlyName(boolean forPI)
    {
        return _colorType == ColorType.Stroke ? ThermoMessages.getString("TimelineEffectBars.strokeColor") : ThermoMessages.getString("TimelineEffectBars.fillColor");
    }

    @Override
    public String getEditorID()
    {
        return _colorType == ColorType.Stroke ? "SolidStroke" : "SolidFill";
    }

    @Override
    public TimelineModel.IEffectBarFactory getFactory()
    {
        // Bars of the same color type share one factory. A null color type gets no factory.
        return _colorType != null ? SolidColorFactory.getInstance(_colorType) : null;
    }


    /// <summary>
    /// Determine whether a fill or stroke effect is needed based on
    /// the deltas between the two states and the presence of a manual sibling effect.
    /// </summary>

    @Override
    protected boolean effectNeeded()
    {
        // Only a transition effect on an existing target can be needed.
        if (_target == null)
            return false;
        if (!isTransitionEffect())
            return false;

        // A manual sibling always makes this bar needed. Otherwise only a fill or stroke delta
        // between the two states does, and an unset color type never does.
        if (!hasManualSibling())
        {
            if (_colorType == ColorType.Fill)
                return needsFill(_target, getFromState(), getToState());
            if (_colorType == ColorType.Stroke)
                return needsStroke(_target, getFromState(), getToState());
            return false;
        }
        return true;
    }


    /// <summary>
    /// Tells whether the virtual effect of this bar
    /// is a solid stroke or a solid fill.
    /// </summary>
    @Override
    protected EffectBar.VirtualEffectType getVirtualEffectType()
    {
        return _colorType == ColorType.Stroke ? EffectBar.VirtualEffectType.SolidStroke : EffectBar.VirtualEffectType.SolidFill;
    }

    @Override
    protected void makeRealAnimateMotionPaths(IEffect effect) throws ModelEditException
    {
        // Adds one SimpleMotionPath for alpha, and a second for weight on a stroke. Color gets no
        // motion path here.
        IArray iAnimateMotionPathsArray = effect.getArrayAccessor("motionPaths");
        IPropertyHolder simpleMotionPath = null;

        // Fill and stroke both need an alpha motion path
        iAnimateMotionPathsArray.makeInsertionPosition();
        simpleMotionPath = (IPropertyHolder) iAnimateMotionPathsArray.newInstance("spark.effects.animation.SimpleMotionPath", null, 1);
        simpleMotionPath.setProperty("property", "alpha");

        // Stroke also needs a weight motion path
        if (_colorType == ColorType.Stroke)
        {
            iAnimateMotionPathsArray.makeInsertionPosition();
            simpleMotionPath = (IPropertyHolder) iAnimateMotionPathsArray.newInstance("spark.effects.animation.SimpleMotionPath", null, 1);
            simpleMotionPath.setProperty("property", "weight");
        }
    }

    /// <summary>
    /// Given a table of property names to PropertyInfo's add the
    /// property names and PropertyInfo's for the element properties
    /// that this implementation of FillStrokeEffectBar knows about,
    /// those for the child effects that it handles (AnimateColor and
    /// Animate).
    /// </summary>
    /// <param name="properties">The table to add the properties to.</param>
    @Override
    protected void addMappedChildProperties(Map<String, PropertyInfo> properties)
    {
        // AnimateColor properties
        PropertyInfo colorInfo = new PropertyInfo();
        // Alpha is given bounds 0 and 1. Color is given no bounds.
        PropertyInfo alphaInfo = new PropertyInfo();

        colorInfo.setPropertyType(FCPropertiesInfo.FCPropertyInfo.PropertyType.Property);
        colorInfo.setValueType(ITypeConstants.Number);

        alphaInfo.setPropertyType(FCPropertiesInfo.FCPropertyInfo.PropertyType.Property);
        alphaInfo.setValueType(ITypeConstants.Number);
        alphaInfo.setMinValue(Integer.toString(0), true);
        alphaInfo.setMaxValue(Integer.toString(1), true);

        // The same PropertyInfo object is stored under both the From and To names, so changing one
        // entry's info changes the other's.
        properties.put("colorFrom", colorInfo);
        properties.put("colorTo", colorInfo);
        properties.put("alphaFrom", alphaInfo);
        properties.put("alphaTo", alphaInfo);

        // Animate properties
        if (_colorType == ColorType.Stroke)
        {
            // Weight exists only on strokes and is bounded to 1 through 255.
            PropertyInfo weightInfo = new PropertyInfo();
            weightInfo.setPropertyType(FCPropertiesInfo.FCPropertyInfo.PropertyType.Property);
            weightInfo.setValueType(ITypeConstants.Number);
            weightInfo.setMinValue(Integer.toString(1), true);
            weightInfo.setMaxValue(Integer.toString(255), true);
            properties.put("weightFrom", weightInfo);
            properties.put("weightTo", weightInfo);
        }
    }

    /// <summary>
    /// Provides the list of effect side
    /// property names that belong to the
    /// Animate child effect rather than
    /// the AnimateColor child effect.
    /// </summary>
    @Override
    protected Collection<String> getAnimateProperties()
    {
        // Color properties are left out, so they stay with the AnimateColor child. Each call
        // builds a new set.
        Collection<String> ret = new HashSet<String>();
        ret.add("alphaFrom");
        ret.add("alphaTo");
        if (_colorType == ColorType.Stroke)
        {
            ret.add("weightFrom");
            ret.add("weightTo");
        }
        return ret;
    }

    /// <summary>
    /// Map from properties set on the effect to
    /// the corresponding properties on the target element
    /// for the property passed.
    /// </summary>
    /// <param name="effectPropertyName">The name of
    /// a property set on the effect.</param>
    /// <returns>The corresponding property on the target element.</returns>
    @Override
    protected String getTargetPropertyForEffectProperty(String effectPropertyName)
    {
        // Drops the From/To suffix, so "alphaTo" maps to "alpha". Weight names map only on a
        // stroke, and any other name gives null.
        String ret = null;
        if ("colorFrom".equals(effectPropertyName) || "colorTo".equals(effectPropertyName))
        {
            ret = "color";
        }
        else if ("alphaFrom".equals(effectPropertyName) || "alphaTo".equals(effectPropertyName))
        {
            ret = "alpha";
        }
        else if (_colorType == ColorType.Stroke && ("weightFrom".equals(effectPropertyName) || "weightTo".equals(effectPropertyName)))
        {
            ret = "weight";
        }
        return ret;
    }

    /// <summary>
    /// If the passed property name is one of the special case
    /// From or To properties, return the Animate equivalent.
    /// </summary>
    /// <param name="name">The name of the special case From or To property.</param>
    /// <returns>The name of the corresponding Animate property.</returns>
    @Override
    protected String getAnimatePropertyForEffectProperty(String name)
    {
        // Alpha and stroke weight names map to Animate's generic value properties, so "weightFrom"
        // on a stroke gives "valueFrom". Color names give null because Animate does not own them.
        String ret = null;
        if ("alphaFrom".equals(name) || (_colorType == ColorType.Stroke && "weightFrom".equals(name)))
        {
            ret = "valueFrom";
        }
        else if ("alphaTo".equals(name) || (_colorType == ColorType.Stroke && "weightTo".equals(name)))
        {
            ret = "valueTo";
        }
        return ret;
    }

    /// <summary>
    /// Factory for solid color fill and stroke effect bars,
    /// with one shared instance per color type.
    /// </summary>

    protected static class SolidColorFactory extends CompositeEffectBar.CompositeFactory

    {
        /**
         * One factory per ColorType. Each is created on its first request and kept for the life of
         * the class.
         */
        private static HashMap<ColorType, SolidColorFactory> _instances = new HashMap<ColorType, SolidColorFactory>();
        private ColorType _type;

        public static EffectBar.Factory getInstance(ColorType type)
        {
            SolidColorFactory ret = null;
            if (_instances.containsKey(type))
            {
                ret = _instances.get(type);
            }
            else
            {
                ret = new SolidColorFactory(type);
                _instances.put(type, ret);
            }
            return ret;
        }

        /// <summary>
        /// Return the appropriate effect class name
        /// for this type of solid color factory.
        /// </summary>
        @Override
        public String getEffectASClass()
        {
            return "spark.effects.AnimateColor";
        }

        /// <summary>
        /// Creates a new SolidColorEffectBar backed by a new Parallel effect
        /// with its child effects.
        /// </summary>
        /// <param name="parentTrack">The track describing the target of the
        /// effect bar.</param>
        /// <returns>The new IEffectBar, or null if none could be created.</returns>
        @Override
        public TimelineModel.IEffectBar createEffectBar(TimelineModel.ITrackListEntry parentTrack)
        {
            SolidColorEffectBar ret = null;
            IEffect parallelEffect = null;

            // Without an MXML model no bar is made and null is returned.
            IMXMLModel mxml = TimelineModel.getInstance().getMXMLModel(false);
            if (mxml != null)
            {
                // All edits form one batch. endEditBatch runs in finally, so the batch is closed
                // even when an edit throws.
                mxml.beginEditBatch();
                try
                {
                    parallelEffect = createEffect(parentTrack, "mx.effects.Parallel");
                    if (parallelEffect != null)
                    {
                        ret = new SolidColorEffectBar(_type, parentTrack, parallelEffect);
                        if (ret != null)
                        {
                            IEffect colorEffect = null;
                            // The colorTo default belongs on the child effect that owns it, so it
                            // can only be set after the children exist.
                            ret.makeRealChildEffects(); // Create children
                            ret.setDuration(500); // Set up default 500 millisecond time duration.
                            colorEffect = ret.getChildEffectForProperty("colorTo");
                            if (colorEffect != null)
                            {
                                // Since this is a color change, default the to color to black
                                colorEffect.setProperty("colorTo", "#000000");
                            }
                        }
                    }
                }
                catch (ModelEditException e)
                {
                    // If an edit throws after the bar was constructed, that bar is still returned.
                    GlobalLog.log("Error creating color effect", e);
                }
                finally
                {
                    mxml.endEditBatch();
                }
            }
            return ret;
        }

        /// <summary>
        /// Returns instances of SolidColorEffectBar for the existing Parallel
        /// effects that target a solid color stroke or fill of the matching type.
        /// </summary>
        /// <param name="parentTrack">The track describing the target of the
        /// effect bar.</param>
        /// <param name="knownEffects">The effects to look through.</param>
        /// <returns>A ISet of IEffectBar objects, which may be empty.</returns>
        @Override
        public Collection<TimelineModel.IEffectBar> createEffectBars(TimelineModel.ITrackListEntry parentTrack, Collection<IEffect> knownEffects)
        {
            Set<TimelineModel.IEffectBar> ret = new HashSet<TimelineModel.IEffectBar>();

            // Matches against the base item. Only Parallel effects aimed at this target's
            // SolidColorStroke or SolidColor qualify, and the set is empty when none match.
            IBaseMXMLItem target = StatefulMXMLModelFactory.getBaseItem(parentTrack.getTarget());
            for (IEffect effect : knownEffects)
            {
                if ("mx.effects.Parallel".equals(effect.getAsClass()) &&
                        ((_type == ColorType.Stroke && effectTargetsStroke(effect, target, "mx.graphics.SolidColorStroke")) ||
                        (_type == ColorType.Fill && effectTargetsFill(effect, target, "mx.graphics.SolidColor"))))
                {
                    ret.add(new SolidColorEffectBar(_type, parentTrack, effect));
                }
            }
            return ret;
        }

        @Override
        protected Collection<TimelineModel.IEffectBar> createVirtualEffectBars(TimelineModel.ITrackListEntry parentTrack, String fromState, String toState)
        {
            // Returns null, not an empty set, when the states need no virtual bar.
            Set<TimelineModel.IEffectBar> ret = null;
            IBaseMXMLItem target = StatefulMXMLModelFactory.getBaseItem(parentTrack.getTarget());
            if ((_type == ColorType.Stroke && needsStroke(target, fromState, toState)) ||
                    (_type == ColorType.Fill && needsFill(target, fromState, toState)))
            {
                ret = new HashSet<TimelineModel.IEffectBar>();
                ret.add(new SolidColorEffectBar(_type, parentTrack, fromState, toState));
            }
            return ret;
        }

        /**
         * Private, so instances come only from getInstance.
         */
        private SolidColorFactory(ColorType type)
        {
            _type = type;
        }
    }

    /**
     * The item must show deltas at all. Even then, only changes to color, alpha and, when
     * animatePropertiesToo is set, weight make this true.
     */
    private static boolean hasDeltas(IBaseMXMLItem target, IPropertyHolder item, String fromState, String toState, boolean animatePropertiesToo)
    {
        boolean ret = false;
        if (hasDeltasInItem(target, item, fromState, toState))
        {
            // There are deltas in the item, check the color, alpha and optionally weight properties
            ret = hasColorDelta(target, item, "color", fromState, toState) ||
                  hasNumericDelta(target, item, "alpha", 0, fromState, toState, 1.0) ||
                  animatePropertiesToo && hasNumericDelta(target, item, "weight", 0.5, fromState, toState, 1.0);
        }
        return ret;
    }


    /// <summary>
    /// Determine whether a stroke effect is needed based on deltas
    /// between the named states.
    /// </summary>
    /// <param name="target">The base MXMLItem for the target.</param>
    /// <param name="fromState">The name of the starting state.</param>
    /// <param name="toState">The name of the ending state.</param>
    /// <returns>true if effect needed, false otherwise.</returns>

    private static boolean needsStroke(IBaseMXMLItem target, String fromState, String toState)
    {
        IBaseMXMLItem fromStrokeItem = null;
        IBaseMXMLItem toStrokeItem = null;
        boolean ret = false;

        // A state with no stroke of its own falls back to the base stroke, looked up with a null
        // state.
        fromStrokeItem = getStrokeItem(target, fromState);
        toStrokeItem = getStrokeItem(target, toState);
        if (fromStrokeItem == null)
            fromStrokeItem = getStrokeItem(target, null);
        if (toStrokeItem == null)
            toStrokeItem = getStrokeItem(target, null);

        // Both states must resolve to SolidColorStroke property holders, and all strokes on the
        // target must consolidate. Otherwise no effect is needed.
        if (fromStrokeItem != null && toStrokeItem != null &&
            (fromStrokeItem instanceof IPropertyHolder) && (toStrokeItem instanceof IPropertyHolder) &&
            fromStrokeItem.isInstanceOf("mx.graphics.SolidColorStroke") && toStrokeItem.isInstanceOf("mx.graphics.SolidColorStroke") &&
            canConsolidateAllStrokes(target))
        {
            // One shared item means the states differ only through per-state values on it. Two
            // distinct items are compared property by property.
            if (fromStrokeItem == toStrokeItem)
            {
                // Both states share the same stroke item, check within item for deltas
                ret = hasDeltas(target, (IPropertyHolder) fromStrokeItem, fromState, toState, true);
            }
            else
            {
                // The two states may have deltas between their stroke items
                IPropertyHolder fromPropertyHolder = (IPropertyHolder) fromStrokeItem;
                IPropertyHolder toPropertyHolder = (IPropertyHolder) toStrokeItem;
                ret = hasColorDeltaBetweenItems(target, fromPropertyHolder, toPropertyHolder, "color", fromState, toState) ||
                      hasNumericDeltaBetweenItems(target, fromPropertyHolder, toPropertyHolder, "alpha", 0, fromState, toState, 1.0) ||
                      hasNumericDeltaBetweenItems(target, fromPropertyHolder, toPropertyHolder, "weight", 0.5, fromState, toState, 1.0);
            }
        }
        return ret;
    }

    /// <summary>
    /// Determine whether a fill effect is needed based on deltas
    /// between the named states.
    /// </summary>
    /// <param name="target">The base MXMLItem for the target.</param>
    /// <param name="fromState">The name of the starting state.</param>
    /// <param name="toState">The name of the ending state.</param>
    /// <returns>true if effect needed, false otherwise.</returns>
    private static boolean needsFill(IBaseMXMLItem target, String fromState, String toState)
    {
        IBaseMXMLItem fromFillItem = null;
        IBaseMXMLItem toFillItem = null;
        boolean ret = false;

        // A state with no fill of its own falls back to the base fill, looked up with a null
        // state.
        fromFillItem = getFillItem(target, fromState);
        toFillItem = getFillItem(target, toState);
        if (fromFillItem == null)
            fromFillItem = getFillItem(target, null);
        if (toFillItem == null)
            toFillItem = getFillItem(target, null);

        // Both states must resolve to SolidColor property holders, and all fills on the target
        // must consolidate. Otherwise no effect is needed.
        if (fromFillItem != null && toFillItem != null &&
            (fromFillItem instanceof IPropertyHolder) && (toFillItem instanceof IPropertyHolder) &&
            fromFillItem.isInstanceOf("mx.graphics.SolidColor") && toFillItem.isInstanceOf("mx.graphics.SolidColor") &&
            canConsolidateAllFills(target))
        {
            if (fromFillItem == toFillItem)
            {
                // Both states share the same fill item, check within item for deltas
                ret = hasDeltas(target, (IPropertyHolder) fromFillItem, fromState, toState, true);
            }
            else
            {
                // The two states may have deltas between their fill items
                IPropertyHolder fromPropertyHolder = (IPropertyHolder) fromFillItem;
                IPropertyHolder toPropertyHolder = (IPropertyHolder) toFillItem;
                // Fills are compared on color and alpha only when the two states use distinct
                // items.
                ret = hasColorDeltaBetweenItems(target, fromPropertyHolder, toPropertyHolder, "color", fromState, toState) ||
                      hasNumericDeltaBetweenItems(target, fromPropertyHolder, toPropertyHolder, "alpha", 0, fromState, toState, 1.0);
            }
        }
        return ret;
    }

    /// <summary>
    /// Protected constructor for a real effect.
    /// </summary>
    /// <param name="colorType">Whether this bar is for a fill or a stroke.</param>
    /// <param name="parentTrack">The track to which the effect corresponds</param>
    /// <param name="effect">The MXMLItem for the effect</param>
    protected SolidColorEffectBar(ColorType colorType, TimelineModel.ITrackListEntry parentTrack, IEffect effect)
    {
        super(colorType, parentTrack, effect);
    }

    /// <summary>
    /// Protected constructor for the case of a virtual track or track group.
    /// </summary>
    /// <param name="colorType">Whether this bar is for a fill or a stroke.</param>
    /// <param name="parentTrack">The track to which this belongs.</param>
    /// <param name="fromState">The name of the from state for the virtual transition.</param>
    /// <param name="toState">The name of the to state for the virtual transition.</param>
    protected SolidColorEffectBar(ColorType colorType, TimelineModel.ITrackListEntry parentTrack, String fromState, String toState)
    {
        super(colorType, parentTrack, fromState, toState);
    }

}
