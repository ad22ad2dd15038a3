/*
 * Keeps the ruler, grid and guide settings for the art board's design surfaces, along with lists
 * of guide positions keyed by surface root item. The display settings are read from and written to
 * the Eclipse preference store. Guide positions are stored as Guide tags, each with an x or y
 * attribute, under the private tag of the root item's model (the base model when that model is
 * stateful). Player events reach the maps through GuideCallbacks and are written to the model by
 * commitGuideChanges. The isUpdating flag stops every save while updateSurfaceGuideSettings
 * reloads everything into a surface.
 */
package com.adobe.thermo.artboard;

import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.designmodel.DesignModelEvent;
import com.adobe.flexbuilder.designmodel.IDesignModelListener;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.ITag;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.util.Pair;
import com.adobe.flexide.designitems.surface.DesignSurface;
import com.adobe.flexide.playerview.IPlayerListener;
import com.adobe.thermo.application.actions.ThermoActionManager;
import com.adobe.thermo.core.workspace.IDesignStackFrame;
import com.adobe.thermo.core.workspace.IDesignStackListener;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.preferences.ThermoPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;

public class ArtBoardGuidesManager
{
	// **********************
	// * Members
	// **********************
	
	private boolean myRulersVisible = true;
	/**
	 * These flags mirror both the surface state and the check state of the matching menu actions.
	 * loadGridSettings and loadGuideSettings overwrite them from preferences.
	 */
	private boolean myGridVisible = false;
	private boolean mySnapToGrid = false;
	private boolean myGuidesVisible = true;
	private boolean mySnapToGuides = true;
	private boolean myGuidesLocked = false;	
	
	/**
	 * Grid cell size along x and y. It is stored as a single Point preference, with x holding the
	 * horizontal spacing.
	 */
	private int myGridXSpacing = 20;
	private int myGridYSpacing = 20;
	/**
	 * Colors are packed 0xRRGGBB ints. loadGridSettings and loadGuideSettings build them from an
	 * RGB preference, and the save methods split them back into one.
	 */
	private int myGridColor = 0x00999999;
	private double myGridAlpha = 1.0;
	private boolean myGridDotted = true;
	
	private int myGuideColor = 0x0000FF00;
	private double myGuideAlpha = 1.0;
	private boolean myGuideDotted = false;	
	
	/**
	 * This is true only inside updateSurfaceGuideSettings. While it is set, the setters still
	 * update the surface but do not save. saveGuideLocations, saveGridSettings and
	 * saveGuideSettings also do nothing, so reloading never writes values back.
	 */
	private boolean isUpdating = false;
	
	/**
	 * Vertical lists hold x positions and horizontal lists hold y positions, matching the
	 * attribute createGuideTag writes. A list may hold duplicates. guideRemoved takes out only the
	 * first match.
	 */
	private Map<IMXMLItem, List<Integer>> myHGuides = new HashMap<IMXMLItem, List<Integer>>();
	private Map<IMXMLItem, List<Integer>> myVGuides = new HashMap<IMXMLItem, List<Integer>>();
	
	/**
	 * Created lazily by getInstance. The constructor registers the design stack listener once for
	 * the whole application.
	 */
	private static ArtBoardGuidesManager _instance = null;
	
	/**
	 * A tag counts as a guide only if both the namespace and the local name match. Loading and
	 * removing guide tags both use this test.
	 */
	private final static String kNamespace = "http://ns.adobe.com/flashcatalyst/2009";
	private final static String kGuideItemName = "Guide";
	private final static String kXLocationAttributeName = "x";
	private final static String kYLocationAttributeName = "y";
	
	// **********************
	// * IDesignModelListener
	// **********************
	
	private IDesignModelListener changeListener = new IDesignModelListener()
	{
		public void modelAboutToBeChanged(DesignModelEvent inEvent)
		{
		}
		
		// This listener is attached to a model only by saveGuideLocations. Deleted items first
		// have their guide entries purged. The active surface is then rebuilt from the model,
		// because any edit may have changed the stored guide tags.
		public void modelChanged(DesignModelEvent inEvent)
		{
			for (DesignModelEvent.ItemEvent itemEvent : inEvent.getItems())
			{
				if (itemEvent.type == DesignModelEvent.Type.DELETE)
				{
					if (itemEvent.item instanceof IMXMLItem)
					{
						purgeGuides((IMXMLItem)itemEvent.item);
					}
				}
			}
			
			// force a rebuild (node has likely changed)
			DesignSurface surface = ArtBoardGuidesManager.this.getActiveSurface();
			if (surface != null)
			{
				ArtBoardGuidesManager.this.rebuildSurfaceGuideLocations(surface);
			}
		}		
	};
	
	// **********************
	// * IDesignStackListener
	// **********************
	
