package com.adobe.thermo.datacollections;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.DataBindingUtils;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.util.IXMLConstants;
import com.adobe.flexide.fcproject.FCDataListUtils;
import com.adobe.flexide.fcproject.FCDataListUtils.BindableProperty;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.geometry.GeometryManager;
import com.adobe.thermo.geometry.IGeometryHelper;
import com.adobe.thermo.interfaces.NameUtilsInterface;
import com.adobe.thermo.modelmanipulation.MXMLModelManipulations;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Picks a wrapper by matching the component's exact class name against the bindable-property
 * tables, so a subclass of a listed type gets no wrapper here.
 */
class DynamicComponentWrapperFactory
{
	/**
	 * Given a component instance, return an Object that wraps it and provides a bindable-property interface, or null if the instance cannot be used as a bindable component (such as a Group).
	 */
	static IDynamicComponentWrapper wrap(IComponentInstance component)
	{
		assert component != null;
		
		// Check for a text bindable property first 
		for (BindableProperty textProperty : FCDataListUtils.getTextualBindableProperties())
		{
			// Textual properties are checked before image properties, so a type listed in both
			// tables gets a text wrapper.
			if (textProperty.componentQName.equals(component.getAsClass()))
			{
				return new DynamicTextInstance(component);
			}
		}
		
		// Next, check for image bindable properties
		for (BindableProperty imageProperty : FCDataListUtils.getImageBindableProperties())
		{
			if (imageProperty.componentQName.equals(component.getAsClass()))
			{
				return new DynamicImageInstance(component);
			}
		}
		
		// A type in neither table, such as a Group, gives null, and callers must handle that.
		return null;
	}
	
	/**
	 * Return a set of all dynamic properties used by the data collections tool.
	 */
	static Set<String> getAllDynamicProperties()
	{
		// The set drops duplicates, so a property name shared by several component types appears
		// once.
		Set<String> result = new HashSet<String>();
		for (BindableProperty bindableProp : FCDataListUtils.getAllBindableProperties())
		{
			result.add(bindableProp.propertyName);
		}
		return result;
	}
	
	/**
	 * Return a set of all dynamic component qualified types used by the data collections tool.
	 */
	static Set<String> getAllDynamicTypes()
	{
		Set<String> result = new HashSet<String>();
		for (BindableProperty bindableProp : FCDataListUtils.getAllBindableProperties())
		{
			result.add(bindableProp.componentQName);
		}
		return result;
	}

	/**
	 * Two wrappers are equal only when they wrap the same instance by reference; the hash follows
	 * the wrapped instance.
	 */
	private abstract static class AbstractDynamicComponentWrapper implements IDynamicComponentWrapper
	{
		protected IComponentInstance component;
		
		public AbstractDynamicComponentWrapper(IComponentInstance component)
		{
			this.component = component;
		}
		
		public abstract List<BindableProperty> getBindableProperties();
		
		@Override
		public String getDynamicProperty() 
		{
			// Uses isInstanceOf, so the first table entry the component inherits from wins and
			// table order matters. Both subclasses override this method with a fixed property
			// name.
			for (BindableProperty bindableProperty : getBindableProperties())
			{
				if (getWrappedComponent().isInstanceOf(bindableProperty.componentQName))
				{
					return bindableProperty.propertyName;
				}
			}
			// We shouldn't reach this case.  If we do, it means that that both getBindableProperties() and this function
			// are incorrect.
			assert false;
			return null;
		}

		@Override
		public IComponentInstance makeStatic(String value) throws ModelEditException
		{
			// Change bindable property to static value
			getWrappedComponent().setPropertyInAllStates(getDynamicProperty(), value);

			return getWrappedComponent();
		}
		
		@Override
		public String extractStaticValue()
		{
			Object result = getWrappedComponent().getPropertyValue(getDynamicProperty());
			// A non-string value or a value holding a binding yields the empty string, so the
			// result is never null.
			if (result instanceof String)
			{
				// Check for data bindings
				if(!DataBindingUtils.hasBinding((String) result)) 
				{
					return (String) result;
				}
			}
			return IXMLConstants.emptyString;
		}
		
		@Override
		public boolean isDynamic()
		{
			// Counts simple list bindings in the whole subtree under the component, so a second
			// bound property or child makes this false even when a column is bound.
			if (getBoundColumn() != null && ItemRendererBindingsManager.findDataBindings(getWrappedComponent()).size() == 1)
			{
				return true;
			}
			return false;
		}
		
		@Override
		public String getBoundColumn()
		{
			String dynamicPropValue = getWrappedComponent().getPropertyStringValue(getDynamicProperty());
			return dynamicPropValue == null ? null : FCDataListUtils.parseColumnBinding(dynamicPropValue);
		}
		
		@Override
		public void setBoundColumn(String columnName) throws ModelEditException
		{
			String binding = ItemRendererBindingsManager.generateColumnBinding(columnName);
			getWrappedComponent().setPropertyInAllStates(getDynamicProperty(), binding);
		}
		
		@Override
		public String getBoundColumnFriendlyName()
		{
			String camelName = getBoundColumn();
			if (camelName == null || camelName.length() == 0)
			{
				// With no bound column the default name is shown, e.g. prefix "text" gives
				// "text1".
				camelName = getDefaultColumnNamePrefix() + "1";				
			}
			// Every occurrence of the default prefix is swapped for the localized prefix before
			// title-casing, e.g. "text1" becomes the friendly prefix followed by "1".
			camelName = camelName.replace(getDefaultColumnNamePrefix(), getFriendlyDefaultColumnNamePrefix());
			return NameUtilsInterface.getInstance().camelToTitleCase(camelName);
		}
		
