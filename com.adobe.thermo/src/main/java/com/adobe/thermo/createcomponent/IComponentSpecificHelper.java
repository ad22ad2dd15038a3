package com.adobe.thermo.createcomponent;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;

import java.util.List;

/**
 * Interface for the component-specific hooks.
 * A component-specific helper is responsible for handling the convert to
 * component process for a particular component.  It provides an opportunity
 * for taking appropriate action before the conversion process begins,
 * just after the instance has been created, and immediately after the skin
 * has been created.
 *
 */
public interface IComponentSpecificHelper {

	/**
	 * The before() method takes the list of components being converted.
	 *
	 * @param model The designmodel for the outer document.
	 * @param instances The instances selected for conversion.
	 */
	public void before(
		IStatefulMXMLModel model,
		List<? extends IInstance> instances
		) throws ModelEditException,
		          CreateComponentCommands.CreateComponentException;

	/**
	 * The afterCreateInstance method allows a component-specific helper class to respond
	 * to the creation of an instance.
	 *
	 * @param outerModel the designmodel of the outer document.
	 * @param newInstance the new item instance that was created (not the part instance).
	 */
	public void afterCreateInstance(
		IStatefulMXMLModel outerModel,
		IComponentInstance newInstance
		) throws ModelEditException,
		          CreateComponentCommands.CreateComponentException;

	/**
	 * This method allows the component-specific helper to adjust the
	 * skin file.
	 */
	public void afterCreateSkin(
		IStatefulMXMLModel skinModel
		) throws ModelEditException,
		          CreateComponentCommands.CreateComponentException;

}
