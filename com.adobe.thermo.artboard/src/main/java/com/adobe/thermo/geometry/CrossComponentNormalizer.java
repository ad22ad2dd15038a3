/*
 * Records the x/y offset of a component file's root and later shifts each instance of that
 * component in another model to cancel it. The "after" runnable reads the root's x and y, and if
 * either is nonzero it stores the negated pair under the file's base name and removes both
 * properties from the root. The "before" runnable walks a model, finds component instances whose
 * namespace equals libraryNamespace and whose name has a stored offset, scales and rotates that
 * offset into the instance's own frame, and passes it to GeometryManager.offsetPosition. Both
 * runnables share componentOffsets, so "after" must run on a component's file before "before" can
 * use that offset.
 */
package com.adobe.thermo.geometry;

import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexide.designitems.surface.Commander;
import com.adobe.flexide.fcproject.FCGeometryPropertyManager;

import java.util.HashMap;
import java.util.Map;

public class CrossComponentNormalizer
{
	public interface INormalizingRunnable {
		void run(IGeometryHelper geometryHelper);
	}

	public class BeforeNormalizeModel implements INormalizingRunnable
	{
		@Override
		public void run(IGeometryHelper geometryHelper)
		{
			// With no recorded offsets no instance can match, so the whole model walk is skipped.
			if (componentOffsets.size() > 0)
			{
				geometryHelper.getModel().visit(
						new IDesignModel.IDesignModelVisitor()
						{
							@Override
							public void preVisit(IDesignItem item)
							{

							}

							@Override
							public void postVisit(IDesignItem item)
							{
								// All work happens in postVisit, and preVisit is left empty.
								if (item instanceof IComponentInstance)
								{
									IComponentInstance componentInstance = (IComponentInstance) item;
									XMLName componentName = componentInstance.getName();
									// Only instances from the library namespace are shifted; their
									// local name is the key that the "after" runnable stored from
									// the file name.
									if (componentName.getXmlNamespace().equals(libraryNamespace))
									{
										Commander.DoublePoint loc = componentOffsets.get(componentName.getName());
										if (loc != null)
										{
											try
											{
												// Factor is computed by compensating for the object's scale.
												double factorX = FCGeometryPropertyManager.getProperty(componentInstance, "scaleX");
												double factorY = FCGeometryPropertyManager.getProperty(componentInstance, "scaleY");
												// Example: a stored offset of (-10, -20) with scaleX
												// 2 and scaleY 0.5 becomes (-20, -10).
												loc = new Commander.DoublePoint(loc.x * factorX, loc.y * factorY);
												// Rotate to the object's angle.
												double rotation = FCGeometryPropertyManager.getProperty(componentInstance, "rotation");
												if (rotation != 0)
												{
													double rotatedLocX;
													double rotatedLocY;
													// Degrees are turned into radians for a standard 2D
													// rotation. Example: at rotation 90, (-20, -10)
													// becomes (10, -20).
													double theta = 2 * Math.PI * rotation / 360;
													double cos_theta = Math.cos(theta);
													double sin_theta = Math.sin(theta);

													rotatedLocX = loc.x * cos_theta - loc.y * sin_theta;
													rotatedLocY = loc.x * sin_theta + loc.y * cos_theta;
													loc = new Commander.DoublePoint(rotatedLocX, rotatedLocY);
												}
												GeometryManager.offsetPosition(componentInstance, loc);
											}
											catch (ModelEditException e)
											{
												// A failed edit is printed, and the walk goes on to
												// the next item.
												e.printStackTrace();
											}
										}
									}
								}
							}
						});
			}
		}
	}

	public class AfterNormalizeModel implements INormalizingRunnable
	{
		@Override
		public void run(IGeometryHelper geometryHelper)
		{
			IMXMLItem root = geometryHelper.getModel().getRoot();

			if (root instanceof IComponentInstance)
			{
				IComponentInstance rootInstance = (IComponentInstance) root;
				Double locX = FCGeometryPropertyManager.getProperty(rootInstance, "x");
				Double locY = FCGeometryPropertyManager.getProperty(rootInstance, "y");

				// A root already at (0, 0) records nothing and keeps its properties.
				if ((locX != 0) || (locY != 0))
				{
					// The key is the file name without its extension, so a file named Card.mxml
					// gives "Card", which matches the component's local name in other models.
					String componentName = geometryHelper.getModel().getTextProvider().getFile().getFullPath()
							.removeFileExtension().lastSegment();
					// The offset is stored negated so that it cancels the root's displacement.
					// Example: a root at (15, 5) stores (-15, -5).
					componentOffsets.put(componentName, new Commander.DoublePoint(-locX, -locY));

					try
					{
						// Both properties are cleared, so the root no longer carries the offset
						// that is now kept in the map.
						FCGeometryPropertyManager.removeProperty(rootInstance, "x");
						FCGeometryPropertyManager.removeProperty(rootInstance, "y");
					}
					catch (ModelEditException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

	}


	public CrossComponentNormalizer(String libraryNamespace)
	{
		this.libraryNamespace = libraryNamespace;
	}


	/**
	 * Inner-class instances, so both runnables read and write this normalizer's componentOffsets
	 * and libraryNamespace.
	 */
	public INormalizingRunnable before =  new BeforeNormalizeModel();

	public INormalizingRunnable after = new AfterNormalizeModel();

	/**
	 * Keyed by component base name; "after" fills it and "before" reads it. Nothing here clears
	 * it, and a later "after" run on the same name overwrites the earlier entry.
	 */
	private Map<String, Commander.DoublePoint>	componentOffsets		= new HashMap<String, Commander.DoublePoint>();
	private String libraryNamespace;

}
