package com.adobe.thermo.createcomponent;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.thermo.geometry.GeometryHelperCache;

import java.util.EnumSet;
import java.util.List;

/**
 * Interface for the component-specific hooks related to assigning
 * parts.
 */
public interface IPartSpecificHelper
{
	/**
	 * Flags used with the unassignPartNow() method.
	 */
	public enum UnassignFlag {
		/**
		 * Do not auto-delete the part.
		 */
		SKIP_AUTO_DELETE,
	}

	/**
	 * Take an action before a part is assigned.
	 */
	public void beforeAssignPart(
		IStatefulMXMLModel model,
		List<? extends IInstance> instances
	)
	throws ModelEditException, CreateComponentCommands.CreateComponentException;

	/**
	 * This method takes an action after the part is assigned.
	 */
	public void afterAssignPart(
		IStatefulMXMLModel outerModel,
		IStatefulComponentInstance newInstance
		)
	throws ModelEditException, CreateComponentCommands.CreateComponentException;

	/**
	 * Compute the method used to convert the instances to a part.
	 */
	public CreateComponentCommands.ConvertToPartMethod computeConvertToPartMethod(
		IStatefulMXMLModel document,
		List<? extends IInstance> instances);

	/**
	 * Prepare to remove the part assignment of the instance; the returned
	 * state is later passed to unassignPartNow().
	 */
	public Object unassignPartLater(
		IComponentInstance instance,
		GeometryHelperCache geometryHelperCache);

	/**
	 * Remove the part assignment and return the part as a replacement for
	 * the instance.
	 */
	public List<? extends IMXMLItem> unassignPartNow(
		IComponentInstance instance,
		Object state,
		GeometryHelperCache geometryHelperCache,
		EnumSet<UnassignFlag> flags
	)
	throws ModelEditException, CreateComponentCommands.CreateComponentException;
}
