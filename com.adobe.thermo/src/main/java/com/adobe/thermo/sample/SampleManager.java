package com.adobe.thermo.sample;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexide.designitems.utils.FloatRectangle;
import com.adobe.thermo.batching.EditBatchingManager;
import com.adobe.thermo.geometry.GeometryManager;
import com.adobe.thermo.geometry.IGeometryHelper;

import java.awt.geom.Point2D;
import java.util.List;

/**
 *          A class that performs calculations for the sample panel
 */
public class SampleManager
{
	public static SampleManager getInstance()
	{
		return _instance;
	}
	private static SampleManager _instance = new SampleManager();
	
	private SampleManager()
	{
	}
	
	/*
	 * Called by the data model to check that exactly two visual components of the same model
	 * are selected.
	 */
	public boolean isTwoVisualComponents(List<? extends IInstance> items)
	{
		if (items.size() == 2)
		{
			IInstance item1 = items.get(0);
			IInstance item2 = items.get(1);
			
			if (item1.getModel() == item2.getModel())
				if (item1 instanceof IComponentInstance && item2 instanceof IComponentInstance)
					if (((IComponentInstance)item1).isVisual() && ((IComponentInstance)item2).isVisual())
						return true;
		}
		return false;
	}
	
	/**
	 * @precond Invoked when exactly 2 items are selected; 
	 * 			both items are of the same model and both are visual
	 * @return The angle of the line joining the 2 items with respect to the horizontal
	 *         Undefined; this function always returns 0.
	 */
	public double calcAngle(IComponentInstance item1, IComponentInstance item2)
	{
		assert (item1.getModel() == item2.getModel() && item1.isVisual() && item2.isVisual());
		return 0.0;
	}
	
	/**
	 * @precond Invoked when exactly 2 items are selected; 
	 * 			both items are of the same model and both are visual
	 * @return The distance between the centers of the 2 items
	 */
	public int calcDistance(IComponentInstance item1, IComponentInstance item2)
	{
		assert (item1.getModel() == item2.getModel() && item1.isVisual() && item2.isVisual());
		
		// One helper measures both items, so both centers are in the same onscreen coordinate
		// space.
		IGeometryHelper gh = GeometryManager.newOnscreenGeometryHelper(item1.getModel());
		Point2D.Float center1 = gh.getVisualBounds(item1).getCenter();
		Point2D.Float center2 = gh.getVisualBounds(item2).getCenter();
		gh.dispose();
		
		double dx = center1.x - center2.x;
		double dy = center1.y - center2.y;
		
		// Example: centers at (0,0) and (30,40) give sqrt(900 + 1600) = 50. The result is rounded
		// to the nearest int.
		return (int) Math.round(Math.sqrt(dx*dx + dy*dy));
	}
	
	/**
	 * @precond Invoked when exactly 2 items are selected; 
	 * 			both items are of the same model and both are visual
	 */
	public void moveCloser(IComponentInstance item1, IComponentInstance item2) throws ModelEditException
	{
		assert (item1.getModel() == item2.getModel() && item1.isVisual() && item2.isVisual());
		
		// The outer batch is always closed in the finally block below, even if an edit throws.
		EditBatchingManager.getInstance().editBatchBegin();
		try
		{
			IGeometryHelper gh = GeometryManager.newOnscreenGeometryHelper(item1.getModel());
			
			FloatRectangle bounds1 = gh.getVisualBounds(item1);
			FloatRectangle bounds2 = gh.getVisualBounds(item2);
			Point2D.Float center1 = bounds1.getCenter();
			Point2D.Float center2 = bounds2.getCenter();
			
			// dx and dy are half the center gaps, then signed toward the other item. Example:
			// center x values of 100 and 20 give dx = -40. item1 then moves by -20 and item2 by
			// +20, and the 80 gap becomes 40.
			double dx = Math.abs(center1.x - center2.x) / 2;
			double dy = Math.abs(center1.y - center2.y) / 2;
			
			if (center1.x > center2.x)
				dx = -dx;
			if (center1.y > center2.y)
				dy = -dy;
			
			// The model's own edit batch is nested inside the outer batch and is ended in its own
			// finally block.
			gh.getModel().beginEditBatch();
			try
			{
				gh.setActualPosition(item1, bounds1.x + dx/2, bounds1.y + dy/2);
				gh.setActualPosition(item2, bounds2.x - dx/2, bounds2.y - dy/2);
			}
			finally
			{
				gh.getModel().endEditBatch();
			}
			gh.dispose();
		}
		finally
		{
			EditBatchingManager.getInstance().editBatchEnd();
		}
	}
}
