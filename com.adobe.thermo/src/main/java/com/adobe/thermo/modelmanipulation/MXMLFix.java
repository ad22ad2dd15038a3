package com.adobe.thermo.modelmanipulation;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.codemodel.definitions.IDefinitionLink;
import com.adobe.flexbuilder.codemodel.definitions.IFunction;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.IProperty;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.text.edits.DeleteEdit;
import org.eclipse.text.edits.ReplaceEdit;
import org.eclipse.text.edits.TextEdit;

/**
 * Describes a fix to an MXML document.
 * 
 * To execute the fix, call doMXMLModelEdits(), then apply the TextEdit 
 * returned by getTextEdit() to the document.
 */
public class MXMLFix 
{
	/**
	 * Instances are created by one of the static factory methods -- which
	 * determine the type of MXMLFix created.  In all cases, the public interface is
	 * the same - (1) call doMXMLModelEdits(), then (2) apply any 
	 * TextEdits via getTextEdit()
	 */
	
	private enum FixType
	{
		REMOVE,
		CHANGE_PROPERTY,
		CUSTOM,
		CHANGE_FUNCTION_BODY,
		REMOVE_FUNCTION
	};
	
	/**
	 * Each private constructor sets exactly one type and only the fields that type reads; the rest
	 * stay null.
	 */
	private FixType _type;
	private IDesignItem _item;
	private IDefinitionLink _definition;
	private Map<String, String> _propertiesToNewValues;
	private String _newText;
	private ICustomFix _customFix;
	
	public interface ICustomFix
	{
		public void apply() throws ModelEditException;
	}
	
	private boolean _promptUserBeforeApplying = true;
	
	/**
	 * A static convenience to indicate in a map that the associated property should be cleared.
	 */
	public static final String CLEAR_PROPERTY_VALUE = "";
	
	/**
	 * Creates a new fix to remove a component from its parent.
	 * @param item - the component to remove
	 */
	public static MXMLFix removeItem(IDesignItem item)
	{
		return new MXMLFix(item);
	}
	
	/**
	 * Creates a new fix to change property values on a component.
	 * @param item the component to fix
	 * @param propertiesToValues the property values to set.  Properties with values of
	 * CLEAR_PROPERTY_VALUE will be cleared out.
	 */
	public static MXMLFix changeProperties(IDesignItem item, Map<String, String> propertiesToValues)
	{
		return new MXMLFix(item, propertiesToValues);
	}

	/**
	 * Creates a new fix to change a single property value on a component.
	 * @param item the component to fix
	 * @param property the property to set
	 * @param value the new value, or CLEAR_PROPERTY_VALUE to clear the property
	 */
	public static MXMLFix changeProperty(IDesignItem item, String property, String value)
	{
		Map<String,String> propertiesToValues = new HashMap<String, String>();
		propertiesToValues.put(property, value);
		return changeProperties(item, propertiesToValues);		
	}
	
	/**
	 * Creates a new "fix" that has a custom implementation.
	 * @param fix a custom ICustomFix instance
	 */
	public static MXMLFix customFix(ICustomFix fix)
	{
		return new MXMLFix(fix);
	}
	
	
	/**
	 * Creates a new fix to replace a handler (IFunction) body 
	 * with a new body 
	 * @param func the handler to fix
	 * @param newBody the contents of the body
	 */
	public static MXMLFix replaceFunctionBody(
		IFunction func, String newBody)
	{
		IDefinitionLink def = (IDefinitionLink)func.getAdapter(IDefinitionLink.class);
		return new MXMLFix(def, newBody);
	}
	
	/**
	 * Creates a new fix to remove a handler (IFunction) definition
	 * @param func the handler to fix
	 */
	public static MXMLFix deleteFunction(IFunction func)
	{
		IDefinitionLink def = (IDefinitionLink)func.getAdapter(IDefinitionLink.class);
		return new MXMLFix(def);
	}
	
