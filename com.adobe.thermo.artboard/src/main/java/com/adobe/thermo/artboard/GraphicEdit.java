/*
 * Creates a new spark primitive shape under a model position from a flat list of name/value
 * strings, then gives it a stroke and fill taken from the current tool settings. newGraphicElement
 * checks that the strings after offset p form pairs, opens an edit batch and creates the instance.
 * assignProperties then sets x, y, xTo, yTo, width and height first and all other properties in
 * name order, and assignStroke and assignFill build the stroke and fill values, with gradient
 * entries added by setGradientProperties. m_toolProperties is stored on each newGraphicElement
 * call and read by the helpers, so they only work after that call has set it.
 */
package com.adobe.thermo.artboard;

import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IArray;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstanceHolder;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.INamespaceHelper;
import com.adobe.flexbuilder.util.Pair;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.designitems.surface.ToolProperties;
import com.adobe.flexide.fcproject.FCGeometryPropertyManager;
import com.adobe.thermo.geometry.GeometryManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GraphicEdit
{
	/**
	 * Returns null, with no batch opened, when the pair count is odd. It also returns null when
	 * the parent is neither a Group nor an instance holder, or when the created instance is not a
	 * component instance. Errors from assignProperties propagate to the caller, while stroke and
	 * fill errors are only logged.
	 */
	public IComponentInstance newGraphicElement(List<String> params, int p, IDesignModel.IModelPosition position, String componentClass, ToolProperties toolProps) throws ModelEditException
	{
		assert(position != null);
		assert(position.parent() instanceof IMXMLItem);

		IComponentInstance item = null;
		IMXMLItem parent = (IMXMLItem)position.parent();
		INamespaceHelper n = parent.getModel().getNamespaceHelper();
		// This is stored before the pair check because adjustXYForStroke, assignStroke and
		// assignFill all read it.
		m_toolProperties = toolProps;

		// be overly careful in case we have a funky class that is missing code in our drawing system
		// the properties must come in name/value pairs
		int remaining = params.size() - p;
		// Example: with 7 params and p=1, remaining is 6, so creation proceeds; with p=2,
		// remaining is 5, so the method returns null.
		boolean somethingWrong = (remaining % 2) != 0;
		if ( !somethingWrong )
		{
			parent.getModel().beginEditBatch();
			IInstanceHolder parentToInsertInto = null;
			try
			{
				// Both branches end up with the same parent as an IInstanceHolder; the Group test
				// only adds the assertion.
				if ( parent.isInstanceOf("spark.components.Group") )
				{
					assert(parent instanceof IComponentInstance);
					parentToInsertInto = (IInstanceHolder) parent;
				}
				else if ( parent instanceof IInstanceHolder )
				{
					parentToInsertInto = (IInstanceHolder) parent;
				}

				if ( parentToInsertInto != null )
				{
					// For example, componentClass "Rect" produces "spark.primitives.Rect".
					IInstance newInstance = parentToInsertInto.newInstance("spark.primitives." + componentClass, position);
					if (newInstance instanceof IComponentInstance)
					{
						item = (IComponentInstance) newInstance;

						assignProperties(p, params, item);

						if ( item.isInstanceOf("spark.primitives.supportClasses.StrokedElement") )
						{
							assignStroke(item, n);
						}

						if ( item.isInstanceOf("spark.primitives.supportClasses.FilledElement") )
						{
							assignFill(item, n);
						}
					}
				}
			}
			finally
			{
				// This runs in finally, so the batch opened above is closed and fixupNewItem is
				// called even when creation or property setting throws.
				parent.getModel().endEditBatch();
				GeometryManager.fixupNewItem(item);
			}
		}

		return item;
	}

	private void assignStroke(IComponentInstance item, INamespaceHelper n)
	{
		try
		{
			// resetStrokeProperties is called on the caller's ToolProperties object, and the
			// stroke type is then tested again below.
			if ( m_toolProperties.strokeType()==null && item.isInstanceOf("spark.primitives.Line") )
				m_toolProperties.resetStrokeProperties();  // lines always need a stroke!
			if ( m_toolProperties.strokeType()!=null )
			{
				XMLName strokeTypeName = n.getTagForClass(m_toolProperties.strokeType());
				IComponentInstance strokeValue = (IComponentInstance)item.newPropertyValue("stroke", strokeTypeName, 1);
				strokeValue.setProperty("caps", m_toolProperties.caps());
				strokeValue.setProperty("joints", m_toolProperties.joints());
				strokeValue.setProperty("miterLimit", m_toolProperties.miterLimit());
				FCGeometryPropertyManager.setProperty(strokeValue, "weight", m_toolProperties.strokeWeight());
				// A gradient stroke gets a rotation and gradient entries instead of a solid color.
				boolean isGradient = ToolProperties.isGradient(m_toolProperties.strokeType());
				if ( !isGradient )
				{
					strokeValue.setProperty("color", m_toolProperties.strokeColor());
				}
				else
				{
					strokeValue.setProperty("rotation", m_toolProperties.strokeGradientRotation());
					setGradientProperties(m_toolProperties.strokeGradientEntries(), strokeValue);
				}
			}
		}
		catch (ModelEditException e)
		{
			// The failure is swallowed, so the item keeps whatever stroke properties were set
			// before the exception.
			GlobalLog.log("Error assigning stroke", e);
		}
	}

	/**
	 * Appends one GradientEntry with color, alpha and ratio for each tool entry, in list order; an
	 * empty list adds none.
	 */
	private void setGradientProperties(List<ToolProperties.GradientEntry> lastGradEntries, IComponentInstance strokeValue) throws ModelEditException
	{
		// append one GradientEntry per tool gradient entry
		IArray entries = strokeValue.getArrayAccessor("entries");

		for ( ToolProperties.GradientEntry entry : lastGradEntries )
		{
			IDesignModel.IModelPosition insertAt = entries.getInsertionPosition(3);
			IComponentInstance gradEntry = (IComponentInstance)entries.newInstance("mx.graphics.GradientEntry", insertAt);
			gradEntry.setProperty("color", entry.m_color);
			gradEntry.setProperty("alpha", entry.m_alpha);
			gradEntry.setProperty("ratio", entry.m_ratio);
		}
	}

	/**
	 * When the fill type is null no fill is added, and unlike the stroke there is no reset to
	 * default settings.
	 */
	private void assignFill(IComponentInstance item, INamespaceHelper n)
	{
		try
		{
			if ( m_toolProperties.fillType()!=null )
			{
				XMLName fillType = n.getTagForClass(m_toolProperties.fillType());

				IComponentInstance fillValue = (IComponentInstance)item.newPropertyValue("fill", fillType, 1);

				boolean isGradient = ToolProperties.isGradient(m_toolProperties.fillType());
				if ( !isGradient )
				{
					fillValue.setProperty("color", m_toolProperties.fillColor());
				}
				else
				{
					fillValue.setProperty("rotation", m_toolProperties.fillGradientRotation());
					setGradientProperties(m_toolProperties.fillGradientEntries(), fillValue);
				}
			}
		}
		catch (ModelEditException e)
		{
			GlobalLog.log("Error assigning fill", e);
		}
	}

	/**
	 * If a name appears twice, the later pair overwrites the earlier one in the map. Example:
	 * pairs (width,20), (alpha,null), (x,4), (color,3) with stroke weight 2 are set in the order
	 * x=3.5, width=20, alpha=0, color=3.
	 */
	private void assignProperties(int p, List<String> params, IComponentInstance item) throws ModelEditException
	{
		// get a map so we can order the props how we want
		Map<String, String> allSettings = new HashMap<String, String>();
		for ( int i=p; i<params.size(); i+=2 )
		{
			String value = params.get(i+1);
			// The literal string "null" becomes "0" before the x/y shift, so a null x can end up
			// as "-0.5".
			if ( value.equals("null") )
			{
				value = "0";
			}

			String name = params.get(i);
			// For x and y, Float.parseFloat throws NumberFormatException if the value is not
			// numeric.
			value = adjustXYForStroke(name, value);

			allSettings.put(name, value);
		}

		// tryAddProperty removes each geometry key from the map, so it is not set a second time
		// with the other properties.
		List<Pair<String, String>> specialSettings = new ArrayList<Pair<String, String>>();
		tryAddProperty(allSettings, specialSettings, "x");
		tryAddProperty(allSettings, specialSettings, "y");
		tryAddProperty(allSettings, specialSettings, "xTo");
		tryAddProperty(allSettings, specialSettings, "yTo");
		tryAddProperty(allSettings, specialSettings, "width");
		tryAddProperty(allSettings, specialSettings, "height");

		List<Pair<String, String>> normalSettings = new ArrayList<Pair<String, String>>();
		for ( Map.Entry<String, String> entry : allSettings.entrySet() )
		{
			normalSettings.add(new Pair<String, String>(entry.getKey(), entry.getValue()));
		}
		// Sorting by name with String.compareTo is case-sensitive and gives an order that does not
		// depend on HashMap iteration.
		Collections.sort(normalSettings, new Comparator<Pair<String, String>>()
		{
            @Override
            public int compare(Pair<String, String> a, Pair<String, String> b)
            {
                String aProp = a.getLeft();
                String bProp = b.getLeft();
                return aProp.compareTo(bProp);
            }
        });

		for ( Pair<String, String> setting : specialSettings )
		{
			FCGeometryPropertyManager.setProperty(item, setting.getLeft(), setting.getRight());
		}

		for ( Pair<String, String> setting : normalSettings )
		{
			FCGeometryPropertyManager.setProperty(item, setting.getLeft(), setting.getRight());
		}
	}
	

	/**
	 * Moves x or y back by half a unit when the stroke weight is even or there is no stroke type.
	 * Example: weight "2" and x "10" give "9.5"; weight "1" with a stroke type leaves the value
	 * unchanged.
	 */
	private String adjustXYForStroke(String name, String value)
	{
		if ((name.equals("x") || name.equals("y")) &&
			(isEven(m_toolProperties.strokeWeight()) || m_toolProperties.strokeType() == null))
		{
			float pos = Float.parseFloat(value);
			// The compound assignment converts the double result back to float.
			pos -= 0.5;
			
			value = Float.toString(pos);
		}
		return value;
	}

	/**
	 * Returns false for null. For example, "2.0" gives true, while "3" and "2.5" give false.
	 */
	private boolean isEven(String strokeWeight)
	{
		if (strokeWeight != null)
		{
			float stroke = Float.parseFloat(strokeWeight);
			if (stroke % 2 == 0)
			{
				return true;
			}
		}
	
		return false;
	}

	private void tryAddProperty(Map<String, String> unorderedSettings, List<Pair<String, String>> orderedSettings, String prop)
	{
		String value = unorderedSettings.remove(prop);
		if ( value != null )
		{
			orderedSettings.add(new Pair<String, String>(prop, value));
		}
	}

	/**
	 * Set by each newGraphicElement call and shared by the private helpers during that call.
	 */
	private ToolProperties m_toolProperties;
}
