package com.adobe.thermo.datacollections;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;

import java.util.Set;

/**
 * This class wraps an IComponentInstance instance and adds data-collection functionality to it.  That is, we wrap
 * the IComponentInstance instance so that we can associate properties like the bound column ("setBoundColumn()") 
 * with the IComponentInstance instance.
 * <p>
 * One use case in this class is checking if a bindable-property such as "text" or "source" is bound to a data column.  
 *
 */
interface IDynamicComponentWrapper
{
	/**
	 * Column kind a wrapper expects: the text wrapper returns TEXT and the image wrapper returns
	 * URL.
	 */
	public enum DynamicComponentColumnType
	{
		TEXT,
		/**
		 * Used by image wrappers, whose column feeds the "source" property.
		 */
		URL
	}
	
	/**
	 * Get the {@link IComponentInstance} that is actually being wrapped by this object.
	 * 
	 * @return The {@link IComponentInstance} that is actually being wrapped by this object
	 */
	public IComponentInstance getWrappedComponent();
		
	/**
	 * Tests the wrapped component for determining if there is a dynamic binding specified for it.
	 * 
	 * @return true if there is a dynamic binding for the wrapped component; false otherwise.
	 */
	public boolean isDynamic();
	
	/**
	 * Get the dynamic property this component inspector is dealing with.
	 * (e.g "text")
	 */
	String getDynamicProperty();
	
	/**
	 * Get the default column name prefix (e.g "text").
	 */
	String getDefaultColumnNamePrefix();
	
	/**
	 * Get the user friendly default column name prefix.
	 * <p>
	 * This prefix is used in user friendly situations such as the UI.
	 */
	String getFriendlyDefaultColumnNamePrefix();
	
	/**
	 * Get the type of column that is desired by the component inspector. 
	 * (e.g "TEXT" for text components)
	 */
	DynamicComponentColumnType getColumnType();
	
	/**
	 * Gets a non-null string representing the current static value of the dynamic text's property.
	 * 
	 * @return A non-null string representing the current static value of the dynamic text's property; otherwise
	 * an empty string.
	 */
	public String extractStaticValue();
	
	/**
	 * Gets a non-null string representing the current data collection column that the dynamic component's property
	 * is bound against; otherwise null.
	 * <p>
	 * This function will return null if the property is not dynamically bound.
	 * 
	 * @return A non-null string representing the current data collection column that is the dynamic component's property
	 * is bound against; otherwise null.
	 */
	public String getBoundColumn();

	/**
	 * Gets a human-readable column name for the bound column assigned to the dynamic component's bindable property.  
	 * This field should only be used for display purposes.  For example default column names are stored in camel case
	 * (e.g "text1"); however we return them in title case using the friendly prefix.
	 * <p>
	 * If there are no bound columns, the default column name for the type will be returned.
	 * 
	 * @return A human-readable name for the current data collection column that the dynamic component's property
	 * is bound against.
	 */
	public String getBoundColumnFriendlyName();
	
	/**
	 * Sets the bindable property's bound column for the wrapped component.
	 * 
	 * @param columnName The bound column for the bindable property. 
	 */
	public void setBoundColumn(String columnName) throws ModelEditException;
	
	/**
	 * Makes the specified component "static".  That is, the dynamic property for the component is replaced by the given
	 * static value.
	 * <p>
	 * Note that this method may return a completely different object from the originally wrapped component.
	 * 
	 * @return The {@link IComponentInstance} that is actually being wrapped by this object
	 */
	public IComponentInstance makeStatic(String value) throws ModelEditException;
	
	/**
	 * Gets any non-blocking warnings that should be reported for this wrapper for calls to
	 * {@link #setBoundColumn(String)}.
	 */
	public Set<SetBoundColumnWarning> getWarningsForSetBoundColumn();

	/**
	 * The warnings that can be returned for a set of {@link IDynamicComponentWrapper#setBoundColumn(String)}.
	 */
	public enum SetBoundColumnWarning
	{
		/**
		 * Indicates that the bindable property for this wrapper holds a data binding written by a developer.
		 * Setting the bound column for this wrapper will overwrite the developer's data binding.
		 */
		DEVELOPER_DATA_BINDING
	}
}