	private IDesignStackListener stackListener = new IDesignStackListener()
	{
		public void framePushed(IDesignStackFrame inFrame)
		{
		}
		
		// Only the entries keyed by the popped model's root item are dropped. Keys for other items
		// of the same model stay in the maps.
		public void framePopped(IDesignStackFrame inFrame)
		{
			IMXMLModel model = inFrame.getModel();
			if (model != null)
			{
				IMXMLItem rootItem = model.getRoot();
				// if the design stack frame is closing, remove the guides for the associated model
				if (myHGuides.containsKey(rootItem))
				{
					myHGuides.remove(rootItem);
				}
				if (myVGuides.containsKey(rootItem))
				{
					myVGuides.remove(rootItem);
				}
			}
		}
	};	
	
	// **********************
	// * Construction
	// **********************
	
	private ArtBoardGuidesManager()
	{
		WorkspaceManager.getInstance().getDesignStack().addListener(stackListener);
	}
	
	/**
	 * Returns the single shared manager. The stack listener is registered when the first call
	 * constructs it.
	 */
	public static ArtBoardGuidesManager getInstance()
	{
		if (_instance == null)
		{
			_instance = new ArtBoardGuidesManager();
		}
		return _instance;
	}
	
	/**
	 * Walks both maps through their entry-set iterators, so entries can be removed during the loop
	 * without a concurrent modification error.
	 */
	private void purgeGuides(IMXMLItem inItem)
	{
		// remove all guides whose root is the given item or shares its base item
		IMXMLItem baseItem = StatefulMXMLModelFactory.getBaseItem(inItem);
		
		// check all vertical guides
		if (myVGuides != null)
		{
			Iterator<Map.Entry<IMXMLItem, List<Integer>>> iterator = myVGuides.entrySet().iterator();
		    while (iterator.hasNext())
		    {
		    	IMXMLItem guidesRoot = iterator.next().getKey();
		    	IMXMLItem baseGuidesRoot = StatefulMXMLModelFactory.getBaseItem(guidesRoot);
				// Both checks compare identity. An entry is removed if its key is the deleted item
				// itself, or if its key resolves to the same base item as the deleted one.
				if (baseGuidesRoot == baseItem || guidesRoot == inItem)
				{
			        iterator.remove();
				}
		    }	
		}
		// check all horizontal guides
		if (myHGuides != null)
		{
			Iterator<Map.Entry<IMXMLItem, List<Integer>>> iterator = myHGuides.entrySet().iterator();
			while (iterator.hasNext())
			{
		    	IMXMLItem guidesRoot = iterator.next().getKey();
		    	IMXMLItem baseGuidesRoot = StatefulMXMLModelFactory.getBaseItem(guidesRoot);
				if (baseGuidesRoot == baseItem || guidesRoot == inItem)
				{
			        iterator.remove();
				}
		    }
		}
	}
	
	/**
	 * First reloads the maps from the model. It then copies each list for the surface root and
	 * empties the list while keeping its key. Next it clears the surface and calls createGuideAt
	 * once per copied position. If the surface has no root item, nothing is restored and the
	 * surface is left with no guides.
	 */
	private void rebuildSurfaceGuideLocations(DesignSurface inSurface)
	{
		IMXMLItem surfaceRoot = getGuidesItem(inSurface);
		Integer[] hGuidesToRestore = null;
		Integer[] vGuidesToRestore = null;
		
		// reload the guide info
		loadGuideLocations(inSurface);
		
		// take the reloaded guides; they are added back as the surface recreates them
		if (surfaceRoot != null)
		{
			if (myHGuides.containsKey(surfaceRoot))
			{
				hGuidesToRestore = myHGuides.get(surfaceRoot).toArray(new Integer[0]);
				myHGuides.get(surfaceRoot).clear();
			}
			if (myVGuides.containsKey(surfaceRoot))
			{
				vGuidesToRestore = myVGuides.get(surfaceRoot).toArray(new Integer[0]);
				myVGuides.get(surfaceRoot).clear();
			}
		}
		
		// now rebuild the surface to match what was just reloaded
		inSurface.removeAllGuides();
		if (hGuidesToRestore != null)
		{
			for (int i = 0; i < hGuidesToRestore.length; i++)
			{
				// The second argument is the vertical flag: horizontal guides pass false and
				// vertical guides pass true.
				inSurface.createGuideAt(hGuidesToRestore[i], false);
			}
		}
		if (vGuidesToRestore != null)
		{
			for (int i = 0; i < vGuidesToRestore.length; i++)
			{
				inSurface.createGuideAt(vGuidesToRestore[i], true);
			}
		}		
	}
	
	// **********************
	// * Methods
	// **********************
	
	public void artBoardPlayerCreated()
	{
		// Each call registers a new GuideCallbacks with the current art board's player listener
		// host, routing the player's guide events into this manager.
		ArtBoardPart.getCurrentInstance().getPlayerListenerHost().addPlayerListener(new GuideCallbacks());
	}
	