		@Override
		public boolean equals(Object other)
		{
			if (!(other instanceof AbstractDynamicComponentWrapper))
			{
				return false;
			}
			AbstractDynamicComponentWrapper otherWrapper = (AbstractDynamicComponentWrapper) other;
			// Compared by reference. DynamicImageInstance.makeStatic can replace the wrapped
			// instance, which changes both equality and hashCode, so a wrapper held in a hash set
			// across that call may no longer be found.
			if (otherWrapper.getWrappedComponent() == this.getWrappedComponent())
			{
				return true;
			}
			return false;
		}
		
		@Override
		public int hashCode()
		{
			// Consistent with equals(): use the hash of the wrapped model item.
			return getWrappedComponent().hashCode();
		}
		
		@Override
		public Set<SetBoundColumnWarning> getWarningsForSetBoundColumn()
		{
			// A binding that isSimpleListBinding accepts gives no warning; only other bindings are
			// reported as developer-written.
			String existingPropertyValue = component.getPropertyStringValue(getDynamicProperty());
			if (DataBindingUtils.hasBinding(existingPropertyValue) && !DataBindingUtils.isSimpleListBinding(existingPropertyValue))
			{
				return Collections.singleton(SetBoundColumnWarning.DEVELOPER_DATA_BINDING);
			}
			return Collections.emptySet();
		}
	}
	
	/**
	 * This object wraps a text component instance, and "extends" it by providing an interface for clients to deal with it as
	 * a bindable-text component object.
	 *
	 */
	private static class DynamicTextInstance extends AbstractDynamicComponentWrapper
	{
		public DynamicTextInstance(IComponentInstance component) 
		{
			super(component);
		}
		
		@Override
		public List<BindableProperty> getBindableProperties() {
			return FCDataListUtils.getTextualBindableProperties();
		}
		
		@Override
		public void setBoundColumn(String columnName) throws ModelEditException
		{
			// The column binding is written first, then "content" is cleared in every state.
			super.setBoundColumn(columnName);
			// Assign a "null" to the object's static value
			component.setPropertyInAllStates("content", (String) null);
		}
		
		@Override
		public DynamicComponentColumnType getColumnType()
		{
			return DynamicComponentColumnType.TEXT;
		}
		
		@Override
		public String extractStaticValue()
		{
			// Reads the value the design view renders rather than the model property, after
			// pending geometry updates finish; the helper is disposed even if the read throws.
			IGeometryHelper gh = GeometryManager.newOnscreenGeometryHelper(component.getModel());
			try
			{
				gh.waitForUpdateComplete();
				// Replace newlines with spaces.
				String text = gh.getDesignCommander().getItemProperty(component, getDynamicProperty());
				// Keeps the value on one line; a "\r\n" pair becomes two spaces.
				text = text.replace('\n', ' ').replace('\r', ' ');
				return text;
			}
			finally
			{
				gh.dispose();
			}
		}
		
		@Override
		public String getDefaultColumnNamePrefix()
		{
			return "text";
		}
		
		@Override
		public String getFriendlyDefaultColumnNamePrefix()
		{
			return ThermoMessages.getString("DataCollections.columnType.text");
		}
		
		@Override
		public String getDynamicProperty() 
		{
			return "text"; //$NON-NLS-1$
		}
		
		@Override
		public IComponentInstance getWrappedComponent()
		{
			return component;
		}
	}
	
	/**
	 * This object wraps an image component instance, and "extends" it by providing an interface for clients to deal with it as
	 * a bindable-image component object.
	 *
	 */
	private static class DynamicImageInstance extends AbstractDynamicComponentWrapper
	{
		@Override
		public List<BindableProperty> getBindableProperties() {
			return FCDataListUtils.getImageBindableProperties();
		}
		
		public DynamicImageInstance(IComponentInstance component) 
		{
			super(component);
		}

		@Override
		public IComponentInstance makeStatic(String value) throws ModelEditException
		{
			IMXMLModel model = getWrappedComponent().getModel();
			// The type switch and the property write form one edit batch, closed even on failure.
			model.beginEditBatch();
			try
			{				
				// Must run before super.makeStatic, which writes to getWrappedComponent() and so
				// reaches the new BitmapImage instance; the returned component may differ from the
				// one wrapped before.
				switchWrappedComponentType("spark.primitives.BitmapImage");
				super.makeStatic(value);
			}
			finally 
			{
				model.endEditBatch();
			}
			
			return getWrappedComponent();
		}
		
		@Override
		public void setBoundColumn(String columnName) throws ModelEditException 
		{
			IMXMLModel model = getWrappedComponent().getModel();
			model.beginEditBatch();
			try
			{
				super.setBoundColumn(columnName);
			} 
			finally 
			{
				model.endEditBatch();
			}
		}

		@Override
		public DynamicComponentColumnType getColumnType()
		{
			return DynamicComponentColumnType.URL;
		}
		
		@Override
		public String getDefaultColumnNamePrefix()
		{
			return "image";
		}
		
		@Override
		public String getFriendlyDefaultColumnNamePrefix()
		{
			return ThermoMessages.getString("DataCollections.columnType.image");
		}
		
		@Override
		public String getDynamicProperty() 
		{
			return "source"; //$NON-NLS-1$
		}
		
		@Override
		public IComponentInstance getWrappedComponent()
		{
			return component;
		}

		private void switchWrappedComponentType(String destType) throws ModelEditException
		{
			IComponentInstance comp = getWrappedComponent();
			// No change when the component is already the target type; otherwise the wrapped field
			// is replaced by the switched instance.
			if (!comp.isInstanceOf(destType))
			{
				component = MXMLModelManipulations.getInstance().switchClassAndFixup(comp, destType);
			}
		}
	}
}
