package com.adobe.thermo.geometry;

import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IProperty;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexide.designitems.surface.Commander;
import com.adobe.flexide.fcproject.FCGeometryPropertyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a model pass which changes the coordinates of all objects, removing nested coordinate
 * spaces.
 * 
 */
public class NormalizeModelPass1 extends NormalizeModelPass
{
	/**
	 * Stack of x,y offsets for children of this visitor.
	 */
	private List<Commander.DoublePoint> xyOffsets = new ArrayList<Commander.DoublePoint>();

	/**
	 * The helper decides which items carry geometry and performs the Path and Line normalization
	 * at the end of each item.
	 */
	private IGeometryHelper gh;
	
	/**
	 * Seeds the stack with a zero offset so the first preVisit has a parent entry to read.
	 */
	NormalizeModelPass1(IGeometryHelper gh)
	{
		this.xyOffsets.add(new Commander.DoublePoint(0, 0));
		this.gh = gh;
	}

	/**
	 * Pops the offset pushed for this item, so its siblings read the parent's offset again.
	 */
	public void postVisit(IDesignItem item)
	{
		this.xyOffsets.remove(this.xyOffsets.size() - 1);
	}
	
	public void preVisit(IDesignItem item)
	{
		try
		{
			// The top of the stack is the parent's offset. The returned offset is pushed for this
			// item's children to read.
			xyOffsets.add(normalizeItemGeometry((IMXMLItem) item, xyOffsets.get(xyOffsets.size() - 1)));
		}
		catch(Exception e)
		{
			// Printing and continuing keeps one failing item from stopping the whole pass.
			e.printStackTrace();
			// Continue anyway, pushing the parent's offset so postVisit stays balanced.
			xyOffsets.add(xyOffsets.get(xyOffsets.size() - 1));
		}
	}