	/**
	 * Order matters. Guides are rebuilt from the model first. Grid preferences are then loaded and
	 * pushed to the surface, then guide and ruler preferences, and finally the menu actions are
	 * checked to match. The surface setters are called directly, and isUpdating blocks any save
	 * that could be triggered along the way.
	 */
	public void updateSurfaceGuideSettings(DesignSurface inSurface)
	{
		// reset to guides for this surface -- then reload all the settings
		isUpdating = true;
		// The finally block clears isUpdating even if a step throws, so later setter calls still
		// persist their values.
		try
		{			
			rebuildSurfaceGuideLocations(inSurface);
			
			loadGridSettings(inSurface);
			inSurface.setGridVisible(myGridVisible);
			inSurface.setSnapToGrid(mySnapToGrid);
			inSurface.setGridSpacing(myGridXSpacing, myGridYSpacing);
			inSurface.setGridProperties(myGridColor, myGridAlpha, myGridDotted);
			
			loadGuideSettings(inSurface);
			inSurface.setGuidesVisible(myGuidesVisible);
			// Snapping is applied only while guides are shown. For example, snap true with guides
			// hidden gives the surface false, while the SnapToGuides action stays checked.
			inSurface.setSnapToGuides(mySnapToGuides && myGuidesVisible);
			inSurface.setGuidesLocked(myGuidesLocked);
			inSurface.setGuideProperties(myGuideColor, myGuideAlpha, myGuideDotted);
			inSurface.setRulersVisible(myRulersVisible);
			
			ThermoActionManager.getAction("com.adobe.thermo.guides.ShowRulers").setChecked(myRulersVisible);
			ThermoActionManager.getAction("com.adobe.thermo.guides.ShowGrid").setChecked(myGridVisible);
			ThermoActionManager.getAction("com.adobe.thermo.guides.SnapToGrid").setChecked(mySnapToGrid);
			ThermoActionManager.getAction("com.adobe.thermo.guides.ShowGuides").setChecked(myGuidesVisible);
			ThermoActionManager.getAction("com.adobe.thermo.guides.SnapToGuides").setChecked(mySnapToGuides);
			ThermoActionManager.getAction("com.adobe.thermo.guides.LockGuides").setChecked(myGuidesLocked);
		}
		finally
		{
			isUpdating = false;
		}
	}
	
	// guide appearance accessors
	public void setGuideProperties(int inColor, double inAlpha, boolean inDotted)
	{
		// The new values are applied to the active surface and saved only when a surface exists.
		// With no active surface they live only in these fields, and the next
		// updateSurfaceGuideSettings replaces them from preferences.
		myGuideColor = inColor;
		myGuideAlpha = inAlpha;
		myGuideDotted = inDotted;
		
		if (getActiveSurface() != null)
		{
			getActiveSurface().setGuideProperties(myGuideColor, myGuideAlpha, myGuideDotted);
			if (!isUpdating)
			{
				saveGuideSettings(getActiveSurface());
			}
		}
	}
	
	public int getGuideColor()
	{
		return myGuideColor;
	}
	public double getGuideAlpha()
	{
		return myGuideAlpha;
	}	
	public boolean getGuideDotted()
	{
		return myGuideDotted;
	}
	
	// grid appearance accessors
	public void setGridProperties(int inColor, double inAlpha, boolean inDotted)
	{
		// Same pattern as setGuideProperties, but persisted through saveGridSettings, which
		// rewrites every grid preference, including visibility, snapping and spacing.
		myGridColor = inColor;
		myGridAlpha = inAlpha;
		myGridDotted = inDotted;
		
		if (getActiveSurface() != null)
		{
			getActiveSurface().setGridProperties(myGridColor, myGridAlpha, myGridDotted);
			if (!isUpdating)
			{
				saveGridSettings(getActiveSurface());
			}
		}
	}	
	public int getGridColor()
	{
		return myGridColor;
	}
	public double getGridAlpha()
	{
		return myGridAlpha;
	}
	public boolean getGridDotted()
	{
		return myGridDotted;
	}
	
	// grid spacing accessors
	public void setGridSpacing(int inXSpacing, int inYSpacing)
	{
		// Applies the spacing to the active surface and saves all grid preferences unless a reload
		// is in progress.
		myGridXSpacing = inXSpacing;
		myGridYSpacing = inYSpacing;
		
		if (getActiveSurface() != null)
		{
			getActiveSurface().setGridSpacing(myGridXSpacing, myGridYSpacing);
			if (!isUpdating)
			{
				saveGridSettings(getActiveSurface());
			}
		}
	}
	public int getGridXSpacing()
	{
		return myGridXSpacing;
	}
	public int getGridYSpacing()
	{
		return myGridYSpacing;
	}
	
