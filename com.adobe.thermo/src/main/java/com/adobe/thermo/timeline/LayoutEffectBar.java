/*
 * Models timeline bars for layout animations. A layout animation is a spark.effects.Animate effect
 * whose properties are layout constraints, or x/y together with width/height. The static checks
 * read the target's own entry in the timeline's StateDeltaModel for a from/to state pair. They
 * decide whether a layout animation is needed and which properties it should animate, and
 * fillDefaultValues and the nested LayoutFactory then create one motion path per such property on
 * the effect. LayoutFactory also recognises existing Animate effects as layout bars. When none
 * exist, it builds a virtual bar whose timing absorbs any move or resize effects stashed for the
 * same target and state pair.
 */
package com.adobe.thermo.timeline;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IEffect;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IPropertyHolder;
import com.adobe.flexbuilder.mxmlmodel.ITransition;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.interfaces.TimelineModelInterface;
import com.adobe.thermo.propertiespanel.PropertyInfo;
import com.adobe.thermo.undo.ThermoUndoSystem;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class LayoutEffectBar extends TransformEffectBar
{
    public String getEditorID()
    {
        return "Layout";
    }

    public String getFriendlyName(boolean isProperty)
    {
        return ThermoMessages.getString("TimelineEffectBars.layout"); //$NON-NLS-1$
    }

    public boolean supportsRepeat()
    {
        return true;
    }

    public TimelineModel.IEffectBarFactory getFactory()
    {
        return LayoutFactory.getInstance();
    }

    /**
     * Layout bars hold no per-property motion path holders, so these four overrides report none;
     * animated properties get motion paths created directly on the Animate effect through
     * createMotionPath.
     */
    protected boolean isMotionPathProperty(String property)
    {
        return false;
    }

    protected IPropertyHolder getMotionPathForProperty(String property)
    {
        return null;
    }

    protected String getMotionPathPropertyForProperty(String property)
    {
        return null;
    }

    protected IPropertyHolder createMotionPathForProperty(String property)
            throws ModelEditException
    {
        return null;
    }

    /**
     * Returns null, not an empty collection, when there is no target or the bar is not a
     * transition effect; otherwise it returns the sorted set from getNeededLayoutProperties.
     */
    protected Collection<String> getNeededProperties()
    {
        Collection<String> result = null;
        if ((_target != null) && isTransitionEffect())
        {
            result = getNeededLayoutProperties(_target, getFromState(),
                    getToState());
        }
        ;

        return result;
    }

    /**
     * True only for a transition effect with a target whose from/to states differ in a way
     * needsLayout treats as a layout change.
     */
    protected boolean effectNeeded()
    {
        if ((_target != null) && isTransitionEffect()
                && needsLayout(_target, getFromState(), getToState()))
            return true;

        return false;
    }

    protected void addMappedChildProperties(
            Map<String, PropertyInfo> properties)
    {
        // No need
    }

    protected VirtualEffectType getVirtualEffectType()
    {
        return VirtualEffectType.Layout;
    }

    /**
     * Superclass defaults are applied first, then one motion path is added per needed property for
     * this transition's state pair; outside a transition no motion paths are added here.
     */
    protected void fillDefaultValues(IEffect newRealEffect)
            throws ModelEditException
    {
        super.fillDefaultValues(newRealEffect);

        if ((_target != null) && isTransitionEffect())
        {
            Collection<String> neededProperties = getNeededLayoutProperties(
                    _target, getFromState(), getToState());

            for (String property : neededProperties)
            {
                createMotionPath(newRealEffect, property);
            }
        }

    }

    /**
     * Only Animate effects can qualify; any other class returns false without inspecting its
     * properties.
     */
    public static boolean effectIsLayout(IEffect effect)
    {
        boolean result = false;

        if ("spark.effects.Animate".equals(effect.getAsClass()))
        {
            result = animateIsLayout(effect);
        }
        ;

        return result;
    }

    /**
     * Reports a layout change when a constraint property (left, right, top, bottom,
     * horizontalCenter, verticalCenter) differs between the states, or when x or y differs and at
     * least one of the two states sets some constraint. With no delta model, no delta map, or no
     * entry for the target itself, the answer is false.
     */
    public static boolean needsLayout(IBaseMXMLItem target, String fromState,
            String toState)
    {
        boolean result = false;
        StateDeltaModel deltaModel = TimelineModel.getInstance().getDeltaModel(
                target.getModel());

        if (deltaModel != null)
        {
            Map<IBaseMXMLItem, Collection<String>> propertyDeltas = deltaModel
                    .getChangedProperties(target, fromState, toState);

            if ((propertyDeltas != null) && propertyDeltas.containsKey(target))
            {
                // We only care about changes to the root item
                Collection<String> rootItemProperties = propertyDeltas
                        .get(target);

                result = (hasPropertyDifference(rootItemProperties,
                        (IPropertyHolder) target, "left", fromState, toState) //$NON-NLS-1$
                		|| hasPropertyDifference(rootItemProperties,
                                (IPropertyHolder) target, "right", fromState, toState) //$NON-NLS-1$
                		|| hasPropertyDifference(rootItemProperties,
                                (IPropertyHolder) target, "top", fromState, toState) //$NON-NLS-1$
                		|| hasPropertyDifference(rootItemProperties,
                                (IPropertyHolder) target, "bottom", fromState, toState) //$NON-NLS-1$
                		|| hasPropertyDifference(rootItemProperties,
                                (IPropertyHolder) target, "horizontalCenter", fromState, toState) //$NON-NLS-1$
                		|| hasPropertyDifference(rootItemProperties,
                        (IPropertyHolder) target, "verticalCenter", fromState, toState)); //$NON-NLS-1$
                
                if (!result &&
                		(hasPropertyDifference(rootItemProperties,
                                (IPropertyHolder) target, "x", fromState, toState) //$NON-NLS-1$
                		|| hasPropertyDifference(rootItemProperties,
                        (IPropertyHolder) target, "y", fromState, toState))) //$NON-NLS-1$
                {
                	// x or y changed: only treat it as a layout animation if
		            // there are anchors in either state
		            result = hasAnimatableConstraint((IPropertyHolder)target, fromState)
		            			|| hasAnimatableConstraint((IPropertyHolder)target, toState);
                }
            }
        }

        return result;
    }

    /**
     * Builds on needsLayout: a Group always counts. Other items count only when two constraints
     * that fix the same axis appear across the two states. The checks are OR-ed over both states,
     * so left set only in the from state and right set only in the to state still count as a
     * horizontal pair.
     */
    public static boolean needsLayoutForSize(IBaseMXMLItem target,
            String fromState, String toState)
    {
        boolean result = false;
        if (needsLayout(target, fromState, toState))
        {
            if (target.isInstanceOf("spark.components.Group"))
            {
                result = true;
            }
            else if (target instanceof IPropertyHolder)
            {
                IPropertyHolder targetHolder = (IPropertyHolder) target;
                boolean hasLeft = hasPropertyValueInState(targetHolder,
                        fromState, "left") || //$NON-NLS-1$
                        hasPropertyValueInState(targetHolder, toState, "left"); //$NON-NLS-1$
                boolean hasRight = hasPropertyValueInState(targetHolder,
                        fromState, "right") || //$NON-NLS-1$
                        hasPropertyValueInState(targetHolder, toState, "right"); //$NON-NLS-1$
                boolean hasHorizontalCenter = hasPropertyValueInState(
                        targetHolder, fromState, "horizontalCenter") || //$NON-NLS-1$
                        hasPropertyValueInState(targetHolder, toState,
                                "horizontalCenter"); //$NON-NLS-1$
                boolean hasTop = hasPropertyValueInState(targetHolder,
                        fromState, "top") || //$NON-NLS-1$
                        hasPropertyValueInState(targetHolder, toState, "top"); //$NON-NLS-1$
                boolean hasBottom = hasPropertyValueInState(targetHolder,
                        fromState, "bottom") || //$NON-NLS-1$
                        hasPropertyValueInState(targetHolder, toState, "bottom"); //$NON-NLS-1$
                boolean hasVerticalCenter = hasPropertyValueInState(
                        targetHolder, fromState, "verticalCenter") || //$NON-NLS-1$
                        hasPropertyValueInState(targetHolder, toState,
                                "verticalCenter"); //$NON-NLS-1$

                // For example, left plus right, or top plus verticalCenter, pins an axis at two
                // points and so implies a size; a single constraint per axis gives false.
                result = ((hasLeft && hasRight) || (hasLeft && hasHorizontalCenter)
                        || (hasRight && hasHorizontalCenter)
                        || (hasTop && hasBottom)
                        || (hasTop && hasVerticalCenter) || 
                        (hasBottom && hasVerticalCenter));
            }
        }

        return result;
    }
    
    /**
     * True if any one of the six constraint properties has a value in the given single state.
     */
    public static boolean hasAnimatableConstraint(IPropertyHolder item, String state)
    {
    	if (hasPropertyValueInState(item, state, "left") ||
    			hasPropertyValueInState(item, state, "right") ||
    			hasPropertyValueInState(item, state, "top") ||
    			hasPropertyValueInState(item, state, "bottom") ||
    			hasPropertyValueInState(item, state, "horizontalCenter") ||
    			hasPropertyValueInState(item, state, "verticalCenter"))
    		return true;
    	else
    		return false;
    }

    /**
     * Checks a single state and counts only the opposing edge pairs; center constraints are not
     * considered here, unlike needsLayoutForSize.
     */
    public static boolean hasAnimatableConstrainedSize(IPropertyHolder item, String state)
    {
        boolean hasLeft = hasPropertyValueInState(item, state, "left"); //$NON-NLS-1$
        boolean hasRight = hasPropertyValueInState(item, state, "right"); //$NON-NLS-1$
        boolean hasTop = hasPropertyValueInState(item, state, "top"); //$NON-NLS-1$
        boolean hasBottom = hasPropertyValueInState(item, state, "bottom"); //$NON-NLS-1$

        if (((hasLeft && hasRight) || (hasTop && hasBottom)))
        {
        	return true;
        }
    	else
    		return false;
    }

    /**
     * A property counts only if the delta model listed it as changed. It then differs if it is set
     * in one state but not the other, or if both numeric values are more than 0.5 apart. For
     * example, left 10 against 10.4 is no difference, while 10 against 11 is.
     */
    private static boolean hasPropertyDifference(
            Collection<String> rootItemProperties, IPropertyHolder target,
            String propertyName, String fromState, String toState)
    {
        boolean result = false;

        if (rootItemProperties.contains(propertyName))
        {
            boolean hasFromProperty = hasPropertyValueInState(target,
                    fromState, propertyName);
            boolean hasToProperty = hasPropertyValueInState(target, toState,
                    propertyName);

            if (hasFromProperty != hasToProperty)
            {
                result = true;
            }
            else
            {
                double fromPropertyValue = getPropertyValueInState(target,
                        fromState, propertyName);
                double toPropertyValue = getPropertyValueInState(target,
                        toState, propertyName);

                result = (Math.abs(fromPropertyValue - toPropertyValue) > 0.5);
            }
        }

        return result;
    }

    /**
     * Collects properties to animate. x and y are added only if they changed. width and height are
     * added only when needsLayoutForSize holds, and for a Group they are added whenever it holds.
     * Every constraint set in either state is added even if its value did not change. transformX
     * and transformY are added when needsTransform reports a transform change.
     */
    private static Collection<String> getNeededLayoutProperties(
            IBaseMXMLItem target, String fromState, String toState)
    {
        // A TreeSet keeps the result sorted and collapses repeated adds, such as width and height
        // being added both for a changed Group and again in the transform branch. It is never
        // null, and is empty when nothing applies.
        TreeSet<String> result = new TreeSet<String>();
        StateDeltaModel deltaModel = TimelineModel.getInstance().getDeltaModel(
                target.getModel());

        if (deltaModel != null)
        {
            Map<IBaseMXMLItem, Collection<String>> propertyDeltas = deltaModel
                    .getChangedProperties(target, fromState, toState);

            if ((propertyDeltas != null) && propertyDeltas.containsKey(target))
            {
                // We only care about changes to the root item
                Collection<String> rootItemProperties = propertyDeltas
                        .get(target);

                if (rootItemProperties.contains("x")) //$NON-NLS-1$
                {
                    result.add("x"); //$NON-NLS-1$
                }
                ;
                if (rootItemProperties.contains("y")) //$NON-NLS-1$
                {
                    result.add("y"); //$NON-NLS-1$
                }
                ;
                if (needsLayoutForSize(target, fromState, toState))
                {
                    if (rootItemProperties.contains("width")) //$NON-NLS-1$
                    {
                        result.add("width"); //$NON-NLS-1$
                    }
                    ;
                    if (rootItemProperties.contains("height")) //$NON-NLS-1$
                    {
                        result.add("height"); //$NON-NLS-1$
                    }
                    ;
                    if (target.isInstanceOf("spark.components.Group"))
					{
						result.add("width"); //$NON-NLS-1$
						result.add("height"); //$NON-NLS-1$
					}
					;
                }
                ;
                if (target instanceof IPropertyHolder)
                {
                    IPropertyHolder targetPropertyHolder = (IPropertyHolder) target;

                    if (hasPropertyValueInState(targetPropertyHolder, fromState,
                            "left") || //$NON-NLS-1$
                            hasPropertyValueInState(targetPropertyHolder,
                                    toState, "left")) //$NON-NLS-1$
                    {
                        result.add("left"); //$NON-NLS-1$
                    }
                    ;
                    if (hasPropertyValueInState(targetPropertyHolder, fromState,
                            "right") || //$NON-NLS-1$
                            hasPropertyValueInState(targetPropertyHolder,
                                    toState, "right")) //$NON-NLS-1$
                    {
                        result.add("right"); //$NON-NLS-1$
                    }
                    ;
                    if (hasPropertyValueInState(targetPropertyHolder, fromState,
                            "top") || //$NON-NLS-1$
                            hasPropertyValueInState(targetPropertyHolder,
                                    toState, "top")) //$NON-NLS-1$
                    {
                        result.add("top"); //$NON-NLS-1$
                    }
                    ;
                    if (hasPropertyValueInState(targetPropertyHolder, fromState,
                            "bottom") || //$NON-NLS-1$
                            hasPropertyValueInState(targetPropertyHolder,
                                    toState, "bottom")) //$NON-NLS-1$
                    {
                        result.add("bottom"); //$NON-NLS-1$
                    }
                    ;
                    if (hasPropertyValueInState(targetPropertyHolder, fromState,
                            "horizontalCenter") || //$NON-NLS-1$
                            hasPropertyValueInState(targetPropertyHolder,
                                    toState, "horizontalCenter")) //$NON-NLS-1$
                    {
                        result.add("horizontalCenter"); //$NON-NLS-1$
                    }
                    ;
                    if (hasPropertyValueInState(targetPropertyHolder, fromState,
                            "verticalCenter") || //$NON-NLS-1$
                            hasPropertyValueInState(targetPropertyHolder,
                                    toState, "verticalCenter")) //$NON-NLS-1$
                    {
                        result.add("verticalCenter"); //$NON-NLS-1$
                    }
                    ;
                }
                ;
            }
            ;
        }
        ;

        // This check sits outside the delta-model block, so the transform properties can be added
        // even when no delta model exists for the target's model.
        if (needsTransform(target, fromState, toState))
        {
            result.add("transformX"); //$NON-NLS-1$
            result.add("transformY"); //$NON-NLS-1$
            if (target.isInstanceOf("spark.components.Group"))
			{
				result.add("width"); //$NON-NLS-1$
				result.add("height"); //$NON-NLS-1$
			}
			;
        }
        ;

        return result;
    }

    /**
     * Factory for layout bars, shared as one eagerly created instance. It is the bridge between
     * the timeline track and the Animate effects in the model.
     */
    protected static class LayoutFactory extends Factory
    {
        public static Factory getInstance()
        {
            return _instance;
        }

        public String getEffectASClass()
        {
            return "spark.effects.Animate"; //$NON-NLS-1$
        }

        /**
         * Creates a bar only for a track that has a transition. It adds a new Animate effect with
         * a 500 duration and one motion path per property that getNeededLayoutProperties reports.
         * A ModelEditException is logged and whatever bar was already assigned is returned, which
         * is null if the failure came before the bar was built.
         */
        public TimelineModel.IEffectBar createEffectBar(
                TimelineModel.ITrackListEntry parentTrack)
        {
            LayoutEffectBar result = null;
            ITransition parentTransition = parentTrack.getTransition();
            IBaseMXMLItem target = StatefulMXMLModelFactory.getBaseItem(parentTrack.getTarget());
            IMXMLModel model = TimelineModel.getInstance().getMXMLModel(false);

            if (parentTransition != null)
            {
                // The effect creation, duration and motion paths all happen inside one edit batch.
                // endEditBatch runs in finally, so the batch is closed even after an exception.
                model.beginEditBatch();

                try
                {
                    IEffect animateEffect = createEffect(parentTrack,
                            "spark.effects.Animate"); //$NON-NLS-1$

                    if (animateEffect != null)
                    {
                        Collection<String> neededProperties = getNeededLayoutProperties(
                                target, parentTransition.getFromState(),
                                parentTransition.getToState());

                        animateEffect.setDuration(500);

                        result = new LayoutEffectBar(parentTrack,
                                animateEffect);

                        for (String property : neededProperties)
                        {
                            result.createMotionPath(animateEffect, property);
                        }
                    }
                    ;
                }
                catch (ModelEditException e)
                {
                    GlobalLog.log("Error creating move effect", e); //$NON-NLS-1$
                }
                finally
                {
                    model.endEditBatch();
                }
            }
            ;

            return result;
        }

        /**
         * Wraps each known effect that is an Animate effect and passes animateIsLayout; other
         * effects are skipped.
         */
        public Collection<TimelineModel.IEffectBar> createEffectBars(
                TimelineModel.ITrackListEntry parentTrack, Collection<IEffect> knownEffects)
        {
            Set<TimelineModel.IEffectBar> result = new HashSet<TimelineModel.IEffectBar>();

            for (IEffect effect : knownEffects)
            {
                if ("spark.effects.Animate".equals(effect.getAsClass()) //$NON-NLS-1$
                        && animateIsLayout(effect))
                {
                    result.add(new LayoutEffectBar(parentTrack, effect));
                }
                ;
            }
            ;

            return result;
        }

        /**
         * Existing layout effects take precedence. Only when none are found is a virtual bar
         * considered, and it is added only if needsLayout holds for the state pair.
         */
        public Collection<TimelineModel.IEffectBar> createEffectBars(
                TimelineModel.ITrackListEntry parentTrack, Collection<IEffect> knownEffects,
                String fromState, String toState)
        {
            Set<TimelineModel.IEffectBar> result = (Set<TimelineModel.IEffectBar>) createEffectBars(
                    parentTrack, knownEffects);
            IBaseMXMLItem target = StatefulMXMLModelFactory.getBaseItem(parentTrack.getTarget());

            if (result.isEmpty())
            {
                TimelineModel.IEffectBar newBar = createVirtualLayout(parentTrack, fromState,
                        toState);
                if (newBar != null)
                {
	                String targetID = target.getID();
	                // An item without an ID is never checked against the stash, so its virtual bar
	                // keeps default timing.
	                if (targetID != null)
	                {
	                	EffectStash stash = EffectStash.getInstance(fromState, toState);
	                	String moveType = MoveEffectBar.class.getSimpleName();
	                	String resizeType = ResizeEffectBar.class.getSimpleName();
	                	boolean hasMove = stash.hasStashedEffect(targetID, moveType);
	                	boolean hasResize = stash.hasStashedEffect(targetID, resizeType);
	                	
	                	// Fold any stashed move and/or resize effects into the
	                	// timing of the new layout effect
	                	if (hasMove || hasResize)
	                	{
		    				// Notifications are suspended before the stash is read, and each
		    				// branch below resumes them once the timing work is done.
		    				TimelineModelInterface.getInstance().suspendNotifications();
		    				
		                	String moveDurationString = stash.getStashedProperty(
		                			targetID, moveType, "duration");
			    			String moveDelayString = stash.getStashedProperty(targetID, moveType, "startDelay");
		                	String resizeDurationString = stash.getStashedProperty(
		                			targetID, resizeType, "duration");
			    			String resizeDelayString = stash.getStashedProperty(targetID, resizeType, "startDelay");
			    			
			    			// Missing stashed values count as 0. Values are parsed with
			    			// Double.parseDouble, which throws NumberFormatException on text that
			    			// is not a number.
			    			double moveDuration = ((moveDurationString != null) ? Double.parseDouble(moveDurationString) : 0);
			    			double moveDelay = ((moveDelayString != null) ? Double.parseDouble(moveDelayString) : 0);
			    			double resizeDuration = ((resizeDurationString != null) ? Double.parseDouble(resizeDurationString) : 0);
			    			double resizeDelay = ((resizeDelayString != null) ? Double.parseDouble(resizeDelayString) : 0);
	
			    			int startTime = 0;
			    			// The end is the later finish of the two effects, where each finish is
			    			// delay plus duration, truncated to int. An effect that is not stashed
			    			// contributes 0 here.
			    			int endTime = (int)Math.max(moveDuration + moveDelay, resizeDuration + resizeDelay);
			
			    			// Example: a move with delay 100 and duration 400 ends at 500, and a
			    			// resize with delay 200 and duration 500 ends at 700. The start is
			    			// then 100 and the new duration is 700 - 100 = 600.
			    			if (hasMove && hasResize)
			    			{
			    				startTime = (int)Math.min(moveDelay, resizeDelay);
			    			}
			    			else if (hasMove)
			    			{
			    				startTime = (int)moveDelay;
			    			}
			    			else if (hasResize)
			    			{
			    				startTime = (int)resizeDelay;
			    			}
			
			    			// Both effect types are unstashed after their timing is read,
			    			// whichever of them was present.
			    			stash.unstashEffect(targetID, moveType);
	                    	stash.unstashEffect(targetID, resizeType);
	                    	
	                    	int startDelay = startTime;
	                    	int duration = endTime - startTime;
	                    	// With zero delay and zero duration there is nothing to apply, so only
	                    	// notifications are resumed and no undo transaction is opened.
	                    	if (startDelay == 0 && duration == 0)
	                    	{
		        				TimelineModelInterface.getInstance().resumeNotifications();
	                    	}
	                    	else
	                    	{
	                    	
		                    	// The property changes are wrapped in a supplemental undo
		                    	// transaction, which is closed in finally. Notifications are
		                    	// resumed only after setNewLayoutProperties returns normally.
		                    	ThermoUndoSystem.getInstance().beginSupplementalUndoTransaction("Set new layout effect properties");
		                    	try
		                    	{
		                    		setNewLayoutProperties(newBar, startDelay, duration);
		            				TimelineModelInterface.getInstance().resumeNotifications();
		                    	}
		                    	finally
		                    	{
		                    		ThermoUndoSystem.getInstance().endSupplementalUndoTransaction();
		                    	}
	                    	}
	                	}
	                }

	                result.add(newBar);
                }
            }

            return result;
        }

        private TimelineModel.IEffectBar createVirtualLayout(TimelineModel.ITrackListEntry parentTrack,
                String fromState, String toState)
        {
            LayoutEffectBar result = null;
            IBaseMXMLItem target = StatefulMXMLModelFactory.getBaseItem(parentTrack.getTarget());

            if (needsLayout(target, fromState, toState))
            {
                result = new LayoutEffectBar(parentTrack, fromState, toState);
            }
            ;

            return result;
        }

        /**
         * Runs inside an edit batch and does nothing if no MXML model is available. A zero
         * duration or delay is not written, so the bar keeps its existing value for it.
         */
        private void setNewLayoutProperties(TimelineModel.IEffectBar newBar, int startDelay, int duration)
        {
			IMXMLModel model = TimelineModel.getInstance().getMXMLModel(false);
            if (model != null)
            {
				model.beginEditBatch();
            	try
            	{            		
					if (duration != 0)
					{
	                    newBar.setDuration(duration);
					}
	            	if (startDelay != 0)
					{
	            		newBar.setStartDelay(startDelay);
					}
            	}
            	finally
    			{
    				model.endEditBatch();
    			}
            }

		}

		/**
		 * Created when the class initialises, so getInstance never returns null.
		 */
		private static LayoutFactory _instance = new LayoutFactory();
    }

    /**
     * Any constraint property makes the effect a layout effect, and transformX and transformY are
     * ignored. Any property outside the known set stops the scan and forces false, whatever came
     * before it. Without a constraint, the effect qualifies only if it animates both a position (x
     * or y) and a size (width or height). For example, {x, width} gives true, {x} alone gives
     * false, {left, alpha} gives false, and an empty set gives false.
     */
    private static boolean animateIsLayout(IEffect animateEffect)
    {
        boolean result = false;
        boolean foundPositionProperty = false;
        boolean foundSizeProperty = false;
        boolean foundOtherProperty = false;

        Collection<String> properties = getPropertiesForEffect(animateEffect);

        for (String property : properties)
        {
            if (("left".equals(property))
                    || ("right".equals(property)) || ("top".equals(property))
                    || ("bottom".equals(property))
                    || ("horizontalCenter".equals(property))
                    || ("verticalCenter".equals(property)))
            {
                result = true;
            }
            else if ("x".equals(property) || "y".equals(property)) //$NON-NLS-1$ //$NON-NLS-2$
            {
                foundPositionProperty = true;
            }
            else if ("width".equals(property) || "height".equals(property)) //$NON-NLS-1$ //$NON-NLS-2$
            {
                foundSizeProperty = true;
            }
            else if ("transformX".equals(property) || "transformY".equals(property)) //$NON-NLS-1$ //$NON-NLS-2$
            {
            	// Pass
            }
            else
            {
                foundOtherProperty = true;
                result = false;
                break;
            }
            ;
        }
        ;

        if (!result && !foundOtherProperty)
        {
            result = foundPositionProperty && foundSizeProperty;
        }
        ;

        return result;
    }

    /**
     * Wraps an existing Animate effect in the model.
     */
    protected LayoutEffectBar(TimelineModel.ITrackListEntry parent, IEffect effect)
    {
        super(parent, effect);
    }

    /**
     * Builds a virtual bar that is tied only to a state pair and has no model effect yet.
     */
    protected LayoutEffectBar(TimelineModel.ITrackListEntry parent, String fromState,
            String toState)
    {
        super(parent, fromState, toState);
    }
}