	/**
	 * If this problem involves removing an item, returns it
	 * @return the node to remove, if any
	 */
	public IDesignItem itemToRemove()
	{
		if(_type == FixType.REMOVE)
		{
			return _item;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * If this problem involves changing a component's property, returns the component
	 * @return the affected component, if any
	 */
	public IDesignItem itemToChange()
	{
		if(_type == FixType.CHANGE_PROPERTY)
		{
			return _item;
		}
		else
		{
			return null;
		}
	}
		
	/**
	 * Returns the MXML properties to change in this problem, if any
	 * @return the property names to change and their new values
	 */
	public Map<String, String> propertiesToChange()
	{
		if(_type == FixType.CHANGE_PROPERTY)
		{
			// This is the caller's map as passed to the factory, so later changes to it show
			// through.
			return _propertiesToNewValues;
		}
		else
		{
			return Collections.emptyMap();
		}		
	}
				
	/**
	 * Applies the changes described by this fix to the MXML model.
	 * @return true if the fix succeeded, false if editing the model failed
	 */
	public boolean doMXMLModelEdits()
	{
		try
		{
			if(_type == FixType.REMOVE)
			{
				IDesignModel designModel = _item.getDesignModel();
				// Removal happens only while the model still holds the item, so applying the fix
				// again does nothing and still returns true.
				if(designModel.contains(_item))
				{
					_item.remove();
				}
			}
			else if(_type == FixType.CHANGE_PROPERTY)
			{
				// Items that are not IComponentInstance get no changes, yet the method still
				// reports success.
				if(_item instanceof IComponentInstance)
				{
					IComponentInstance comp = (IComponentInstance)_item;
					for(String prop : _propertiesToNewValues.keySet())
					{
						String val = _propertiesToNewValues.get(prop);
						// A value equal to CLEAR_PROPERTY_VALUE removes the property instead of
						// setting it, and a missing property is skipped. A null value throws
						// NullPointerException here.
						if(val.equals(CLEAR_PROPERTY_VALUE))
						{
							IProperty propToRemove = comp.getProperty(prop);
							if(propToRemove != null)
							{
								propToRemove.remove();
							}
						}
						else
						{
							comp.setProperty(prop, val);
						}
					}
				}
			}
			else if(_type == FixType.CUSTOM)
			{
				_customFix.apply();
			}
		}
		catch (ModelEditException e)
		{
			//internal error - failed to edit an element
			return false;
		}
		
		// Function-body and function-removal fixes change nothing here and always succeed; their
		// work is done by getTextEdit().
		return true;
	}
	
	/**
	 * Returns a TextEdit describing the changes to make in the document source.
	 * @param docText the source text of the entire document to be modified
	 * @return a TextEdit describing modifications made by this fix to the source text. Null
	 * if no such edits are necessary.
	 */
	public TextEdit getTextEdit(String docText)
	{
		// Only the two function fixes carry a definition, so every other type yields no text edit.
		if(_definition == null)
		{
			return null;
		}
		
		// hold the code model lock while resolving and reading the function
		synchronized (CMFactory.getLockObject())
		{
			IFunction func = (IFunction)_definition.resolveLink();
			
			// docText must be the text the code model's offsets were computed against, or the
			// substring and edit offsets will not line up.
			String funcText = docText.substring(func.getStart(), func.getEnd());
			
			if(_type == FixType.CHANGE_FUNCTION_BODY)
			{
				// The new body starts just after the first "{" in the function text and runs to
				// getEnd(). For example, getStart() 100 with the brace at index 20 gives start
				// 121, and getEnd() 150 gives length 29. With no brace, indexOf gives -1 and the
				// replacement starts at getStart().
				int startingBraceIndex = funcText.indexOf("{");
				int start = func.getStart() + startingBraceIndex + 1;
				int length = func.getEnd() - start;
				
				return new ReplaceEdit(start, length, _newText);
			}
			else if(_type == FixType.REMOVE_FUNCTION)
			{
				// The deletion runs from the spanning start through the character at getEnd(),
				// hence the +1. For example, spanning start 80 and end 150 delete 71 characters.
				return new DeleteEdit(func.getSpanningStart(), func.getEnd() - func.getSpanningStart() + 1);
			}
			else
			{
				return null;
			}
		}
	}
	
	/**
	 * Returns the MXML model of the item affected by this problem
	 * @return the MXML model affected by this problem
	 */
	public IMXMLModel getModel()
	{
		// _item is set only by removeItem and changeProperties; for other fix types it is null
		// here.
		return (IMXMLModel)_item.getDesignModel();
	}
		
	/**
	 * Checks whether the user should be asked before this problem is repaired.
	 * Default: true.
	 * @return true when the user should be asked before the fix is applied
	 */
	public boolean getPromptUserBeforeApplying()
	{
		return _promptUserBeforeApplying;
	}
	
	/**
	 * Sets whether the user should be asked before this problem is repaired.
	 * Default: true.
	 */
	public void setPromptUserBeforeApplying(boolean value)
	{
		_promptUserBeforeApplying = value;
	}
	
	private MXMLFix(IDesignItem item)
	{
		_type = FixType.REMOVE;
		_item = item;
	}
	
	private MXMLFix(IDesignItem item, Map<String, String> propertiesToValues)
	{
		_type = FixType.CHANGE_PROPERTY;
		_item = item;
		_propertiesToNewValues = propertiesToValues;
	}

	private MXMLFix(ICustomFix fix)
	{
		_type = FixType.CUSTOM;
		_customFix = fix;
	}
	
	private MXMLFix(IDefinitionLink def, String newText)
	{
		_type = FixType.CHANGE_FUNCTION_BODY;
		_definition = def;
		_newText = newText;
	}

	private MXMLFix(IDefinitionLink def)
	{
		_type = FixType.REMOVE_FUNCTION;
		_definition = def;
	}
}