	// rulers accessors
	public void setRulersVisible(boolean inVisible)
	{
		// Ruler visibility is persisted by saveGuideSettings, not by a separate ruler save. The
		// menu action is checked even when no surface is active.
		myRulersVisible = inVisible;
		
		if (getActiveSurface() != null)
		{
			getActiveSurface().setRulersVisible(myRulersVisible);
			if (!isUpdating)
			{
				saveGuideSettings(getActiveSurface());
			}
		}
		
		ThermoActionManager.getAction("com.adobe.thermo.guides.ShowRulers").setChecked(myRulersVisible);		
	}
	
	public boolean getRulersVisible()
	{
		return myRulersVisible;
	}
	
	// grid accessors
	public void setGridVisible(boolean inVisible)
	{
		// Saves through saveGridSettings. The ShowGrid action is updated whether or not a surface
		// is active.
		myGridVisible = inVisible;
		
		if (getActiveSurface() != null)
		{
			getActiveSurface().setGridVisible(myGridVisible);
			if (!isUpdating)
			{
				saveGridSettings(getActiveSurface());
			}
		}
		
		ThermoActionManager.getAction("com.adobe.thermo.guides.ShowGrid").setChecked(myGridVisible);
	}	
	public boolean getGridVisible()
	{
		return myGridVisible;
	}
	
	public void setSnapToGrid(boolean inSnap)
	{
		// Saves through saveGridSettings and keeps the SnapToGrid action in step with the field.
		mySnapToGrid = inSnap;
		
		if (getActiveSurface() != null)
		{
			getActiveSurface().setSnapToGrid(inSnap);
			if (!isUpdating)
			{
				saveGridSettings(getActiveSurface());
			}
		}
		
		ThermoActionManager.getAction("com.adobe.thermo.guides.SnapToGrid").setChecked(mySnapToGrid);
	}		
	public boolean getSnapToGrid()
	{
		return mySnapToGrid;
	}	
	
	// guides accessors
	public void setGuidesVisible(boolean inVisible)
	{
		// Snapping is also reapplied as visible AND snap. Hiding guides turns snapping off on the
		// surface but keeps mySnapToGuides, so showing them again restores it.
		myGuidesVisible = inVisible;
		
		if (getActiveSurface() != null)
		{
			getActiveSurface().setGuidesVisible(inVisible);
			getActiveSurface().setSnapToGuides(inVisible && mySnapToGuides);
			if (!isUpdating)
			{
				saveGuideSettings(getActiveSurface());
			}
		}
		
		ThermoActionManager.getAction("com.adobe.thermo.guides.ShowGuides").setChecked(myGuidesVisible);
	}	
	public boolean getGuidesVisible()
	{
		return myGuidesVisible;
	}
	public void setSnapToGuides(boolean inSnap)
	{
		// The surface gets snap only while guides are visible, but the field and the action keep
		// the requested value.
		mySnapToGuides = inSnap;
		
		if (getActiveSurface() != null)
		{
			getActiveSurface().setSnapToGuides(inSnap && myGuidesVisible);
			if (!isUpdating)
			{
				saveGuideSettings(getActiveSurface());
			}
		}
		
		ThermoActionManager.getAction("com.adobe.thermo.guides.SnapToGuides").setChecked(mySnapToGuides);
	}	
	public boolean getSnapToGuides()
	{
		return mySnapToGuides;
	}	
	public void setGuidesLocked(boolean inLocked)
	{
		// Saved with the guide settings and reflected in the LockGuides action.
		myGuidesLocked = inLocked;
		
		if (getActiveSurface() != null)
		{
			getActiveSurface().setGuidesLocked(inLocked);
			if (!isUpdating)
			{
				saveGuideSettings(getActiveSurface());
			}
		}
		
		ThermoActionManager.getAction("com.adobe.thermo.guides.LockGuides").setChecked(myGuidesLocked);
	}	
	public boolean getGuidesLocked()
	{
		return myGuidesLocked;
	}	
	
