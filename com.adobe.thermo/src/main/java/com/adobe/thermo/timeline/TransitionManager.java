/*
 * Holds the single timeline controller and offers static helpers for state transitions and their
 * effect trees. getInstance creates the object on first use, and the constructor registers it as a
 * panel chrome listener so the play/stop menu item follows whether the Timeline view is exposed.
 * Transitions are looked up between two named states, and a VirtualTransition stands in when none
 * exists. Effect helpers check effect trees, either for effects that only set a zero duration or
 * for effects that don't suit a layer or component target, and prune the invalid ones.
 */
package com.adobe.thermo.timeline;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IDesignLayer;
import com.adobe.flexbuilder.mxmlmodel.IEffect;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.IPropertyHolder;
import com.adobe.flexbuilder.mxmlmodel.ITransition;
import com.adobe.flexbuilder.mxmlmodel.ITransitionInstance;
import com.adobe.flexbuilder.mxmlmodel.Transition;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.designitems.utils.ItemUtils;
import com.adobe.flexide.fcproject.FCStates;
import com.adobe.thermo.Activator;
import com.adobe.thermo.chrome.IPanelChromeListener;
import com.adobe.thermo.chrome.ThermoPanelChrome;
import com.adobe.thermo.models.UIModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TransitionManager implements IPanelChromeListener
{
	public static final String noAutoDelete = "noAutoDelete";

	public static final String innerChildFadePosition = "innerChildFade";
	public static final String beginInnerChildFade = "begin";
	public static final String endInnerChildFade = "end";
	
	public static final String neededForAutoCenterTransform = "neededForAutoCenterTransform";
	
	/**
	 * Builds both singletons eagerly, so later callers find them ready.
	 */
	public static void initialize()
	{
	    getInstance();
	    TimelineModel.getInstance(); // just to initialize it
	}
	
	/**
	 * Creates the instance on the first call; later calls return the same object held in the
	 * static field.
	 */
	public static TransitionManager getInstance()
	{
	    if (_instance == null)
	    {
	        _instance = new TransitionManager();
	    }
	    return _instance;
	}
		
	private static TransitionManager _instance;
	
	/**
	 * Stores itself in _instance before building the selection manager, so a getInstance call made
	 * during that work returns this object. A failure while building the manager or registering
	 * the listener is only logged, which leaves selectionManager unset.
	 */
	public TransitionManager()		
	{
		// Only checked when assertions are enabled; constructing directly after getInstance has
		// run would trip it.
		assert(_instance == null);
		try
		{
			_instance = this;
			this.selectionManager = new TimelineSelectionManager();
			ThermoPanelChrome.addListener(this);
		}
		catch (Exception e)
		{
			GlobalLog.log("Transition Manager failed to initialize");
		}
	}
		
	public TimelineSelectionManager getSelectionManager() {
		return this.selectionManager;
	}

	public void setSelectedTimeline(IComponentInstance selectedTimeline)
	{
		this.selectionManager.setSelectedTimeline(selectedTimeline);
	}
	
	public void setSelectedTimelineByStateName(String fromState, String toState) 
	{
        IBaseMXMLModel baseModel = UIModel.getInstance().getCurrentBaseModel();
        // A null state name yields a null transition, which is passed on to the selection manager
        // as is.
        ITransition trans = getRealOrVirtualTransition(fromState, toState, baseModel);
	    setSelectedTransition(trans);
	}
	
	public void setSelectedTransition(ITransition transition)
	{
        this.selectionManager.setSelectedTransition(transition);
    }
	
	public TimelineSelectionManager selectionManager;
	
	public boolean isTimelineExposed(){
		return ThermoPanelChrome.getExposed("com.adobe.thermo.timeline.Timeline");
	}
	
	// IPanelChromeListener
	@Override
	public void panelChromeChanged(String viewID,
			ThermoPanelChrome.PanelChromeChangeType change) {
		// Changes to any other view are ignored; only the Timeline view affects the menu item.
		if (viewID.equals("com.adobe.thermo.timeline.Timeline")) {
			PlayOrStopTimelineMenuItem.getInstance().updateEnabled(isTimelineExposed());
		}
	}
	
    static String Adobe_patent_B878 = "AdobePatentID=\"B878\"";
	static String Adobe_patent_B892 = "AdobePatentID=\"B892\"";
	
	public ITransition getRealOrVirtualTransition(String fromState, String toState, IBaseMXMLModel baseModel)
	{
		// Both names are required. For example, ("A", "B") with no transition in the model returns
		// a VirtualTransition for A to B rather than null.
		if (fromState != null && toState != null)
		{
			ITransition trans = Transition.getTransition(fromState, toState, baseModel);
			if (trans == null)
				trans = new VirtualTransition(fromState, toState);
			return trans;
		}
		else
			return null;
	}
	
    public static void deleteTransitionsForState(String stateName) throws ModelEditException
    {
        IMXMLModel baseModel = UIModel.getInstance().getCurrentBaseModel();
        List<ITransitionInstance> transitions = Transition.getTransitions(baseModel);
        // Matches are gathered first and removed in a second loop, so the first loop never removes
        // from the list it is walking.
        List<ITransitionInstance> toDelete = new ArrayList<ITransitionInstance>();
        
        try 
		{
		    // The removals form one edit batch; endEditBatch runs in finally even after a
		    // ModelEditException, which is logged here rather than passed to the caller.
		    baseModel.beginEditBatch();
		    for (ITransitionInstance transition : transitions)
		    { 
		        String fromStateName = transition.getFromState();
		        String toStateName = transition.getToState();
		        if (fromStateName.equals(stateName) || toStateName.equals(stateName))
		        {
		            toDelete.add(transition);
		        }
		    }
		    for (ITransitionInstance transition : toDelete)
		    {
		        transition.remove();
		    }
		}
		catch (ModelEditException e)
		{
			Activator.log("deleteTransitionsForState", e);
		}
		finally
		{
			baseModel.endEditBatch();
		}
    }

	// Returns true if every non-composite effect in the tree is a temporary effect.
	public boolean effectTreeIsTempEffects(IEffect effect)
    {
        // A null effect counts as not temporary. A composite is temporary only if every child is,
        // so a composite with no children returns true.
        if (effect == null)
            return false;
        
        if (effect.isComposite())
        {
            List<IEffect> children = effect.getChildEffects();
            for (IEffect childEffect : children)
            {
                if (!effectTreeIsTempEffects(childEffect))
                    return false;
            }
        }
        else
        {
            return isTemporaryEffect(effect);
        }
        
        return true;
    }
	
	// A temp effect has a duration of 0 and only set duration 0.
    public boolean isTemporaryEffect(IEffect effect)
    {
        // For example, {duration="0"} is temporary, {duration="0", target="x"} is not, and an
        // effect with no properties is not, because hasDuration0 stays false.
        List<? extends IMXMLProperty> properties = effect.getProperties();
        
        // An empty effect contains only duration = 0
        boolean hasDuration0 = false;
        boolean hasOtherProperties = false;
        for (IMXMLProperty prop : properties)
        {
            String propertyName = prop.getPropertyName();
            if (propertyName.equals("duration") && prop.getStringValue().equals("0"))
            {
                // Found duration of 0
                hasDuration0 = true;
            }
            else
            {
                // Found some other non-default property
                hasOtherProperties = true;
                // The first property that is not duration="0" decides the result, so there is no
                // need to scan further.
                break;
            }
        }
        
        if (!hasDuration0 || hasOtherProperties)
            return false;
        
        return true;
    }
    
    public static boolean isEffectValidForTarget(IEffect effect, IPropertyHolder target)
    {
        assert(effect != null);
        assert(target != null);
        
        // Targets that are neither layers nor component instances, and effects not matched below,
        // fall through to true.
        if (target instanceof IDesignLayer)
        {
            // Remove all effects other than fade for layers
            if (!effect.isInstanceOf("spark.effects.Fade"))
            {
                return false;
            }
        }
        else if (target instanceof IComponentInstance)
        {
            IComponentInstance targetComp = (IComponentInstance)target;
            
            if (effect.isInstanceOf("spark.effects.Resize"))
            {
                // Resize effects are not valid on custom-skinned components or components with a definition
                if (ItemUtils.itemUsesCustomSkin(targetComp) || (targetComp.getComponentDefinition() != null))
                {
                    return false;
                }
            }
            else if (effect.isInstanceOf("spark.effects.CallAction"))
            {
                // CallAction is only valid for VideoPlayer and VideoDisplay
                if (!targetComp.isInstanceOf("spark.components.VideoPlayer") && !targetComp.isInstanceOf("spark.components.VideoDisplay"))
                {
                    return false;
                }
            }
            else if (effect.isInstanceOf("spark.effects.SetAction"))
            {
                // SetAction property must be a valid property of the target
                String property = effect.getPropertyStringValue("property");
                // The target must expose the property named by the effect's own "property" value.
                if (!targetComp.hasProperty(property))
                {
                    return false;
                }
                else if ("currentState".equals(property))
                {
                    // currentState requires at least one state on the component
                    List<String> states = FCStates.getComponentStates(targetComp);
                    // A null or empty state list rejects a currentState SetAction.
                    if ((states == null) || states.isEmpty())
                        return false;
                }
            }
        }
        
        return true;
    }
    
    public static void removeInvalidEffects(IEffect effect, IComponentInstance target) throws ModelEditException
    {
        // Remove all effects that are not valid for the given target
        List<IEffect> toDelete = new ArrayList<IEffect>();
        // Collects the invalid leaves or partly valid composites into toDelete; a true result
        // means the whole tree is invalid.
        boolean allInvalid = getInvalidEffects(effect, target, toDelete);
        
        // The parent is read before any removal. Only this one level is checked for emptiness
        // afterwards.
        IEffect parentEffect = effect.getParentEffect();
        
        // Either the listed invalid parts are removed or the root alone is removed; the list is
        // ignored when the root goes.
        if (!allInvalid)
        {
            // Remove the invalid children effects
            for (IEffect invalidEffect : toDelete)
            {
                invalidEffect.remove();
            }
        }
        else
        {
            // Remove root effect
            effect.remove();
        }
        
        // Remove the parent if it has no children left
        if ((parentEffect != null) && !parentEffect.hasChildren())
        {
            parentEffect.remove();
        }
    }

    // All children of this effect need to be invalid for the effect itself to be invalid
    private static boolean getInvalidEffects(IEffect effect, IComponentInstance target, List<IEffect> invalidList) throws ModelEditException
    {
        // A null child counts as invalid, so it counts toward a parent's all-invalid test.
        if (effect == null)
            return true;
        
        if (effect.isComposite())
        {
            // Holds this composite's invalid children locally, so they reach the shared list only
            // if some sibling stays valid.
            List<IEffect> tempInvalidList = new ArrayList<IEffect>();
            
            List<IEffect> childEffects = effect.getChildEffects();
            for (IEffect childEffect : childEffects)
            {
                if (getInvalidEffects(childEffect, target, invalidList))
                    tempInvalidList.add(childEffect);
            }
            
            // When every child is invalid the composite itself is reported to its caller, and its
            // children are not listed. An empty composite gives 0 == 0 and so counts as invalid.
            if (tempInvalidList.size() == childEffects.size())
                return true;
            
            // For example, Parallel[Fade, Resize] on a custom-skinned component has Resize invalid
            // and Fade valid, so sizes 1 and 2 differ, Resize is added and false is returned.
            invalidList.addAll(tempInvalidList);
            return false;
        }
        
        return !isEffectValidForTarget(effect, target);
    }
}
