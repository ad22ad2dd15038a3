/*
 * Applies align, distribute, match-size and even-spacing operations to the current selection of
 * the active MXML model, either relative to the selection's own bounds or, when alignToArtboard is
 * set, relative to the root's bounds. Remote entry points fetch the current model from UIModel and
 * pass it to a public per-operation method, which checks the selection is non-empty and then calls
 * one of four private workers. Each worker collects the selected IMXMLItems, opens a
 * DocumentEditWrapper batch, computes per-component position offsets or sizes, applies them, and
 * ends the batch in a finally block. The shared alignToArtboard flag also changes the selection
 * counts that the can* checks require.
 */
package com.adobe.thermo.graphics;

import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.util.CollectionsUtil;
import com.adobe.flexbuilder.util.IXMLConstants;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.designitems.surface.Commander;
import com.adobe.flexide.designitems.surface.GeometryCommander;
import com.adobe.flexide.designitems.utils.FloatRectangle;
import com.adobe.flexide.designitems.utils.ItemUtils;
import com.adobe.thermo.core.Command;
import com.adobe.thermo.core.RemoteFunction;
import com.adobe.thermo.core.Synchronous;
import com.adobe.thermo.core.remoteobject.IRemoteObjectImplementation;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.geometry.DocumentEditWrapper;
import com.adobe.thermo.geometry.GeometryBatch;
import com.adobe.thermo.interfaces.AlignFlexInterface;
import com.adobe.thermo.menus.UpdatableMenuItem;
import com.adobe.thermo.models.UIModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlignmentCommands implements IRemoteObjectImplementation  
{
	/**
	 * Eagerly created singleton; the private constructor below means every caller, including the
	 * menu item classes, shares this one instance and its alignToArtboard flag.
	 */
	private static AlignmentCommands _instance = new AlignmentCommands();
	
	public static AlignmentCommands getInstance()
	{
		return _instance;
	}
	
	private AlignmentCommands()
	{
	}
	
	/**
	 * Each remote command looks up the current model at call time and forwards it, so it acts on
	 * whatever document is active when invoked.
	 */
	@Command @RemoteFunction public void alignSelectionLeft() {
		alignLeft(UIModel.getInstance().getCurrentMXMLModel());
	}
	@Command @RemoteFunction public void alignSelectionRight() {
		alignRight(UIModel.getInstance().getCurrentMXMLModel());
	}
	@Command @RemoteFunction public void alignSelectionHorizontalCenter() {
		alignHorizontalCenter(UIModel.getInstance().getCurrentMXMLModel());
	}
	@Command @RemoteFunction public void alignSelectionTop() {
		alignTop(UIModel.getInstance().getCurrentMXMLModel());
	}
	@Command @RemoteFunction public void alignSelectionBottom() {
		alignBottom(UIModel.getInstance().getCurrentMXMLModel());
	}
	@Command @RemoteFunction public void alignSelectionVerticalCenter() {
		alignVerticalCenter(UIModel.getInstance().getCurrentMXMLModel());
	}
	
	@Command @RemoteFunction public void distributeSelectionTop() {
		distributeTop(UIModel.getInstance().getCurrentMXMLModel());
	}
	@Command @RemoteFunction public void distributeSelectionVCenter() {
		distributeVCenter(UIModel.getInstance().getCurrentMXMLModel());
	}
	@Command @RemoteFunction public void distributeSelectionBottom() {
		distributeBottom(UIModel.getInstance().getCurrentMXMLModel());
	}
	@Command @RemoteFunction public void distributeSelectionLeft() {
		distributeLeft(UIModel.getInstance().getCurrentMXMLModel());
	}
	@Command @RemoteFunction public void distributeSelectionHCenter() {
		distributeHCenter(UIModel.getInstance().getCurrentMXMLModel());
	}
	@Command @RemoteFunction public void distributeSelectionRight() {
		distributeRight(UIModel.getInstance().getCurrentMXMLModel());
	}
	
	@Command @RemoteFunction public void matchSelectionWidth() {
		matchWidth(UIModel.getInstance().getCurrentMXMLModel());
	}
	@Command @RemoteFunction public void matchSelectionHeight() {
		matchHeight(UIModel.getInstance().getCurrentMXMLModel());
	}
	@Command @RemoteFunction public void matchSelectionWidthAndHeight() {
		matchWidthAndHeight(UIModel.getInstance().getCurrentMXMLModel());
	}
	
	@Command @RemoteFunction public void spaceSelectionVertical() {
		spaceVertical(UIModel.getInstance().getCurrentMXMLModel());
	}
	@Command @RemoteFunction public void spaceSelectionHorizontal() {
		spaceHorizontal(UIModel.getInstance().getCurrentMXMLModel());
	}
	
	/**
	 * Synchronous queries that report whether the matching command group is currently usable, by
	 * delegating to the can* checks with the current model.
	 */
	@Synchronous @RemoteFunction
	public boolean isAlignEnabled() {
		return canAlign(UIModel.getInstance().getCurrentMXMLModel());
	}
	
	@Synchronous @RemoteFunction
	public boolean isSpacingEnabled() {
		return canSpace(UIModel.getInstance().getCurrentMXMLModel());
	}
	
	@Synchronous @RemoteFunction
	public boolean isMatchingEnabled() {
		return canMatch(UIModel.getInstance().getCurrentMXMLModel());
	}
		
	/**
	 * With alignToArtboard on, one selected item is enough because the root supplies the reference
	 * edge; otherwise at least two items are needed, since a single item would be aligned to its
	 * own bounds. A null model yields false.
	 */
	public boolean canAlign(IStatefulMXMLModel currentModel) {
		if (currentModel != null) {
			if (alignToArtboard) {
				if(WorkspaceManager.getSelectionManager(currentModel).getSelectionForArtboard().size() > 0) {
					return true;
				} else {
					return false;
				}
			} else {
				if(WorkspaceManager.getSelectionManager(currentModel).getSelectionForArtboard().size() > 1) {
					return true;
				} else {
					return false;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Needs one more item than canAlign in each mode: two or more against the artboard, three or
	 * more against the selection's own bounds.
	 */
	public boolean canSpace(IStatefulMXMLModel currentModel) {
		if (currentModel != null) {
			if (alignToArtboard) {
				if(WorkspaceManager.getSelectionManager(currentModel).getSelectionForArtboard().size() > 1) {
					return true;
				} else {
					return false;
				}
			} else {
				if(WorkspaceManager.getSelectionManager(currentModel).getSelectionForArtboard().size() > 2) {
					return true;
				} else {
					return false;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Requires the same counts as canAlign, but also fails when any selected component is not
	 * resizable, so one fixed-size item disables matching for the whole selection.
	 */
	public boolean canMatch(IStatefulMXMLModel currentModel) {
		if (currentModel != null) {
			List<? extends IInstance> selection = WorkspaceManager.getSelectionManager(currentModel)
					.getSelectionForArtboard();
			if(isSelectionResizable(selection)) {
				if (alignToArtboard) {
					if (selection.size() > 0) {
						return true;
					}
				} else {
					if (selection.size() > 1) {
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Only IComponentInstance entries are checked; any other kind of instance passes, and an empty
	 * list returns true.
	 */
	private boolean isSelectionResizable(List<? extends IInstance> selection) {
		for (IInstance item : selection) {
			if (item instanceof IComponentInstance) {
				if(!ItemUtils.isResizable((IComponentInstance)item)) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * These public operations only test that the selection is non-empty; the stricter minimum
	 * counts live in the can* methods that drive menu enablement, so direct callers bypass them.
	 */
	public void alignLeft(IStatefulMXMLModel currentModel) {
		if (WorkspaceManager.getSelectionManager(currentModel)
				.getSelectionForArtboard().size() > 0) {
			align(currentModel, AlignType.kAlignLeft);
		}
	}
	public void alignRight(IStatefulMXMLModel currentModel) {
		if (WorkspaceManager.getSelectionManager(currentModel)
				.getSelectionForArtboard().size() > 0) {
			align(currentModel, AlignType.kAlignRight);
		}
	}
	public void alignHorizontalCenter(IStatefulMXMLModel currentModel) {
		if (WorkspaceManager.getSelectionManager(currentModel)
				.getSelectionForArtboard().size() > 0) {
			align(currentModel, AlignType.kAlignHorizontalCenter);
		}
	}

	public void alignTop(IStatefulMXMLModel currentModel) {
		if (WorkspaceManager.getSelectionManager(currentModel)
				.getSelectionForArtboard().size() > 0) {
			align(currentModel, AlignType.kAlignTop);
		}
	}
	public void alignBottom(IStatefulMXMLModel currentModel) {
		if (WorkspaceManager.getSelectionManager(currentModel)
				.getSelectionForArtboard().size() > 0) {
			align(currentModel, AlignType.kAlignBottom);
		}
	}
	
	/**
	 * Same guard as the align methods, routing to the distribute worker with the matching edge or
	 * center type.
	 */
	public void distributeTop(IStatefulMXMLModel currentModel) {
		if (WorkspaceManager.getSelectionManager(currentModel)
				.getSelectionForArtboard().size() > 0) {
			distribute(currentModel, AlignType.distributeTop);
		}
	}
	
	public void distributeVCenter(IStatefulMXMLModel currentModel) {
		if (WorkspaceManager.getSelectionManager(currentModel)
				.getSelectionForArtboard().size() > 0) {
			distribute(currentModel, AlignType.distributeVCenter);
		}
	}
	
	public void distributeBottom(IStatefulMXMLModel currentModel) {
		if (WorkspaceManager.getSelectionManager(currentModel)
				.getSelectionForArtboard().size() > 0) {
			distribute(currentModel, AlignType.distributeBottom);
		}
	}
	
	public void distributeLeft(IStatefulMXMLModel currentModel) {
		if (WorkspaceManager.getSelectionManager(currentModel)
				.getSelectionForArtboard().size() > 0) {
			distribute(currentModel, AlignType.distributeLeft);
		}
	}
	
	public void distributeHCenter(IStatefulMXMLModel currentModel) {
		if (WorkspaceManager.getSelectionManager(currentModel)
				.getSelectionForArtboard().size() > 0) {
			distribute(currentModel, AlignType.distributeHCenter);
		}
	}
	
	public void distributeRight(IStatefulMXMLModel currentModel) {
		if (WorkspaceManager.getSelectionManager(currentModel)
				.getSelectionForArtboard().size() > 0) {
			distribute(currentModel, AlignType.distributeRight);
		}
	}
	
	/**
	 * Same guard, routing to the match worker, which resizes rather than moves.
	 */
	public void matchWidth(IStatefulMXMLModel currentModel) {
		if (WorkspaceManager.getSelectionManager(currentModel)
				.getSelectionForArtboard().size() > 0) {
			match(currentModel, AlignType.matchWidth);
		}
	}
	
	public void matchHeight(IStatefulMXMLModel currentModel) {
		if (WorkspaceManager.getSelectionManager(currentModel)
				.getSelectionForArtboard().size() > 0) {
			match(currentModel, AlignType.matchHeight);
		}
	}
	
	public void matchWidthAndHeight(IStatefulMXMLModel currentModel) {
		if (WorkspaceManager.getSelectionManager(currentModel)
				.getSelectionForArtboard().size() > 0) {
			match(currentModel, AlignType.matchWidthAndHeight);
		}
	}
	
	/**
	 * Same guard, routing to the space worker, which makes the gaps between items equal.
	 */
	public void spaceVertical(IStatefulMXMLModel currentModel) {
		if (WorkspaceManager.getSelectionManager(currentModel)
				.getSelectionForArtboard().size() > 0) {
			space(currentModel, AlignType.spaceVertical);
		}
	}
	
	public void spaceHorizontal(IStatefulMXMLModel currentModel) {
		if (WorkspaceManager.getSelectionManager(currentModel)
				.getSelectionForArtboard().size() > 0) {
			space(currentModel, AlignType.spaceHorizontal);
		}
	}
	
	public void alignVerticalCenter(IStatefulMXMLModel currentModel) {
		if (WorkspaceManager.getSelectionManager(currentModel)
				.getSelectionForArtboard().size() > 0) {
			align(currentModel, AlignType.kAlignVerticalCenter);
		}
	}
	
	/**
	 * Keeps only selected entries that are IMXMLItems, in selection order; a null or empty
	 * selection gives an empty list rather than null, so callers can iterate and take size()
	 * freely. The list index later serves as the tie-break index in OrientationSortContainer.
	 */
	private List<? extends IMXMLItem> getItemsToAlign(IStatefulMXMLModel model)
	{
		ArrayList<IMXMLItem> arrItems = new ArrayList<IMXMLItem>();
		List<? extends IInstance> items = WorkspaceManager
				.getSelectionManager(model).getSelectionForArtboard();
		if (items != null && items.size() > 0) {
		   for(IDesignItem item : items) {
			  if (item instanceof IMXMLItem) {
				 IMXMLItem mxmlItem = (IMXMLItem) item;
				 arrItems.add(mxmlItem);
			  }
		   }
		}
		return arrItems;
	}
	
	/**
	 * Shared mode flag read by every can* check and worker; false means the reference rectangle is
	 * the combined bounds of the selection, true means the root's bounds.
	 */
	private boolean alignToArtboard = false;
	
	public boolean getAlignToArtboard()
	{
		return alignToArtboard;
	}
	
	/**
	 * Each menu item's enabled state depends on this flag through canAlign, canSpace or canMatch,
	 * so all of them are refreshed right after it changes.
	 */
	@Command @Synchronous @RemoteFunction("newSetting")
	public void setAlignToArtboard(boolean newSetting)
	{
		alignToArtboard = newSetting;
		//iterate through all menu items
		AlignLeftMenuItem.getInstance().updateUI();
		AlignHCenterMenuItem.getInstance().updateUI();
		AlignRightMenuItem.getInstance().updateUI();
		AlignTopMenuItem.getInstance().updateUI();
		AlignVCenterMenuItem.getInstance().updateUI();
		AlignBottomMenuItem.getInstance().updateUI();
		
		DistributeTopMenuItem.getInstance().updateUI();
		DistributeVCenterMenuItem.getInstance().updateUI();
		DistributeBottomMenuItem.getInstance().updateUI();
		DistributeLeftMenuItem.getInstance().updateUI();
		DistributeHCenterMenuItem.getInstance().updateUI();
		DistributeRightMenuItem.getInstance().updateUI();
		
		MatchHeightMenuItem.getInstance().updateUI();
		MatchWidthMenuItem.getInstance().updateUI();
		MatchWidthAndHeightMenuItem.getInstance().updateUI();
		
		SpaceVerticalMenuItem.getInstance().updateUI();
		SpaceHorizontalMenuItem.getInstance().updateUI();
		
		// Also refreshes the toggle item for this setting so its own display follows the new
		// value.
		AlignToArtboardMenuItem.getInstance().updateUI();
		
		//set tickmark in Flex at the same time.
		AlignFlexInterface.getInstance().setAlignToArtboardCheckmark(alignToArtboard);
	}
	
	/**
	 * Computes one offset per selected component that moves the chosen edge or center onto the
	 * same edge or center of the reference bounds; only one axis is non-zero for each type.
	 */
	private void align(IStatefulMXMLModel model, AlignType alignment)
	{
		List<? extends IMXMLItem> items = getItemsToAlign(model);
		// The batch is opened before the try, so the finally block that ends it only runs once
		// begin has succeeded.
		DocumentEditWrapper editWrapper = DocumentEditWrapper.beginForStatefulItems(model, items, GeometryBatch.States.currentOnly, "align", DocumentEditWrapper.UIUpdates.hold);
		try
		{
			GeometryCommander gc = editWrapper.geometryHelper().getGeometryCommander();
			FloatRectangle bounds;
			// Reference rectangle: union-style bounds of the selected items in normal mode, or the
			// model root's bounds in artboard mode, both measured relative to the root.
			if(!getAlignToArtboard()) {
				bounds = gc.getVisualBoundsRelativeToRoot(items);
			} else {
				bounds = gc.getVisualBoundsRelativeToRoot(model.getRoot());
			}
			// Only IComponentInstance items receive an entry; other IMXMLItems are measured but
			// left where they are.
			Map<IComponentInstance, Commander.DoublePoint> compensations = new HashMap<IComponentInstance, Commander.DoublePoint>();
			if(items.size() > 0) {
				switch(alignment) {
				case kAlignLeft:					
					for(IMXMLItem i : items) {
						FloatRectangle localBounds = gc.getVisualBoundsRelativeToRoot(i);
						// Stored value is the item's current left minus the reference left,
						// rounded; for example with items at left 10 and 30 and reference left 10,
						// the second item gets dx 20 and the first 0.
						double dx = Math.round(localBounds.getLeft() - bounds.getLeft());
						if(i instanceof IComponentInstance) {
							compensations.put((IComponentInstance)i, new Commander.DoublePoint(dx, 0));
						}
					}
					break;
				case kAlignRight:
					for(IMXMLItem i : items) {
						FloatRectangle localBounds = gc.getVisualBoundsRelativeToRoot(i);
						double dx = Math.round(localBounds.getRight() - bounds.getRight());
						if(i instanceof IComponentInstance) {
							compensations.put((IComponentInstance)i, new Commander.DoublePoint(dx, 0));
						}
					}
					break;
				case kAlignHorizontalCenter:
					for(IMXMLItem i : items) {
						FloatRectangle localBounds = gc.getVisualBoundsRelativeToRoot(i);
						// Centers compare the midpoints; an item 40 wide at x 0 has center 20, and
						// against a reference center of 50 it gets dx -30.
						double dx = Math.round(localBounds.getCenter().x - bounds.getCenter().x);
						if(i instanceof IComponentInstance) {
							compensations.put((IComponentInstance)i, new Commander.DoublePoint(dx, 0));
						}
					}
					break;
				case kAlignTop:
					for(IMXMLItem i : items) {
						FloatRectangle localBounds = gc.getVisualBoundsRelativeToRoot(i);
						double dy = Math.round(localBounds.getTop() - bounds.getTop());
						if(i instanceof IComponentInstance) {
							compensations.put((IComponentInstance)i, new Commander.DoublePoint(0, dy));
						}
					}
					break;
				case kAlignBottom:
					for(IMXMLItem i : items) {
						FloatRectangle localBounds = gc.getVisualBoundsRelativeToRoot(i);
						double dy = Math.round(localBounds.getBottom() - bounds.getBottom());
						if(i instanceof IComponentInstance) {
							compensations.put((IComponentInstance)i, new Commander.DoublePoint(0, dy));
						}
					}
					break;
				case kAlignVerticalCenter:
					for(IMXMLItem i : items) {
						FloatRectangle localBounds = gc.getVisualBoundsRelativeToRoot(i);
						double dy = Math.round(localBounds.getCenter().y - bounds.getCenter().y);
						if(i instanceof IComponentInstance) {
							compensations.put((IComponentInstance)i, new Commander.DoublePoint(0, dy));
						}
					}
					break;
				}
			}
			// All offsets go through one call inside the batch, so the whole alignment is applied
			// together.
			editWrapper.geometryHelper().applyScreenPositionOffsets(model, compensations);
			return;
		}
		catch (ModelEditException e)
		{
			GlobalLog.logFatal(IXMLConstants.emptyString, e);
			return;
		}
		finally
		{
			// Ends the batch on success, after a logged ModelEditException, and on any unchecked
			// exception; groups are not normalized here, unlike match.
			editWrapper.end(GeometryBatch.NormalizeGroups.no);
		}
	}
	
	/**
	 * Evenly spreads the chosen edge or center of the selected items between a start and end
	 * position, ordering items by that coordinate first and storing each item's current coordinate
	 * minus its target.
	 */
	private void distribute(IStatefulMXMLModel model, AlignType alignment)
	{
		List<? extends IMXMLItem> items = getItemsToAlign(model);
		DocumentEditWrapper editWrapper = DocumentEditWrapper.beginForStatefulItems(model, items, GeometryBatch.States.currentOnly, "distribute", DocumentEditWrapper.UIUpdates.hold);
		try
		{
			GeometryCommander gc = editWrapper.geometryHelper().getGeometryCommander();
			FloatRectangle bounds;
			if(!getAlignToArtboard()) {
				bounds = gc.getVisualBoundsRelativeToRoot(items);
			} else {
				bounds = gc.getVisualBoundsRelativeToRoot(model.getRoot());
			}
			
			Map<IComponentInstance, Commander.DoublePoint> compensations = new HashMap<IComponentInstance, Commander.DoublePoint>();
			
			List<OrientationSortContainer> workingArray = new ArrayList<OrientationSortContainer>();
			
			// orientationTarget is the coordinate being distributed and orientationEffects is the
			// item's extent along the same axis, used for artboard-mode end points.
			float orientationTarget =  0.0f;
			float orientationEffects = 0.0f;
			
			// Sorting and offset calculation happen inside this loop, so each pass rebuilds the
			// targets for the items gathered so far and overwrites their map entries; only the
			// last pass, with every item present, decides the final offsets.
			for(int i = 0 ; i < items.size(); i++) {
				IMXMLItem item = items.get(i);
				FloatRectangle localRectangle = gc.getVisualBoundsRelativeToRoot(item);
				switch(alignment) {
				case distributeTop:
					orientationTarget = localRectangle.getTop();
					orientationEffects = localRectangle.height;
					break;
				case distributeVCenter:
					orientationTarget = localRectangle.getCenter().y;
					orientationEffects = localRectangle.height;
					break;
				case distributeBottom:
					orientationTarget = localRectangle.getBottom();
					orientationEffects = localRectangle.height;
					break;
				case distributeLeft:
					orientationTarget = localRectangle.getLeft();
					orientationEffects = localRectangle.width;
					break;
				case distributeHCenter:
					orientationTarget = localRectangle.getCenter().x;
					orientationEffects = localRectangle.width;
					break;
				case distributeRight:
					orientationTarget = localRectangle.getRight();
					orientationEffects = localRectangle.width;
					break;
				}
				
				workingArray.add(new OrientationSortContainer(orientationTarget, i, orientationEffects, item));
				// After sorting, the first and last entries are the items with the smallest and
				// largest coordinate, which anchor the two ends of the spread.
				Collections.sort(workingArray);
				OrientationSortContainer firstItem = workingArray.get(0);
				OrientationSortContainer lastItem = workingArray.get(workingArray.size() -1);
				float totalGaps = 0;
				float xOrigin = 0;
				
				// totalGaps is the distance from the first target to the last and xOrigin is the
				// first target; non-artboard modes keep the outermost items in place while
				// artboard modes stretch the spread to the root's edges.
				switch(alignment) {
				case distributeTop:
					if(getAlignToArtboard()) {
						totalGaps = bounds.height - lastItem.getDimensionSize();
					} else {
						totalGaps = lastItem.getOffset() - bounds.getTop();
					}
					xOrigin = bounds.y;
					break;
				case distributeVCenter:
					if(getAlignToArtboard()) {
						// Centers run from half the first item's size below the top to half the
						// last item's size above the bottom; with height 400 and sizes 40 and 60,
						// totalGaps is 400 - 50 = 350 and xOrigin is y + 20.
						totalGaps = bounds.height - (firstItem.getDimensionSize() / 2 + lastItem.getDimensionSize() / 2);
						xOrigin = bounds.y + (firstItem.getDimensionSize() / 2);
					} else {
						totalGaps = lastItem.getOffset() - firstItem.getOffset();
						xOrigin = firstItem.getOffset();
					}
					break;
				case distributeBottom:
					if(getAlignToArtboard()) {
						// Bottoms run from the first item's height below the top to the artboard's
						// bottom, so the first item sits flush with the top and the last with the
						// bottom.
						totalGaps = bounds.height - firstItem.getDimensionSize();
						xOrigin = bounds.getTop() + firstItem.getDimensionSize();
					} else { 
						totalGaps = bounds.getBottom() - firstItem.getOffset();
						xOrigin = firstItem.getOffset();
					}
					break;
				case distributeLeft:
					if(getAlignToArtboard()) {
						// Lefts run from the root's x to its width minus the last item's width;
						// with width 400, a last item 40 wide and three items, lefts go to 0, 180
						// and 360.
						totalGaps = bounds.width - lastItem.getDimensionSize();
					} else {
						totalGaps = lastItem.getOffset() - bounds.getLeft();
					}
					xOrigin = bounds.x;
					break;
				case distributeHCenter:
					if(getAlignToArtboard()) {
						totalGaps = bounds.width - (firstItem.getDimensionSize() / 2 + lastItem.getDimensionSize() / 2);
						xOrigin = bounds.x + (firstItem.getDimensionSize() / 2);
					} else {
						// Non-artboard centers keep the first and last items fixed; with centers
						// 10, 30 and 110, targets become 10, 60 and 110, giving the middle item
						// -30.
						totalGaps = lastItem.getOffset() - firstItem.getOffset();
						xOrigin = firstItem.getOffset();
					}
					break;
				case distributeRight:
					if(getAlignToArtboard()) {
						totalGaps = bounds.width - firstItem.getDimensionSize();
						xOrigin = bounds.x + firstItem.getDimensionSize();
					} else { 
						totalGaps = bounds.getRight() - firstItem.getOffset();
						xOrigin = firstItem.getOffset();
					}
					break;
				}
			  
		        // Step between consecutive targets, dividing the span into one fewer step than
		        // there are items; with a span of 100 and three items the step is 50.
		        float deltaIncrement = totalGaps / (items.size() -1);
		        
		        // Iterates in sorted order, so the n-th smallest coordinate receives the n-th
		        // target.
		        for (OrientationSortContainer c : workingArray) {
		        	if (!(c.getItem() instanceof IComponentInstance))
		        		continue;

		        	switch (alignment)
		        	{
		        	case distributeTop:
		        	case distributeVCenter:
		        	case distributeBottom:
		        	{
		        		// Current coordinate minus target, rounded; with lefts 0, 30 and 100 in
		        		// normal mode, targets 0, 50 and 100 give 0, -20 and 0.
		        		double dy = Math.round(c.getOffset() - xOrigin);
		        		compensations.put((IComponentInstance)c.getItem(), new Commander.DoublePoint(0, dy));
		        		break;
		        	}
		        	case distributeLeft:
		        	case distributeHCenter:
		        	case distributeRight:
		        	{
		        		double dx = Math.round(c.getOffset() - xOrigin);
		        		compensations.put((IComponentInstance)c.getItem(), new Commander.DoublePoint(dx, 0));
		        		break;
		        	}
		        	}
		        	// Advances the target even for skipped non-component items, so they still take
		        	// a slot in the spread.
		        	xOrigin += deltaIncrement;
		        }
			}
			// Offsets from the final loop pass are applied in one call inside the batch.
			editWrapper.geometryHelper().applyScreenPositionOffsets(model, compensations);
			return;
		}
		catch (ModelEditException e)
		{
			GlobalLog.logFatal(IXMLConstants.emptyString, e);
			return;
		}
		finally
		{
			editWrapper.end(GeometryBatch.NormalizeGroups.no);
		}
	}
	
	/**
	 * Pairs an item with the coordinate it is sorted by, its position in the selection list and
	 * its extent on the sorting axis; it is non-static and built per operation.
	 */
	private class OrientationSortContainer implements Comparable<OrientationSortContainer> {
		private float offset;
		private int zIndex;
		private float dimensionSize;
		private IMXMLItem item;
		public OrientationSortContainer(float o, int z, float d, IMXMLItem i) {
			offset = o;
			dimensionSize = d;
			zIndex = z;
			item = i;
		}
		
		/**
		 * Orders by ascending coordinate; equal coordinates are ordered by descending selection
		 * index, so an item later in the selection list sorts first, keeping the result
		 * deterministic.
		 */
		@Override
		public int compareTo(OrientationSortContainer other) {
			if(getOffset() > other.getOffset()){
				return 1;
			} else if (getOffset() < other.getOffset()) {
			    return -1;
			} else {
				return other.getArrangeIndex() - getArrangeIndex();
			}
		}
		
		public float getOffset() { return offset; }
		public int getArrangeIndex() { return zIndex; }
		public float getDimensionSize() { return dimensionSize; }
		public IMXMLItem getItem() { return item; }
	}
		
	/**
	 * Resizes every selected component to a common width, height or both, taken either from the
	 * largest selected item or from the root's bounds.
	 */
	private void match(IStatefulMXMLModel model, AlignType alignment)
	{
		List<? extends IMXMLItem> items = getItemsToAlign(model);
		DocumentEditWrapper editWrapper = DocumentEditWrapper.beginForStatefulItems(model, items, GeometryBatch.States.currentOnly, "match", DocumentEditWrapper.UIUpdates.hold);
		try
		{
			GeometryCommander gc = editWrapper.geometryHelper().getGeometryCommander();
			Double newWidth = null;
			Double newHeight = null;
			// Scans all selected items for the largest width and height, using the wrapper's
			// visual bounds; a dimension that the chosen type does not match stays null.
			if(!getAlignToArtboard()) {
				for(IMXMLItem item : items) {
					FloatRectangle itemBounds = editWrapper.geometryHelper().getVisualBounds(item);
					if ((alignment == AlignType.matchWidth || alignment == AlignType.matchWidthAndHeight)
							&& (newWidth == null || itemBounds.width > newWidth))
						newWidth = (double)itemBounds.width;
					if ((alignment == AlignType.matchHeight || alignment == AlignType.matchWidthAndHeight)
							&& (newHeight == null || itemBounds.height > newHeight))
						newHeight = (double)itemBounds.height;
				}
			} else {
				// In artboard mode the target size is the root's full width or height, so each
				// item grows or shrinks to the artboard.
				FloatRectangle bounds = gc.getVisualBoundsRelativeToRoot(model.getRoot());
				if(alignment == AlignType.matchWidth ||
				   alignment == AlignType.matchWidthAndHeight) {
					newWidth = (double)bounds.width;
				}
				if(alignment == AlignType.matchHeight ||
				   alignment == AlignType.matchWidthAndHeight) {
					newHeight = (double)bounds.height;
				}
			}
			// Unlike the other workers, ModelEditException is caught inside setSize, so this try
			// only needs a finally.
			setSize(CollectionsUtil.cast(items, IComponentInstance.class), editWrapper, newWidth, newHeight);
		}
		finally
		{
			// Ends the batch with group normalization, whereas the move-only workers pass no.
			editWrapper.end(GeometryBatch.NormalizeGroups.yes);
		}
	}
	
	/**
	 * Sets each component's size through the geometry helper; any ModelEditException stops the
	 * loop and is logged, and the batch is still ended by the caller.
	 */
	private void setSize(List<IComponentInstance> comps, DocumentEditWrapper editWrapper, Double newWidth, Double newHeight) {
		try
		{
		  List<IComponentInstance> fixUp = new ArrayList<IComponentInstance>();
		  for (IComponentInstance comp : comps) {
			  // Components whose class is spark.primitives.Line get false for the last
			  // setActualSize flag and are collected for a separate fixupComponents pass.
			  boolean isLine = "spark.primitives.Line".equals(comp.getAsClass()); // line treated differently!
			  editWrapper.geometryHelper().setActualSize(comp, newWidth, newHeight, !isLine);
			  if (isLine)
				  fixUp.add(comp);
		  }
		  // Runs even when no lines were collected, receiving an empty list in that case.
		  editWrapper.geometryHelper().fixupComponents(fixUp, true, true);
			return;
		}
		catch (ModelEditException e)
		{
			GlobalLog.logFatal(IXMLConstants.emptyString, e);
			return;
		}
	}
	
	/**
	 * Repositions the items so the empty space between neighbors is equal, keeping the first item
	 * at the reference's leading edge and placing each later item after the previous one's extent
	 * plus a fixed gap.
	 */
	private void space(IStatefulMXMLModel model, AlignType alignment)
	{
		List<? extends IMXMLItem> items = getItemsToAlign(model);
		DocumentEditWrapper editWrapper = DocumentEditWrapper.beginForStatefulItems(model, items, GeometryBatch.States.currentOnly, "space", DocumentEditWrapper.UIUpdates.hold);
		try
		{
			GeometryCommander gc = editWrapper.geometryHelper().getGeometryCommander();
			FloatRectangle bounds;
			if(!getAlignToArtboard()) {
				bounds = gc.getVisualBoundsRelativeToRoot(items);
			} else {
				bounds = gc.getVisualBoundsRelativeToRoot(model.getRoot());
			}
			Map<IComponentInstance, Commander.DoublePoint> compensations = new HashMap<IComponentInstance, Commander.DoublePoint>();
			
			List<OrientationSortContainer> workingArray = new ArrayList<OrientationSortContainer>();

			// Both totals are accumulated whatever the direction; only the one for the chosen axis
			// is used below.
			float totalHorizontalChildDimension = 0;
			float totalVerticalChildDimension = 0;

			float orientationTarget = 0;
			float orientationEffects = 0;
			
			for(int i = 0 ; i < items.size(); i++) {
				IMXMLItem item = items.get(i);
				
				FloatRectangle localRectangle = gc.getVisualBoundsRelativeToRoot(item);
				switch(alignment) {
				case spaceHorizontal:
					orientationTarget = localRectangle.getLeft();
					orientationEffects = localRectangle.width;
					break;
				case spaceVertical:
					orientationTarget = localRectangle.getTop();
					orientationEffects = localRectangle.height;
					break;
				}
				
				// The sum of extents is subtracted from the reference extent to find how much free
				// space the gaps must share.
				totalHorizontalChildDimension += localRectangle.width;
				totalVerticalChildDimension += localRectangle.height;
				workingArray.add(new OrientationSortContainer(orientationTarget, i, orientationEffects, item));
			}			
			
			float deltaIncrement = 0;
			float xOrigin = 0;
			
			// Unlike distribute, sorting happens once after all items are collected, since the gap
			// needs the full totals first.
			Collections.sort(workingArray);
				
			
				switch(alignment) {
				case spaceHorizontal:
					// With a reference width of 300 and three items 50 wide each, the gap is (300
					// - 150) / 2 = 75, so lefts become 0, 125 and 250.
					deltaIncrement = (bounds.width - totalHorizontalChildDimension) / (items.size() - 1);
					xOrigin = bounds.getLeft();	
					break;
				case spaceVertical:
					deltaIncrement = (bounds.height - totalVerticalChildDimension) / (items.size() -1);
					xOrigin = bounds.getTop();
					break;
				}
			
			// Walks items from smallest to largest leading coordinate, giving each the running
			// target position; with lefts 0, 40 and 250 the offsets are 0, -85 and 0.
			for(OrientationSortContainer c : workingArray) {
				if (!(c.getItem() instanceof IComponentInstance))
					continue;
				
				switch (alignment)
				{
				case spaceHorizontal:
				{
					double dx = Math.round(c.getOffset() - xOrigin);
					compensations.put((IComponentInstance)c.getItem(), new Commander.DoublePoint(dx, 0));
					break;
				}
				case spaceVertical:
				{
					double dy = Math.round(c.getOffset() - xOrigin);
					compensations.put((IComponentInstance)c.getItem(), new Commander.DoublePoint(0, dy));
					break;
				}
				}
				
				// Advances by the item's own extent plus the gap, even for non-component items, so
				// their space still counts.
				xOrigin += c.getDimensionSize() + deltaIncrement;
			}
			
			// Skips the apply call when no component needs moving, for example when every selected
			// item is a non-component.
			if(compensations.size() > 0)
				editWrapper.geometryHelper().applyScreenPositionOffsets(model, compensations);
			return;
			
		}
		catch (ModelEditException e)
		{
			GlobalLog.logFatal(IXMLConstants.emptyString, e);
			return;
		}
		finally
		{
			editWrapper.end(GeometryBatch.NormalizeGroups.no);
		}
	}
	
	/**
	 * Base for menu items whose enabled state comes from canAlign on the current model, refreshed
	 * on design stack, selection and window changes.
	 */
	public abstract static class AlignmentMenuItem extends UpdatableMenuItem {
		@Override
		public boolean computeEnabled() {
			return AlignmentCommands.getInstance().canAlign(UIModel.getInstance().getCurrentMXMLModel());
		}
		
		@Override
		public boolean wantsUpdateOnDesignStackChange() { return true; }
		public boolean wantsUpdateOnSelectionChange() { return true; }
		public boolean wantsUpdateOnWindowChange() { return true; }
	}
	
	/**
	 * Base for menu items whose enabled state comes from isSpacingEnabled, so they need one more
	 * selected item than the align items.
	 */
	public abstract static class DistributeMenuItem extends UpdatableMenuItem {
		@Override
		public boolean computeEnabled() {
			return AlignmentCommands.getInstance().isSpacingEnabled();
		}
		
		@Override
		public boolean wantsUpdateOnDesignStackChange() { return true; }
		public boolean wantsUpdateOnSelectionChange() { return true; }
		public boolean wantsUpdateOnWindowChange() { return true; }
	}
	
	/**
	 * Selects the operation inside the shared workers; each worker only handles its own subset of
	 * these values, and a value from another subset leaves its switch with no effect.
	 */
	private enum AlignType {
		kAlignLeft,
		kAlignRight,
		kAlignHorizontalCenter,
		kAlignTop,
		kAlignBottom,
		kAlignVerticalCenter,
		distributeTop,
		distributeVCenter,
		distributeBottom,
		distributeLeft,
		distributeHCenter,
		distributeRight,
		matchWidth,
		matchHeight,
		matchWidthAndHeight,
		spaceHorizontal,
		spaceVertical,
	}
}