	// guide instance methods
	public void removeAllGuides()
	{
		// Drops both map entries for the active root before clearing the surface, then commits.
		// With no entries left, hasGuides is false, so no private tag is created and any existing
		// guide tags are removed.
		if (getActiveSurface() != null)
		{
			myHGuides.remove(getActiveGuidesItem());
			myVGuides.remove(getActiveGuidesItem());
			getActiveSurface().removeAllGuides();
			
			commitGuideChanges();
		}
	}
	/**
	 * Appends the location to the active root's list, creating the list on first use. The change
	 * stays in memory until commitGuideChanges. Calls made with no active surface are ignored.
	 */
	public void guideAdded(int inLocation, boolean inVertical)
	{
		IMXMLItem activeSurfaceRoot = getActiveGuidesItem();
		
		if (activeSurfaceRoot != null)
		{
			List<Integer> guides = null;
			if (inVertical)
			{
				if (myVGuides.containsKey(activeSurfaceRoot))
				{
					guides = myVGuides.get(activeSurfaceRoot);
				}
				else
				{
					guides = new ArrayList<Integer>();
					myVGuides.put(activeSurfaceRoot, guides);
				}
			}
			else
			{
				if (myHGuides.containsKey(activeSurfaceRoot))
				{
					guides = myHGuides.get(activeSurfaceRoot);
				}
				else
				{
					guides = new ArrayList<Integer>();
					myHGuides.put(activeSurfaceRoot, guides);
				}
			}
			if (guides != null)
			{
				guides.add(inLocation);
			}
		}
	}	
	/**
	 * If the old location is not found, the new one is still added. For example, moving from 40
	 * when only 10 is stored leaves [10, 60]. A moved guide ends up at the end of its list.
	 */
	public void guideChanged(int inOldLocation, int inNewLocation, boolean inVertical)
	{
		// guide changes handled as a removal and then addition
		guideRemoved(inOldLocation, inVertical);
		guideAdded(inNewLocation, inVertical);
	}
	/**
	 * indexOf compares boxed values with equals, so it finds the first equal position. If the
	 * active root has no list, nothing happens.
	 */
	public void guideRemoved(int inLocation, boolean inVertical)
	{
		IMXMLItem activeSurfaceRoot = getActiveGuidesItem();
		
		if (activeSurfaceRoot != null)
		{
			List<Integer> guides = null;
			if (inVertical)
			{
				if (myVGuides.containsKey(activeSurfaceRoot))
				{
					guides = myVGuides.get(activeSurfaceRoot);
				}
			}
			else
			{
				if (myHGuides.containsKey(activeSurfaceRoot))
				{
					guides = myHGuides.get(activeSurfaceRoot);
				}
			}
			if (guides != null)
			{
				int index = guides.indexOf(inLocation);
				if (index >= 0)
				{
					// remove(int) removes by index. Passing the boxed location would select
					// remove(Object) instead.
					guides.remove(index);
				}
			}
		}
	}
	/**
	 * Writes the active surface's guides into its storage model. Nothing is written when no
	 * surface is active (the model is null) or while isUpdating is set.
	 */
	public void commitGuideChanges()
	{
		saveGuideLocations(getActiveSurface());
	}	
	/**
	 * Shifts every vertical guide of the given root by the x delta and every horizontal guide by
	 * the y delta. For example, x guides [10, 50] with an x delta of -5 become [5, 45]. The result
	 * is saved at once to that root's own base model, even when it is not the active surface.
	 */
	public void adjustGuidesForOriginChange(IMXMLItem inRootItem, int inXDelta, int inYDelta)
	{
		if (inRootItem != null)
		{
			List<Integer> guides = null;
			boolean adjustedGuides = false;
			
			if (myVGuides.containsKey(inRootItem))
			{
				guides = myVGuides.get(inRootItem);				
				ListIterator<Integer> iter = guides.listIterator();
				while (iter.hasNext())
				{
					Integer i = iter.next();					
					iter.set(i + (int)inXDelta);
				}
				adjustedGuides = true;
			}
			if (myHGuides.containsKey(inRootItem))
			{
				guides = myHGuides.get(inRootItem);				
				ListIterator<Integer> iter = guides.listIterator();
				while (iter.hasNext())
				{
					Integer i = iter.next();
					iter.set(i + (int)inYDelta);
				}
				adjustedGuides = true;
			}
			
			// save the adjusted guides right away into the model of the given root item
			if (adjustedGuides)
			{
				IMXMLModel modelForSaving = getModelFromRootItem(inRootItem);
				saveGuideLocations(modelForSaving, inRootItem);
			}
		}
	}
	
	// **********************
	// * Utility Methods
	// **********************

	private IMXMLItem getGuidesItem(DesignSurface inSurface)
	{
		// Returns null for a null surface, which makes the callers skip their work.
		IMXMLItem result = null;
		if (inSurface != null)
		{
			result = inSurface.getRootItem();
		}		
		return result;
	}
	
	private IMXMLItem getActiveGuidesItem()
	{
		return getGuidesItem(getActiveSurface());
	}
	
	/**
	 * Returns null when there is no current art board part. Every setter checks this before
	 * touching a surface.
	 */
	private DesignSurface getActiveSurface()
	{
		if (ArtBoardPart.getCurrentInstance() != null)
		{
			return ArtBoardPart.getCurrentInstance().getActiveSurface();
		}
		return null;
	}
	
