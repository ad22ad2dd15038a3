package com.adobe.thermo.interactions;

import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.fcproject.InteractionUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * VideoInteraction
 */
public class VideoInteraction extends Interaction
{
	/**
	 * Enum representing the type of action for the video to perform
	 */
	public enum Action
	{
		PLAY,
		PAUSE,
		STOP
	}

	/**
	 * Creates a new video interaction with a target set to a component with no
	 * target ID set and no action set.
	 */
	public VideoInteraction()
	{
		// The action stays null until setAction or configureFromProperties sets it; getProperties
		// and toActionscriptCode switch on it, which throws NullPointerException while it is null.
		this(new InteractionTarget(InteractionTarget.Type.COMPONENT, null), null);
	}

	/**
	 * Creates a new video interaction with the specified target
	 * 
	 * @param target
	 *            the interction's target <code>InteractionTarget</code>
	 * @param action
	 *            the interaction's action
	 */
	public VideoInteraction(InteractionTarget target, Action action)
	{
		super(target);
		// checkTarget only logs a bad type and never throws, so the target set by super is kept. A
		// null target throws NullPointerException here.
		checkTarget(target);
		_action = action;
	}

	/**
	 * Sets the action to perform on the video
	 * 
	 * @param action
	 *            the action to set
	 */
	public void setAction(Action action)
	{
		_action = action;
	}

	/**
	 * Returns the action to perform on the video
	 * 
	 * @return the action to return
	 */
	public Action getAction()
	{
		return _action;
	}

	/*---------------------------------------------------------------------
	 * Overrides of Interaction
	 *---------------------------------------------------------------------*/

	/**
	 * Sets the target for the interaction
	 * 
	 * @param target
	 *            the target to set
	 */
	public void setTarget(InteractionTarget target)
	{
		checkTarget(target);

		_target = target;
	}

	/**
	 * Returns the target for the interaction
	 * 
	 * @return the target
	 */
	public InteractionTarget getTarget()
	{
		return _target;
	}

	/**
	 * Returns the name of the interaction
	 * 
	 * @return the name of the interaction "video"
	 */
	@Override
	public String getName()
	{
		return "video";
	}

	/**
	 * Returns the mapping of <code>this</code>'s parameters to property values
	 * 
	 * @param model
	 *            <code>IDesignModel</code> used if any model queries are needed
	 * @return Mapping of parameters for the interaction
	 */
	@Override
	public Map<String, Object> getProperties(IDesignModel model)
	{
		Map<String, Object> toReturn = new HashMap<String, Object>();
		// COMPONENT targets are written under "target"; GLOBAL targets are written under
		// "targetQName" and "targetSource". No other key set is produced.
		switch (_target.type)
		{
			case COMPONENT:
				toReturn.put("target", _target.targetID);
				break;
			case GLOBAL:
				toReturn.put("targetQName", InteractionUtils.getQNameFromChain(_target.targetIDChain,
						model));
				toReturn.put("targetSource", _target.targetSource);
				break;
			default:
				assert (false);
				break;
		}

		String actionProp = null;
		// These strings must stay equal to the ones parsed in configureFromProperties, or a saved
		// action is not read back.
		switch (_action)
		{
			case PLAY:
				actionProp = "play";
				break;
			case PAUSE:
				actionProp = "pause";
				break;
			case STOP:
				actionProp = "stop";
				break;
			default:
				GlobalLog.logFatal("Invalid video action: " + _action);
				break;
		}
		// The key is always written; its value is null when the action matched no case.
		toReturn.put("videoAction", actionProp);
		return toReturn;
	}

	/**
	 * Configures <code>this</code>'s parameters from an exsisting set of
	 * properties.
	 * 
	 * @param props
	 *            the properties to read the parameters from
	 * @param context
	 *            editing context
	 * @throws <code>ModelEditException</code> if unable to update the interce.
	 */
	@Override
	public void configureFromProperties(Map<String, Object> props,
			Interaction.IInteractionEditingContext context) throws ModelEditException
	{
		super.configureFromProperties(props, context);
		// Checked again because the superclass call may have replaced _target from props.
		checkTarget(_target);

		// A missing key leaves the current action unchanged. An unknown string is logged and also
		// leaves it unchanged. A non-String value throws ClassCastException.
		String action = (String) props.get("videoAction");
		if ("pause".equals(action))
		{
			setAction(Action.PAUSE);
		}
		else if ("play".equals(action))
		{
			setAction(Action.PLAY);
		}
		else if ("stop".equals(action))
		{
			setAction(Action.STOP);
		}
		else if (action != null)
		{
			GlobalLog.logFatal("Invalid video action: " + action);
		}
	}

	/**
	 * Override in subclasses if the interaction is made up of custom code in a
	 * handler template.
	 * 
	 * @return false because there is not custom interaction
	 */
	@Override
	public boolean isCustom()
	{
		return false;
	}

	/**
	 * Returns the action code to be applied to the interaction's target as AS
	 * code
	 * 
	 * @return the code
	 */
	@Override
	public String toActionscriptCode()
	{
		// Produces the target's expression followed by a call such as ".pause()".
		return _target.toActionscriptCode() + "." + getActionCode() + "()";
	}

	/*---------------------------------------------------------------------
	 * Private Methods
	 *---------------------------------------------------------------------*/

	/**
	 * Returns the code for the action as a string
	 */
	private String getActionCode()
	{
		// The returned names are used directly as the called method names in the generated code.
		switch (_action)
		{
			case PLAY:
				return "play";
			case PAUSE:
				return "pause";
			case STOP:
				return "stop";
			default:
				GlobalLog.logFatal("Invalid video action: " + _action);
				return null;
		}
	}

	/**
	 * Rather than check the validity of the type to set on every target
	 * setting, check with a utility method
	 * 
	 * @param target
	 *            target to check type
	 */
	private static void checkTarget(InteractionTarget target)
	{
		// This only logs; callers carry on and store the target anyway.
		if (target.type != InteractionTarget.Type.COMPONENT && target.type != InteractionTarget.Type.GLOBAL)
		{
			GlobalLog.logFatal("Invalid target type: " + target);
		}
	}

	/*---------------------------------------------------------------------
	 * Member Variables
	 *---------------------------------------------------------------------*/

	private Action _action;
}
