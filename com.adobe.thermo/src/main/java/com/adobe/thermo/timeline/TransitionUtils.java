package com.adobe.thermo.timeline;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.codemodel.common.IMXMLConstants;
import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.codemodel.definitions.ASDefinitionFilter;
import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.codemodel.definitions.IDefinition;
import com.adobe.flexbuilder.codemodel.definitions.IVariable;
import com.adobe.flexbuilder.designmodel.DesignModelSelection;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.Effect;
import com.adobe.flexbuilder.mxmlmodel.IArray;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IEffect;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.INamespaceHelper;
import com.adobe.flexbuilder.mxmlmodel.IPropertyHolder;
import com.adobe.flexbuilder.mxmlmodel.ITransition;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.thermo.Activator;
import com.adobe.thermo.models.UIModel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TransitionUtils
{
	private static final String EFFECT_NAME_PREFIX = "Sequence";
	
	/**
	 * Returns the ID of the item's base item. If it has none, a unique ID is generated from the
	 * lower-cased tag name, for example "button1", and stored on the base item. Returns null when
	 * the item is not an MXML item or when resolving the base throws.
	 */
	public static String getItemID(IDesignItem item) throws ModelEditException
	{
		String result = null;
		IMXMLItem mxmlItem = null;
		try
		{
			if (item instanceof IComponentInstance)
			{
				IComponentInstance ci = (IComponentInstance) item;
				item = getBase(ci);
			}
			if (item instanceof IMXMLItem)
			{
				mxmlItem = (IMXMLItem) item;
			}
		}
		catch (Throwable t)
		{
			com.adobe.thermo.Activator.log("exception in TransitionManager:getItemID", t);
			return null;
		}
		
		if (mxmlItem != null)
		{
			result = mxmlItem.getID();
			if (result == null || result.equals(IMXMLConstants.emptyString))
			{
				IBaseMXMLItem baseItem = StatefulMXMLModelFactory.getBaseItem(mxmlItem);
				result = generateUniqueID(item.getName().getName().toLowerCase(), baseItem.getModel());
				baseItem.setID(result);
			}
		}
		return result;
	}
	
	/**
	 * Counts up from 1 until a name is free. With prefix "button", "button1" is tried first, then
	 * "button2" if "button1" is taken.
	 */
	private static String generateUniqueID(String prefix, IBaseMXMLModel model)
	{
		String result;
		int number = 1;

		result = prefix + Integer.toString(number);
		while (idExists(result, model))
		{
			number++;
			result = prefix + Integer.toString(number);
		}

		return result;
	}
	
	/**
	 * A name counts as taken if it is an item ID, an immediate member of the class, or a member
	 * variable's full type name or any dot-separated segment of it. For example, "geom" is taken
	 * when a variable has type "flash.geom.Point". The code model lock is held while the class
	 * definitions are queried.
	 */
	private static boolean idExists(String id, IBaseMXMLModel model)
	{
		synchronized (CMFactory.getLockObject())
		{
			// Search for items with this ID, members of the class with this name,
			// and variable types that contain this name.
			boolean result = false;
			boolean foundID = model.findItemByID(id) != null;

			if (foundID)
			{
				result = true;
			}
			else
			{
				// Assumes the model always has a code model class here.
				IClass parentClass = model.getCodeModelClass(false);
				boolean foundMember = parentClass.getMemberByName(id, new ASDefinitionFilter(ASDefinitionFilter.ClassificationValue.ALL, ASDefinitionFilter.SearchScopeValue.IMMEDIATE_MEMBERS, ASDefinitionFilter.AccessValue.ALL, parentClass)) != null;

				if (foundMember != true)
				{
					boolean foundType = false;
					{
						IDefinition[] members = parentClass.getAllMembers(new ASDefinitionFilter(ASDefinitionFilter.ClassificationValue.ALL, ASDefinitionFilter.SearchScopeValue.IMMEDIATE_MEMBERS,
												ASDefinitionFilter.AccessValue.ALL, parentClass));

						for (IDefinition member : members)
						{
							if (member instanceof IVariable)
							{
								IVariable variable = (IVariable) member;
								String typeName = variable.getVariableType();
	
								if (typeName != null)
								{
									if (typeName.equals(id))
									{
										foundType = true;
	
										break;
									}
	
									if (typeName.indexOf('.') >= 0)
									{
										String[] parts = typeName.split("\\.");
	
										for (String part : parts)
										{
											if (part.equals(id))
											{
												foundType = true;
	
												break;
											}
										}
	
										if (foundType)
										{
											break;
										}
									}
								}
							}
						}
					}

					result = foundType;
				}
				else
				{
					result = true;
				}
			}

			return result;
		}
	}
	
	/**
	 * In a stateful model this maps the item to the base item shared by all states. Other items
	 * come back unchanged, and null gives null.
	 */
	public static IPropertyHolder getBase(IPropertyHolder item)
	{
        if (item == null)
            return null;
        
	    if (item.getModel() instanceof IStatefulMXMLModel)
	    {
	        return (IPropertyHolder) ((IStatefulMXMLModel) item.getModel()).getBaseItem(item);
	    }
	    else
	    {
	        return item;
	    }
	}
	
	/**
	 * A missing duration counts as non-zero. Only the exact string "0" counts as zero.
	 */
	public static boolean hasNonZeroDuration(IEffect effect)
	{
	    IMXMLProperty durProp = effect.getProperty("duration");
	    if (durProp == null)
	        return true;
	    return !durProp.getStringValue().equals("0");
	}
	
	public static void setNoAutoDeleteProperty(IEffect effect)
	{
		try {
			((IInstance) effect).setPrivateAttribute("http://ns.adobe.com/fxg/2008/dt", "noAutoDelete", "true");
		} catch (ModelEditException e) {
			Activator.log("exception in TimelineCommands::setNoAutoDeleteProperty", e);

		}
	}
	
	/**
	 * Any stored value, even "false", counts as present.
	 */
	public static Boolean noAutoDeletePropertyExists(IEffect effect)
	{
		String val = ((IInstance) effect).getPrivateAttribute("http://ns.adobe.com/fxg/2008/dt", "noAutoDelete");
		if (val != null)
			return true;
		else
			return false;
	}
	
	static public String getPrivateNamespaceAttribute(IInstance item, String attribute) {
		return item.getPrivateAttribute("http://ns.adobe.com/fxg/2008/dt", attribute);
	}
	
        static public void setPrivateNamespaceAttribute(IInstance item, String attribute, String value)
			throws ModelEditException {
		item.setPrivateAttribute("http://ns.adobe.com/fxg/2008/dt", attribute, value);
        }

        public static void removePrivateNamespaceAttribute(IInstance item, String attribute, String value) throws ModelEditException {
		item.setPrivateAttribute("http://ns.adobe.com/fxg/2008/dt", attribute, value);		
	}

	
	/**
	 * Reuses the existing value only when it is a component instance with the requested tag.
	 * Otherwise it creates a new value with that tag.
	 */
	public static IComponentInstance getOrCreatePropertyValue(IComponentInstance item, String propertyName, XMLName tagName) throws ModelEditException
	{
		IMXMLProperty property = item.getProperty(propertyName);

		if (property != null)
		{
			Object value = property.getValue();

			if (value instanceof IComponentInstance)
			{
				IComponentInstance ciValue = (IComponentInstance) value;

				if (ciValue.getName().equals(tagName))
				{
					return ciValue;
				}
			}
		}

		return (IComponentInstance) item.newPropertyValue(propertyName, tagName, 2);
	}
	
	public static IComponentInstance getPropertyValue(IComponentInstance item, String propertyName) throws ModelEditException
	{
		IMXMLProperty property = item.getProperty(propertyName);
		if (property != null)
		{
			Object value = property.getValue();
			if (value instanceof IComponentInstance)
			{
				return (IComponentInstance) value;
			}
		}

		return null;
	}
	
	// wraps an effect in a Parallel effect
	static IComponentInstance wrapEffectInParallel(IEffect rootEffect)
	{
	    IMXMLModel baseModel = UIModel.getInstance().getCurrentBaseModel();
	    INamespaceHelper namespace = baseModel.getNamespaceHelper();
	    
		IEffect effectInParallel = null;

		if (rootEffect == null)
		{
			return null;
		}

		try
		{
			baseModel.beginEditBatch();

			XMLName parallelXMLName = namespace.getTagForClass("mx.effects.Parallel");

			// Create the new parallel ----
			effectInParallel = (IEffect) baseModel.newComponentInstance(parallelXMLName, 2, rootEffect.getPosition(1));

			IEffect newTrack = effectInParallel.newChildEffect(parallelXMLName, null);

			// Get the actual new position
			IArray parallelArray = newTrack.getArrayAccessor("children");
			// The insertion position must exist in the track's children array before the move can
			// target it.
			parallelArray.makeInsertionPosition();
			IDesignModel.IModelPosition newPosition = parallelArray.getInsertionPosition(2);

			baseModel.moveSelection(new DesignModelSelection(rootEffect), null, newPosition);

			// move the targets to the new parallel
			String targetsTag = rootEffect.getTargets();
			// The target string goes onto the track as "target", and both "target" and "targets"
			// are removed from the moved effect, so the targets are set only on the track.
			if (targetsTag != null)
			{
				// TODO - may need to validate that the targets are valid for the effect
				newTrack.setProperty("target", targetsTag);
				IMXMLProperty targetProp = rootEffect.getProperty("target");
				if (targetProp != null)
					targetProp.remove();

				targetProp = rootEffect.getProperty("targets");
				if (targetProp != null)
					targetProp.remove();
			}

		}
		catch (ModelEditException e)
		{
            e.printStackTrace();
	    	return rootEffect;
		}
		finally
		{
			baseModel.endEditBatch();
		}

		return rootEffect;
	}
	
	// wraps the transition's effect in a track inside a new Parallel effect
	static IComponentInstance wrapTransitionEffectInTrack(ITransition transition)
	{
        IMXMLModel baseModel = UIModel.getInstance().getCurrentBaseModel();
        INamespaceHelper namespace = baseModel.getNamespaceHelper();
		
		IEffect transEffect = null;

        try
        {
            baseModel.beginEditBatch();
    		transEffect = transition.getEffect();
    
			XMLName parallelXMLName = namespace.getTagForClass("mx.effects.Parallel");
            IDesignModel.IModelPosition origEffectPosition = baseModel.getRoot().getPosition(2);
            baseModel.moveSelection(new DesignModelSelection(transEffect), null, origEffectPosition);

			// Create the new parallel ----
            IEffect tracksParallel = transition.newEffect(parallelXMLName);

			IEffect newTrack = tracksParallel.newChildEffect(parallelXMLName, null);

            // Get the actual new position
            IArray parallelArray = newTrack.getArrayAccessor("children");
            parallelArray.makeInsertionPosition();
            IDesignModel.IModelPosition newPosition = parallelArray.getInsertionPosition(2);
			
			baseModel.moveSelection(new DesignModelSelection(transEffect), null , newPosition);

			// move the targets to the new parallel
			String targetsTag = transEffect.getTargets();
			if (targetsTag != null)
			{
				// TODO - may need to validate that the targets are valid for the effect
				newTrack.setProperty("target", targetsTag);
				IMXMLProperty targetProp = transEffect.getProperty("target");
				if (targetProp != null)
					targetProp.remove();

				targetProp = transEffect.getProperty("targets");
				if (targetProp != null)
					targetProp.remove();
			}

        }
        catch (ModelEditException e)
        {
        	e.printStackTrace();
			return transEffect;
		}
		finally
        {
            baseModel.endEditBatch();
        }
		
		return transEffect;
	}
	
	// ensure that we'll have an effect inside the transition,
	// if the effect is a simple one wrap it inside a parallel.
	// if it's wrapped in a sequence, wrap that sequence in a 
	// parallel too.
	public static void normalizeTransitionEffects(ITransition transition) throws ModelEditException
	{
	    IBaseMXMLModel baseModel= UIModel.getInstance().getCurrentBaseModel();
	    
		INamespaceHelper namespace = baseModel.getNamespaceHelper();
		
		XMLName parallelTagName = namespace.getTagForClass("mx.effects.Parallel");
		
		IEffect transEffect = transition.getEffect();
		
		// A transition with no effect gets an empty Parallel, which then goes through the same
		// checks below.
		if (transEffect == null)
		{
		    transEffect = transition.newEffect(parallelTagName);
		}
		
		// A Parallel without targets is already in the expected shape and is left alone. A
		// Parallel with targets, a Sequence, and any single effect are all wrapped.
		if (transEffect.isParallel())
		{
			if (transEffect.getTargets() != null )
			{
				// It's a parallel with targets, so we wrap it in a new Parallel and move the
	            // targets to the new parallel
				TransitionUtils.wrapTransitionEffectInTrack(transition);
				
			}
		}
		else if (transEffect.isSequence())
		{
			TransitionUtils.wrapTransitionEffectInTrack(transition);
		}
		else
		{
			TransitionUtils.wrapTransitionEffectInTrack(transition);
		}
		 
	}
	
	/**
	 * Unlike normalizeTransitionEffects, a plain non-composite effect is left unwrapped here. Null
	 * is ignored.
	 */
	public static void normalizeEffectRoot(IEffect rootEffect)
	{
	    if (rootEffect == null)
	        return;
	    
		if (rootEffect.isParallel())
		{
			if (rootEffect.getTargets() != null )
			{
				// It's a parallel with targets, so we wrap it in a new Parallel and move the
	            // targets to the new parallel
	            wrapEffectInParallel(rootEffect);
			}
		}
		else if (rootEffect.isSequence())
		{
			wrapEffectInParallel(rootEffect);
		}
	}
	
	public static IPropertyHolder getBaseNode(String baseSharedid) {
	    IBaseMXMLModel baseModel = UIModel.getInstance().getCurrentBaseModel();
	    
		return (IPropertyHolder) UIModel.getInstance().sharingIdToIMXMLItem(baseSharedid, baseModel);
	}

	public static IPropertyHolder getStatefulNode(String statefulSharedId) {
		return (IPropertyHolder) UIModel.getInstance().sharingIdToIMXMLItem(statefulSharedId);
	}
	
	public static String getStatefulId(IComponentInstance item)
	{
	        return UIModel.getInstance().mxmlItemToSharingId(item);	        
	}
	
    /**
     * Note, if this param is ever persisted, must calc it when needed.  When stored in the model
     * it is not up to date if any affected nodes are added, deleted or id changed.
     * @param targetIDList
     * @return A string like: "{[effect1, effect2]}"
     */
    public static String createTargetsParamFromList(List<String> targetIDList)
    {
        String targetsStr = new String();
        try {
            for (String targetID : targetIDList)
            {
                IPropertyHolder target = TransitionUtils.getBase(TransitionUtils.getStatefulNode(targetID));
                if (Effect.isLegalEffectTarget(target))
                {
	                targetsStr += (getItemID(target) + ", ");    
                }
            }        
            if (targetsStr.length() > 0)
            {
                // Strip off the trailing ", "
                targetsStr = targetsStr.substring(0, targetsStr.length() - 2);
            }
        } catch (ModelEditException e) {
            Activator.log("createTargetsParamFromList", e);
        }
        return new String("{[" + targetsStr + "]}");
    }
    
    /**
     * Roughly equivalent to removing effects one at a time, using
     * pre-existing remove code.
     * Removing a single effect also removes the parent effect if that parent has no children left.
     * 
     * @param removeList a set of effects to be removed from the model.  
     * Empty after this operation.
     * @throws ModelEditException
     */
	public static void removeEffectsAndEmptyAncestors(Set<IEffect> removeList) throws ModelEditException {

		while (!removeList.isEmpty()) {
			Set<IEffect> parents = new HashSet<IEffect>();
			for (IEffect effect : removeList) {
				IEffect parent = effect.getParentEffect();
				if (parent != null)
					parents.add(parent);
				effect.remove();
			}
			
			/* now that we are going to loop again look to empty sequences or parallels. */
			removeList.clear();
			for (IEffect parent : parents) {
				if (parent.isComposite() && parent.getChildEffects().isEmpty())
					removeList.add(parent);
			}
		}
	}
    
    /**
     * Get an effect name that is (most likely) not in use in the current class.
     * @return    a name like "Sequence1".
     */
    public static String generateUniqueEffectName()
    {

        IBaseMXMLModel baseModel = UIModel.getInstance().getCurrentBaseModel();
        return generateUniqueID(EFFECT_NAME_PREFIX, baseModel);
    }
}