	/**
	 * Matches on namespace and local name only. It is called on the private item before guides are
	 * rewritten, so no stale tags survive.
	 */
	private void removeGuideTags(IMXMLItem inRootItem)
		throws ModelEditException
	{
		List<? extends IMXMLItem> children = inRootItem.getNonAttributeChildren();
		for (IMXMLItem item : children)
		{
			if (item.getName().getXmlNamespace().equals(kNamespace) && item.getName().getName().equals(kGuideItemName))
			{
				item.remove();
			}
		}
	}
	
	/**
	 * Vertical guides get an x attribute and horizontal guides get a y attribute. For example, a
	 * vertical guide at 120 gets x set to "120". If no tag is created, null is returned and no
	 * attribute is set.
	 */
	private ITag createGuideTag(IMXMLItem inRootItem, int inLocation, boolean inVertical)
		throws ModelEditException
	{
		// create a new tag in the specified namespace with the specified name
		ITag result = inRootItem.getTag().newChildTag(new XMLName(kNamespace, kGuideItemName), null, 1);
		
		if (result != null)
		{
			result.setAttribute(inVertical ? kXLocationAttributeName : kYLocationAttributeName, Integer.toString(inLocation));
		}
		
		return result;
	}

	/**
	 * A stateful model is replaced by its base model, so guide tags are read from and written to
	 * the base model rather than the item's own model.
	 */
	private IMXMLModel getModelFromRootItem(IMXMLItem inRootItem)
	{
		IMXMLModel result = null;
		if (inRootItem != null)
		{
			result = inRootItem.getModel();
			
			if (result instanceof IStatefulMXMLModel)
			{
				// get the baseModel
				result = ((IStatefulMXMLModel)result).getBaseModel();
			}
		}
		
		return result;
	}
	
	private IMXMLModel getModelFromSurface(DesignSurface inSurface)
	{
		return getModelFromRootItem(getGuidesItem(inSurface));
	}
	
	/**
	 * The single place that decides which model stores guides. Both loading and saving go through
	 * it.
	 */
	private IMXMLModel getModelForGuidesStorage(DesignSurface inSurface)
	{
		return getModelFromSurface(inSurface);
	}
	
	/**
	 * Returns (found, value). For example, x "12" gives (true, 12), while a missing attribute or x
	 * "abc" gives (false, 0). The 0 is never used when found is false.
	 */
	private Pair<Boolean, Integer> getGuideLocation(ITag inGuideTag, String inLocationName)
	{
		boolean foundLocation = false;
		int location = 0;
		
		try
		{
			String locationString = inGuideTag.getAttributeStringValue(inLocationName);
			if (locationString != null)
			{
				location = Integer.parseInt(locationString);
				foundLocation = true;
			}
		}
		catch (NumberFormatException e)
		{
			foundLocation = false;
		}
		
		return new Pair<Boolean, Integer>(foundLocation, location);		
	}
	
	/**
	 * The model comes from inSurface, but the lists are keyed by the active surface's root. Each
	 * direction's list is replaced as a whole, and the entry is dropped when the model stores no
	 * guides for that direction. If there is no storage model, the maps are left untouched.
	 */
	private void loadGuideLocations(DesignSurface inSurface)
	{
		// get the model for guide storage
		IMXMLModel surfaceModel = getModelForGuidesStorage(inSurface);
		if (surfaceModel != null)
		{
			IMXMLItem privateItem = surfaceModel.getPrivateTag();
			// get the active (sub)root item
			IMXMLItem activeSurfaceRoot = getActiveGuidesItem();
			
			if ((privateItem != null) && (activeSurfaceRoot != null))
			{			
				// get the children of the private item
				List<? extends IMXMLItem> children = privateItem.getNonAttributeChildren();
				
				List<Integer> hGuides = null;
				List<Integer> vGuides = null;
				for (IMXMLItem item : children)
				{
					if (item instanceof ITag)
					{
						// get only the guide items from the correct namespace
						if (((ITag)item).getName().getXmlNamespace().equals(kNamespace) && 
							(((ITag)item).getName().getName().equals(kGuideItemName)))
						{
							ITag tag = (ITag)item;		
							// get the values of the x and y guide locations
							Pair<Boolean, Integer> xLocation = getGuideLocation(tag, kXLocationAttributeName);
							Pair<Boolean, Integer> yLocation = getGuideLocation(tag, kYLocationAttributeName);						

							// add a guide for each one based on it's direction of x or y
							if ((Boolean)xLocation.getLeft())
							{
								if (vGuides == null)
								{
									vGuides = new ArrayList<Integer>();
								}
								vGuides.add(xLocation.getRight());
							}
							else
							{
								if ((Boolean)yLocation.getLeft())
								{
									if (hGuides == null)
									{
										hGuides = new ArrayList<Integer>();
									}
									hGuides.add(yLocation.getRight());
								}
							}
						}
					}
				}
				
				// add the guides to the map by (sub)root item
				if (vGuides != null)
				{
					myVGuides.put(activeSurfaceRoot, vGuides);
				}
				else
				{
					// no vguides stored for this surface, drop any previously held ones
					if (myVGuides.containsKey(activeSurfaceRoot))
					{
						myVGuides.remove(activeSurfaceRoot);
					}
				}
				if (hGuides != null)
				{
					myHGuides.put(activeSurfaceRoot, hGuides);
				}
				else
				{
					// no hguides stored for this surface, drop any previously held ones
					if (myHGuides.containsKey(activeSurfaceRoot))
					{
						myHGuides.remove(activeSurfaceRoot);
					}
				}
			}
			else
			{
				// no private item: remove any guides previously associated with this (sub)root item
				if (activeSurfaceRoot != null)
				{
					if (myHGuides.containsKey(activeSurfaceRoot))
					{
						myHGuides.remove(activeSurfaceRoot);
					}
					if (myVGuides.containsKey(activeSurfaceRoot))
					{
						myVGuides.remove(activeSurfaceRoot);
					}
				}
			}
		}		
	}
	