	@SuppressWarnings("cast")
	private Commander.DoublePoint normalizeItemGeometry(IMXMLItem item, Commander.DoublePoint offset)
			throws Exception
	{
		// The mask children inherit the coordinate space of the element they are masking,
		// so compensate for things like stretched contents.
		// Since this is the first pass, we'll just move the children but not change the mask
		// rectangle.
		if(item instanceof IProperty)
		{
			if(item.getName().getName().equals("mask"))
			{
				Object value = ((IProperty) item).getValue();
				if(value instanceof IComponentInstance)
				{
					IComponentInstance maskComponent = (IComponentInstance) value;
					// The mask is expected to be a Group (which has no scaling options)
					assert (maskComponent.getAsClass().equals("spark.components.Group"));
					double x = FCGeometryPropertyManager.getProperty(maskComponent, "x");
					double y = FCGeometryPropertyManager.getProperty(maskComponent, "y");
					double newX = x + offset.x;
					double newY = y + offset.y;
					FCGeometryPropertyManager.setProperty(maskComponent, "x", newX);
					FCGeometryPropertyManager.setProperty(maskComponent, "y", newY);
				}
			}
		}

		// Items without geometry, and those in masks or managed layouts below, pass the parent's
		// offset to their children unchanged.
		if(!gh.canHaveGeometry(item))
		{
			return offset;
		}

		// Items in masks or managed layouts are not normalized.
		if(GeometryManager.isInMaskOrManagedLayout(item))
		{
			return offset;
		}

		IComponentInstance component = (IComponentInstance) item;

		// The remaining code in this function is really to remove the geometry screwiness
		// in non-layout components.
		// Strip off any negligible scaleX/scaleY values
		double scaleX = FCGeometryPropertyManager.getProperty(component, "scaleX");
		// Snaps only within 0.001 of 1: 1.0004 becomes 1.0, while 0.998 stays.
		if(Math.abs(scaleX - 1) < 1e-3)
		{
			FCGeometryPropertyManager.setProperty(component, "scaleX", 1.0);
		}

		double scaleY = FCGeometryPropertyManager.getProperty(component, "scaleY");
		if(Math.abs(scaleY - 1) < 1e-3)
		{
			FCGeometryPropertyManager.setProperty(component, "scaleY", 1.0);
		}

		// Get rid of any negligible rotations
		double rotation = FCGeometryPropertyManager.getProperty(component, "rotation");
		// Java's % keeps the sign of the dividend, so -0.5 and 720.5 both reduce to under 1 and
		// snap to 0, while 359.5 does not.
		if(Math.abs(rotation % 360) < 1)
		{
			FCGeometryPropertyManager.setProperty(component, "rotation", 0.0);
		}

		double x = FCGeometryPropertyManager.getProperty(component, "x");
		double y = FCGeometryPropertyManager.getProperty(component, "y");
		// Every geometry item absorbs the inherited offset. Only a Group then changes what its
		// children inherit.
		double newX = x + offset.x;
		double newY = y + offset.y;

		// Only groups without a transform pass their fractional position down to their
		// children; a transformed group resets the offset.
		if(component.getAsClass().equals("spark.components.Group"))
		{
			if(!GeometryManager.hasRotationOrScaling(component))
			{
				// Floor the position so the group sits on integer boundaries.
				double roundedX = Math.floor(newX);
				// Floor keeps the remainder in [0,1): 10.7 becomes 10 with offset 0.7, and -2.3
				// becomes -3 with offset 0.7.
				double roundedY = Math.floor(newY);
				// The fractional parts become the new offset for the children.
				offset = new Commander.DoublePoint((newX - roundedX), (newY - roundedY));
				newX = roundedX;
				newY = roundedY;
			}
			else
			{
				// The adjustments obtained so far don't propagate down because there is a transform.
				offset = new Commander.DoublePoint(0, 0);
			}
		}

		FCGeometryPropertyManager.setProperty(component, "x", newX);
		FCGeometryPropertyManager.setProperty(component, "y", newY);

		// Remove canonically invalid weight values
		if(!component.isInstanceOf("spark.primitives.Path"))
		{
			IProperty strokeProperty = component.getProperty("stroke");
			if(strokeProperty != null)
			{
				IComponentInstance stroke = (IComponentInstance) strokeProperty.getValue();
				if(stroke != null)
				{
					if(stroke.getProperty("weight") != null)
					{
						double weight = FCGeometryPropertyManager.getProperty(stroke, "weight");
						// Weights under 1 become 1 and others round half up: 0.3 gives 1, 2.5
						// gives 3.
						if(weight < 1.0)
						{
							weight = 1.0;
						}
						else
						{
							weight = Math.round(weight);
						}
						FCGeometryPropertyManager.setProperty(stroke, "weight", weight);
					}
				}
			}
		}

		// Fold a uniform RichText scale into its font size
		if(component.isInstanceOf("spark.components.RichText"))
		{
			if(component.getProperty("fontSize") != null)
			{
				scaleX = FCGeometryPropertyManager.getProperty(component, "scaleX");
				scaleY = FCGeometryPropertyManager.getProperty(component, "scaleY");
				// This runs after the snapping above, so a scale within 0.001 of 1 is already 1.0
				// and leaves fontSize alone. A uniform 1.5 on fontSize 12 gives 18, with both
				// scales reset to 1.
				if(scaleX != 1.0 && Math.abs(scaleX - scaleY) < 1e-3)
				{
					double origFontSize = FCGeometryPropertyManager.getProperty(component,
							"fontSize");
					double newFontSize = origFontSize * scaleX;
					FCGeometryPropertyManager.setProperty(component, "scaleX", 1.0);
					FCGeometryPropertyManager.setProperty(component, "scaleY", 1.0);
					FCGeometryPropertyManager.setProperty(component, "fontSize", newFontSize);
				}
			}
		}
		
		// Runs last, after the new x and y have been written.
		if (component.isInstanceOf("spark.primitives.Path"))
		{
			gh.normalizePath(component);
		}
		else if (component.isInstanceOf("spark.primitives.Line"))
		{
			gh.normalizeLine(component);
		}
		
		return offset;
	}
}