	/**
	 * An entry with an empty list still counts. A list emptied by rebuildSurfaceGuideLocations can
	 * therefore make saveGuideLocations create the private tag.
	 */
	private boolean hasGuides(IMXMLItem inRootItem)
	{
		if ((myVGuides.containsKey(inRootItem)) || (myHGuides.containsKey(inRootItem)))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Resolves the storage model and root for the surface. Either may be null, and the overload
	 * handles that.
	 */
	private void saveGuideLocations(DesignSurface inSurface)
	{
		IMXMLModel surfaceModel = getModelForGuidesStorage(inSurface);
		IMXMLItem surfaceRoot = getGuidesItem(inSurface);
		saveGuideLocations(surfaceModel, surfaceRoot);
	}
	
	/**
	 * The change listener is detached during the batch so this method's own edits do not trigger
	 * modelChanged and rebuild the surface. The finally block re-adds it, which is also how the
	 * listener first gets attached to a model. All guide tags are removed and then rewritten,
	 * vertical first.
	 */
	private void saveGuideLocations(IMXMLModel inForModel, IMXMLItem inForRootItem)
	{
		if ((inForModel != null) && !isUpdating)
		{
			inForModel.removeModelListener(changeListener);
			inForModel.beginEditBatch();
			try
			{
				// get the private item
				IMXMLItem privateItem = inForModel.getPrivateTag();
				// if there are guides for this surface, but no private tag, create it
				if ((hasGuides(inForRootItem)) && (privateItem == null))
				{
					privateItem = inForModel.getOrCreatePrivateTag();
				}
				if (privateItem != null)
				{
					// Clearing first makes the rewrite exact: positions deleted from the maps
					// disappear from the model, and the same position is not written twice.
					removeGuideTags(privateItem);
					
					if (inForRootItem != null)
					{
						// save the vertical guides if there are any
						List<Integer> guides = null;
						if (myVGuides.containsKey(inForRootItem))
						{
							guides = myVGuides.get(inForRootItem);
							for (Integer i : guides)
							{
								createGuideTag(privateItem, i, true);						
							}
						}
						
						// save the horizontal guides if there are any
						if (myHGuides.containsKey(inForRootItem))
						{
							guides = myHGuides.get(inForRootItem);
							for (Integer i : guides)
							{
								createGuideTag(privateItem, i, false);						
							}
						}					
					}
				}
			}
			catch (ModelEditException e)
			{
				// The edit batch is still ended and the listener re-added by the finally block.
				e.printStackTrace();
			}
			finally
			{
				inForModel.endEditBatch();
				inForModel.addModelListener(changeListener);
			}
		}
	}
	
	private void loadGridSettings(DesignSurface inSurface)
	{
		IPreferenceStore preferences = ThermoPrefs.getPreferences();
		if (preferences != null)
		{
			RGB gridColor = PreferenceConverter.getColor(preferences, "thermo.pref.grid.color");
			org.eclipse.swt.graphics.Point gridSpacing = PreferenceConverter.getPoint(preferences, "thermo.pref.grid.spacing");
			
			myGridVisible = preferences.getBoolean("thermo.pref.grid.visible");
			mySnapToGrid = preferences.getBoolean("thermo.pref.grid.snap");
			// The RGB preference is packed into one int. For example, RGB(1, 2, 3) gives (1<<16) +
			// (2<<8) + 3 = 0x010203.
			myGridColor = (gridColor.red << 16) + (gridColor.green << 8) + (gridColor.blue);
			myGridAlpha = preferences.getDouble("thermo.pref.grid.alpha");
			myGridDotted = preferences.getBoolean("thermo.pref.grid.style");
			myGridXSpacing = gridSpacing.x;
			myGridYSpacing = gridSpacing.y;
		}		
	}
	
	/**
	 * Splits the packed color with shifts and masks. For example, 0x010203 gives RGB(1, 2, 3). All
	 * grid keys are written together, whichever setter called.
	 */
	private void saveGridSettings(DesignSurface inSurface)
	{
		IPreferenceStore preferences = ThermoPrefs.getPreferences();
		if ((preferences != null) && !isUpdating)
		{
			preferences.setValue("thermo.pref.grid.visible", myGridVisible);
			preferences.setValue("thermo.pref.grid.snap", mySnapToGrid);
			PreferenceConverter.setValue(preferences, "thermo.pref.grid.color", 
										 new RGB((myGridColor >> 16) & 0xFF, (myGridColor >> 8) & 0xFF, myGridColor & 0xFF));
			preferences.setValue("thermo.pref.grid.alpha", myGridAlpha);
			preferences.setValue("thermo.pref.grid.style", myGridDotted);
			PreferenceConverter.setValue(preferences, "thermo.pref.grid.spacing", 
										 new org.eclipse.swt.graphics.Point(myGridXSpacing, myGridYSpacing));
		}		
	}
	
	/**
	 * Also loads ruler visibility, which shares the guide settings' save path.
	 */
	private void loadGuideSettings(DesignSurface inSurface)
	{
		IPreferenceStore preferences = ThermoPrefs.getPreferences();
		if (preferences != null)
		{
			RGB guideColor = PreferenceConverter.getColor(preferences, "thermo.pref.guides.color");
			
			myGuidesVisible = preferences.getBoolean("thermo.pref.guides.visible");
			mySnapToGuides = preferences.getBoolean("thermo.pref.guides.snap");
			myGuidesLocked = preferences.getBoolean("thermo.pref.guides.locked");
			myGuideColor = (guideColor.red << 16) + (guideColor.green << 8) + (guideColor.blue);
			myGuideAlpha = preferences.getDouble("thermo.pref.guides.alpha");
			myGuideDotted = preferences.getBoolean("thermo.pref.guides.style");
			myRulersVisible = preferences.getBoolean("thermo.pref.ruler.visible");
		}		
	}
	
	private void saveGuideSettings(DesignSurface inSurface)
	{
		// Writes every guide key plus ruler visibility each time, whichever setter called.
		IPreferenceStore preferences = ThermoPrefs.getPreferences();
		if ((preferences != null) && !isUpdating)
		{
			preferences.setValue("thermo.pref.guides.visible", myGuidesVisible);
			preferences.setValue("thermo.pref.guides.snap", mySnapToGuides);
			preferences.setValue("thermo.pref.guides.locked", myGuidesLocked);
			PreferenceConverter.setValue(preferences, "thermo.pref.guides.color", 
										 new RGB((myGuideColor >> 16) & 0xFF, (myGuideColor >> 8) & 0xFF, myGuideColor & 0xFF));
			preferences.setValue("thermo.pref.guides.alpha", myGuideAlpha);
			preferences.setValue("thermo.pref.guides.style", myGuideDotted);
			preferences.setValue("thermo.pref.ruler.visible", myRulersVisible);
		}		
	}
	
	// **********************
	// * Inner Classes
	// **********************
	
	public class GuideCallbacks implements IPlayerListener
	{
		/**
		 * Parameter index 0 is not read. Index 1 is the location and index 2 the vertical flag. A
		 * location that is not an integer throws NumberFormatException here, and any flag other
		 * than "true" (ignoring case) parses as false.
		 */
		public void guideAdded(ArrayList<String> inParams)
		{
			int location = Integer.parseInt(inParams.get(1));
			boolean vertical = Boolean.parseBoolean(inParams.get(2));
			
			ArtBoardGuidesManager.this.guideAdded(location, vertical);
		}
		
		public void guideRemoved(ArrayList<String> inParams)
		{
			int location = Integer.parseInt(inParams.get(1));
			boolean vertical = Boolean.parseBoolean(inParams.get(2));
			
			ArtBoardGuidesManager.this.guideRemoved(location, vertical);
		}
		
		/**
		 * Indexes 1 and 2 hold the old and new locations, and index 3 the vertical flag.
		 */
		public void guideChanged(ArrayList<String> inParams)
		{
			int oldLocation = Integer.parseInt(inParams.get(1));
			int newLocation = Integer.parseInt(inParams.get(2));
			boolean vertical = Boolean.parseBoolean(inParams.get(3));
			
			ArtBoardGuidesManager.this.guideChanged(oldLocation, newLocation, vertical);
		}
		
		/**
		 * The parameters are ignored. Committing always saves the active surface's guides.
		 */
		public void commitGuideChanges(ArrayList<String> inParams)
		{
			ArtBoardGuidesManager.this.commitGuideChanges();
		}
	}	
}
