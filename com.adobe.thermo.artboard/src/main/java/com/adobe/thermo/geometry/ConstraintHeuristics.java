/*
 * Decides which layout constraints to keep, move or drop when components are wrapped in a new
 * container, have their container replaced, are unwrapped from one, or are moved to another layout
 * parent. Each analyzeAndPrep method reads the items' bounds properties and fills a
 * ConstraintHeuristicsRecord with constraints for the wrapper, constraints shared by every item,
 * and per-item saved bounds sets. It then strips constraints from the items; unwrap strips only
 * under certain conditions. applyToWrapper, applyToItems and restoreConstraints read such a record
 * back and reapply its constraints through the IGeometryHelper, one ConstraintPair per edit batch.
 * The per-item lists are indexed by position, so they must be used with the same item list, in the
 * same order, that produced them.
 */
package com.adobe.thermo.geometry;

import com.adobe.flexbuilder.designmodel.IDesignModelPrivate;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexide.designitems.utils.FloatRectangle;
import com.adobe.flexide.designitems.utils.ItemUtils;
import com.adobe.flexide.fcproject.FCConstraintChecker;
import com.adobe.flexide.fcproject.FCConstraintChecker.BoundsProperty;
import com.adobe.flexide.fcproject.FCConstraintChecker.ConstraintDirection;
import com.adobe.thermo.core.desdev.PartialCompatibilityManager;
import com.adobe.thermo.core.workspace.WorkspaceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * All members are static and the class keeps no state of its own; everything carried between the
 * analyze step and the apply step lives in the returned record.
 */
public class ConstraintHeuristics
{
	/**
	 * Plain holder filled by the analyze and save methods. Any field may be null, and each reader
	 * checks for null before using it; restoreConstraints passes its lists on to a method that
	 * skips a null list.
	 */
	public static class ConstraintHeuristicsRecord
	{
		// constraints to apply to the wrapper
		private Set<IConstraintManager.ConstraintType> wrapperConstraints;

		// constraints to apply to every item alike
		private Set<IConstraintManager.ConstraintType> allItemConstraints;

		// per-item constraint info for each axis; null when nothing needs to be restored
		private List<Set<FCConstraintChecker.BoundsProperty>> perItemHConstraints;
		/**
		 * Entry i belongs to item i of the list the record was built from, and a null entry makes
		 * the apply step skip that item on this axis.
		 */
		private List<Set<FCConstraintChecker.BoundsProperty>> perItemVConstraints;
	}

	/**
	 * Snapshots every item's horizontal and vertical bounds properties and then strips all
	 * constraints. The snapshot must come first, because stripping would leave nothing to read.
	 * Both lists are filled here, so restoreConstraints with the same items reapplies everything;
	 * the wrapper and all-item fields stay null.
	 */
	public static ConstraintHeuristicsRecord saveAndRemoveConstraints(List<IComponentInstance> visualItems,
			IGeometryHelper gh) throws ModelEditException
	{
		ConstraintHeuristicsRecord result = new ConstraintHeuristicsRecord();

		result.perItemHConstraints = preserveAllConstraints(visualItems, ConstraintDirection.horizontal);
		result.perItemVConstraints = preserveAllConstraints(visualItems, ConstraintDirection.vertical);

		stripAllConstraints(visualItems, gh);

		assert(result.perItemHConstraints == null || result.perItemHConstraints.size() == visualItems.size());
		assert(result.perItemVConstraints == null || result.perItemVConstraints.size() == visualItems.size());

		return result;
	}

	/**
	 * Reapplies only the per-item sets from the record. wrapperConstraints and allItemConstraints
	 * are ignored here, unlike in applyToItems.
	 */
	public static void restoreConstraints(
			List<IComponentInstance> visualItems,
			ConstraintHeuristicsRecord savedConstraintsRecord,
			IGeometryHelper gh) throws ModelEditException
	{
		applyConstraintsToItems(
				visualItems,
				savedConstraintsRecord.perItemHConstraints,
				savedConstraintsRecord.perItemVConstraints,
				gh);
	}

	/**
	 * Must not run inside a notification batch on the parent's model, as the assert checks. A null
	 * wrapperConstraints, left by adjustWrapperConstraints or by an analyze path that skipped
	 * wrapper analysis, means nothing is applied; an empty set is passed on to constrain as it is.
	 */
	public static void applyToWrapper(
			IComponentInstance itemsParent,
			ConstraintHeuristicsRecord record,
			IGeometryHelper gh) throws ModelEditException
	{
		assert(!((IDesignModelPrivate) itemsParent.getModel()).inNotificationBatch());

		if (record.wrapperConstraints != null)
		{
			gh.constrain(itemsParent, record.wrapperConstraints);
		}
	}

	/**
	 * Applies the shared constraints to every item first, then the per-item sets in ordered
	 * passes. An empty list returns before the asserts, which expect all items under one layout
	 * parent and no open notification batch.
	 */
	public static void applyToItems(
			List<IComponentInstance> visualItems,
			ConstraintHeuristicsRecord record,
			IGeometryHelper gh) throws ModelEditException
	{
		if (visualItems.size() == 0)
			return;

		assert(getCommonLayoutParent(visualItems) != null);
		assert(!((IDesignModelPrivate) visualItems.get(0).getModel()).inNotificationBatch());

		if (record.allItemConstraints != null &&
				record.allItemConstraints.size() > 0)
		{
			for (IComponentInstance item : visualItems) {
				gh.constrain(item, record.allItemConstraints);
			}
		}

		// Either list alone is enough to enter here, because applyConstraintsToItems skips
		// whichever list is null.
		if (record.perItemHConstraints != null ||
				record.perItemVConstraints != null)
		{
			applyConstraintsToItems(visualItems, record.perItemHConstraints, record.perItemVConstraints, gh);
		}
	}

	/**
	 * Applies the saved per-item constraints, one constraint pair at a time, each pass in its own edit batch.
	 */
	private static void applyConstraintsToItems(
			List<IComponentInstance> visualItems,
			List<Set<FCConstraintChecker.BoundsProperty>> hBoundsProperties,
			List<Set<FCConstraintChecker.BoundsProperty>> vBoundsProperties,
			IGeometryHelper gh) throws ModelEditException
	{
		assert(hBoundsProperties == null || visualItems.size() == hBoundsProperties.size());
		assert(vBoundsProperties == null || visualItems.size() == vBoundsProperties.size());

		// Waits for outstanding updates before opening any batch, and the finally block waits
		// again after each batch, so every pass starts from a settled model.
		gh.waitForUpdateComplete();
		IMXMLModel model = gh.getModel();

		// Each pass handles one ConstraintPair across all items, so constraints go on in the order
		// getConstraintPairs returns rather than item by item. The finally block closes the batch
		// even if constrain throws.
		for (ConstraintPair constraintPair : ConstraintPair.getConstraintPairs())
		{
			try {
				model.beginEditBatch();

				for (int i=0; i < visualItems.size(); i++) {
					IComponentInstance item = visualItems.get(i);

					if (item == null)
						continue;

					if (hBoundsProperties != null &&
							hBoundsProperties.get(i) != null)
					{
						// The saved bounds set is converted to constraint types for this axis on
						// every pass. A type is applied only in the pass whose pair names it.
						Collection<IConstraintManager.ConstraintType> hConstraints =
								IConstraintManager.ConstraintType.fromBoundsProperties(
										hBoundsProperties.get(i),
										ConstraintDirection.horizontal);

						if (hConstraints.contains(constraintPair.horiz))
							gh.constrain(item, constraintPair.horiz);
					}
					if (vBoundsProperties != null &&
							vBoundsProperties.get(i) != null)
					{
						Collection<IConstraintManager.ConstraintType> vConstraints =
								IConstraintManager.ConstraintType.fromBoundsProperties(
										vBoundsProperties.get(i),
										ConstraintDirection.vertical);

						if (vConstraints.contains(constraintPair.vert))
							gh.constrain(item, constraintPair.vert);
					}
				}
			}
			finally{
				model.endEditBatch();
				gh.waitForUpdateComplete();
			}
		}
	}

	/**
	 * Prepares wrapping items in a new container. When the wrapper can take constraints,
	 * determineWrapperConstraints runs as non-replacement and fills wrapperConstraints; for a
	 * constraint-container wrapper it also fills the per-item sets. The items are stripped in
	 * every case, and when newWrapperIsConstrainable is false the record stays empty.
	 */
	public static ConstraintHeuristicsRecord analyzeAndPrepWrap(
			List<IComponentInstance> visualItems,
			IGeometryHelper gh,
			boolean newWrapperIsConstrainable,
			boolean newWrapperIsConstraintContainer) throws ModelEditException
	{
		ConstraintHeuristicsRecord result = new ConstraintHeuristicsRecord();

		if (newWrapperIsConstrainable)
			determineWrapperConstraints(
					result,
					visualItems,
					false, // wrapperIsReplacement
					newWrapperIsConstraintContainer);

		stripAllConstraints(visualItems, gh);

		return result;
	}

	/**
	 * Same flow as wrap, but analyzed as a replacement. The wrapper takes only the anchoring that
	 * all items share, and no per-item sets are saved, so the stripped items get no constraints
	 * back from applyToItems.
	 */
	public static ConstraintHeuristicsRecord analyzeAndPrepReplace(
			List<IComponentInstance> visualItems,
			IGeometryHelper gh,
			boolean newWrapperIsConstrainable,
			boolean newWrapperIsConstraintContainer) throws ModelEditException
	{
		ConstraintHeuristicsRecord result = new ConstraintHeuristicsRecord();

		if (newWrapperIsConstrainable)
			determineWrapperConstraints(
					result,
					visualItems,
					true, // wrapperIsReplacement
					newWrapperIsConstraintContainer);

		stripAllConstraints(visualItems, gh);

		return result;
	}

	/**
	 * When the destination is a constraint container, each axis yields either per-item sets or
	 * shared constraints, derived from the old wrapper's anchoring. Items are stripped only if
	 * alwaysRemoveConstraints is set or their current layout parent is a constraint container;
	 * otherwise they keep their constraints.
	 */
	public static ConstraintHeuristicsRecord analyzeAndPrepUnwrap(
			List<IComponentInstance> visualItems,
			boolean alwaysRemoveConstraints,
			IGeometryHelper gh,
			IComponentInstance oldWrapper,
			boolean destIsConstraintContainer) throws ModelEditException
	{
		ConstraintHeuristicsRecord result = new ConstraintHeuristicsRecord();

		assert(oldWrapper != null);

		if (destIsConstraintContainer)
		{
			assert(visualItems.size() == 0 || getCommonLayoutParent(visualItems) != null);

			// Created empty so that both determineUnwrapConstraints calls add into the same set,
			// each axis contributing its own types.
			result.allItemConstraints = EnumSet.noneOf(IConstraintManager.ConstraintType.class);
			result.perItemHConstraints = determineUnwrapConstraints(
					oldWrapper,
					visualItems,
					ConstraintDirection.horizontal,
					result.allItemConstraints);
			result.perItemVConstraints = determineUnwrapConstraints(
					oldWrapper,
					visualItems,
					ConstraintDirection.vertical,
					result.allItemConstraints);
		}

		// Only the first item's layout parent is examined. With an empty list it is null, and
		// stripping then depends on alwaysRemoveConstraints alone.
		IComponentInstance oldContainer = (visualItems.size() == 0 ?
				null : ModelUtils.getLayoutParent(visualItems.get(0)));

		if (alwaysRemoveConstraints ||
				(oldContainer != null && ItemUtils.isConstraintContainer(oldContainer)))
		{
			stripAllConstraints(visualItems, gh);
		}

		return result;
	}

	/**
	 * Items already under destLayoutParent get their sets saved, so applying the record puts their
	 * constraints back. Items coming from elsewhere get null entries. Every item is stripped, and
	 * if the destination is not a constraint container the record stays empty.
	 */
	public static ConstraintHeuristicsRecord analyzeAndPrepMove(
			List<IComponentInstance> visualItems,
			IGeometryHelper gh,
			IComponentInstance destLayoutParent,
			boolean destIsConstraintContainer) throws ModelEditException
	{
		ConstraintHeuristicsRecord result = new ConstraintHeuristicsRecord();

		assert(destLayoutParent != null);
		assert(destIsConstraintContainer == ItemUtils.isConstraintContainer(destLayoutParent));

		if (destLayoutParent != null && destIsConstraintContainer)
			preserveConstraintsForNoOps(visualItems, destLayoutParent, result);

		stripAllConstraints(visualItems, gh);

		return result;
	}

	/**
	 * Removes constraints pass by pass in getConstraintPairs order, one edit batch per pass,
	 * skipping null items. The analyze methods call it only after they have read the constraints
	 * they need, since the removal cannot be read back.
	 */
	public static void stripAllConstraints(
			List<IComponentInstance> visualItems,
			IGeometryHelper gh) throws ModelEditException
	{
		gh.waitForUpdateComplete();
		IMXMLModel model = gh.getModel();

		for (ConstraintPair constraintPair : ConstraintPair.getConstraintPairs())
		{
			try {
				model.beginEditBatch();

				for (IComponentInstance item : visualItems) {
					if (item == null)
						continue;

					// A pair may name only one axis, so each member is null-checked before
					// unconstrain.
					if (constraintPair.horiz != null)
						gh.unconstrain(item, constraintPair.horiz);

					if (constraintPair.vert != null)
						gh.unconstrain(item, constraintPair.vert);
				}
			}
			finally{
				model.endEditBatch();
				gh.waitForUpdateComplete();
			}
		}
	}

	/**
	 * Drops the wrapper constraints when the wrapper turns out not to be constrainable, so
	 * applyToWrapper then does nothing. The per-item and all-item data are left untouched.
	 */
	public static void adjustWrapperConstraints(
			ConstraintHeuristicsRecord constraintInfo,
			boolean wrapperIsConstrainable)
	{
		if (!wrapperIsConstrainable)
			constraintInfo.wrapperConstraints = null;
	}

	// -----------------------------------------------------------------

	private static enum ConstraintAnchor
	{
		/**
		 * Single anchor used when the new wrapper is not a constraint container.
		 * getSingleConstraint maps x/y, left/top and baseline all to start.
		 */
		start,
		end,
		center;

		/**
		 * Maps the anchor to the bounds property leftTop, rightBottom or center, and converts it
		 * to the constraint type for the given axis.
		 */
		public IConstraintManager.ConstraintType toConstraintType(
				FCConstraintChecker.ConstraintDirection dir)
		{
			if (this == start) {
				return IConstraintManager.ConstraintType.fromBoundsProperty(
						FCConstraintChecker.BoundsProperty.leftTop, dir);
			}
			else if (this == end) {
				return IConstraintManager.ConstraintType.fromBoundsProperty(
						FCConstraintChecker.BoundsProperty.rightBottom, dir);
			}
			else if (this == center) {
				return IConstraintManager.ConstraintType.fromBoundsProperty(
						FCConstraintChecker.BoundsProperty.center, dir);
			}
			throw new IllegalArgumentException("Unknown ConstraintDirection: " + dir);
		}
		
	}

	/**
	 * Anchors on one axis. Unlike ConstraintAnchor it can express an item pinned to both edges,
	 * which is how a stretched size is recognized.
	 */
	private static enum ConstraintAnchors
	{
		start,
		end,
		startAndEnd,
		center;

		/**
		 * startAndEnd yields two types, the leftTop and rightBottom types for the axis; every
		 * other value yields one.
		 */
		public Set<IConstraintManager.ConstraintType>
		toConstraintTypes(
					FCConstraintChecker.ConstraintDirection dir)
		{
			Set<IConstraintManager.ConstraintType> result = EnumSet.noneOf(IConstraintManager.ConstraintType.class);
			if (this == start || this == startAndEnd) {
				result.add(IConstraintManager.ConstraintType.fromBoundsProperty(
						FCConstraintChecker.BoundsProperty.leftTop, dir));
			}
			if (this == end || this == startAndEnd) {
				result.add(IConstraintManager.ConstraintType.fromBoundsProperty(
						FCConstraintChecker.BoundsProperty.rightBottom, dir));
			}
			if (this == center) {
				result.add(IConstraintManager.ConstraintType.fromBoundsProperty(
						FCConstraintChecker.BoundsProperty.center, dir));
			}
			return result;
		}

		/**
		 * Combines the flags: (true, true) gives startAndEnd, a single true gives start or end,
		 * and (false, false) gives null, which callers treat as no anchor. This method never
		 * returns center.
		 */
		public static ConstraintAnchors
		anchorFor(
				boolean start,
				boolean end)
		{
			if (start && end)
				return startAndEnd;
			else if (start)
				return ConstraintAnchors.start;
			else if (end)
				return ConstraintAnchors.end;
			return null;
		}
		
	}

	/**
	 * Each item gets the geometry helper for its own model from the cache, since source and
	 * destination may belong to different models. Both width and height are forced, even when only
	 * one axis of the source is stretched.
	 */
	public static void alignSizeAcrossConstraintContainers(
			IComponentInstance sourceItem,
			IComponentInstance destItem,
			GeometryHelperCache ghc) throws ModelEditException
	{
		assert(!FCConstraintChecker.hasConstraints(destItem));

		boolean needsSizeFixup = false;

		// a source stretched between both edges by its constraints needs its size carried over,
		// since the destination has no constraints to stretch it

		final Set<BoundsProperty> constraintsV =
				FCConstraintChecker.getBoundsProperties(sourceItem, ConstraintDirection.horizontal);
		final Set<BoundsProperty> constraintsH =
				FCConstraintChecker.getBoundsProperties(sourceItem, ConstraintDirection.vertical);

		// Either axis alone sets the flag; the else-if only avoids a second test once it is
		// already set.
		if (constraintsV.contains(BoundsProperty.leftTop) &&
				constraintsV.contains(BoundsProperty.rightBottom))
		{
			needsSizeFixup = true;
		}
		else if (constraintsH.contains(BoundsProperty.leftTop) &&
				constraintsH.contains(BoundsProperty.rightBottom))
		{
			needsSizeFixup = true;
		}

		if (needsSizeFixup) {
			IGeometryHelper sourceGh = ghc.getGeometryHelper(sourceItem.getModel());
			IGeometryHelper destGh = ghc.getGeometryHelper(destItem.getModel());

			// validate destItem's layout parent before the size is forced
			destGh.getGeometryCommander().validateNow(ModelUtils.getLayoutParent(destItem));

			// The bounds are read only after the destination's layout parent has been validated;
			// the source's visual width and height are then forced onto destItem.
			FloatRectangle sourceBounds = sourceGh.getVisualBounds(sourceItem);
			destGh.forceActualSize(destItem, (double)sourceBounds.width, (double)sourceBounds.height, false);
		}
	}

	/**
	 * Returns "width,height" for each item stretched between both edges on an axis, null for the others.
	 */
	public static List<String> saveConstrainedObjectSizes(
			List<IComponentInstance> visualItems,
			IGeometryHelper gh)
	{
		// One entry per item, by index, so restoreObjectSizes can pair each entry with the same
		// list. This must run while the constraints are still present, because the stretch test
		// reads them.
		List<String> result = new ArrayList<String>(visualItems.size());

		for (IComponentInstance item : visualItems) {
			Set<BoundsProperty> constraintsV =
					FCConstraintChecker.getBoundsProperties(item, ConstraintDirection.horizontal);
			Set<BoundsProperty> constraintsH =
					FCConstraintChecker.getBoundsProperties(item, ConstraintDirection.vertical);

			if ((constraintsV.contains(BoundsProperty.leftTop) &&
					constraintsV.contains(BoundsProperty.rightBottom)) ||
					(constraintsH.contains(BoundsProperty.leftTop) &&
					constraintsH.contains(BoundsProperty.rightBottom)))
			{
				FloatRectangle bounds = gh.getVisualBounds(item);
				// For example, width 120.5 and height 40.25 give "120.5,40.25", which
				// restoreObjectSizes later splits at the comma.
				result.add(String.valueOf(bounds.width) + "," + bounds.height);
			}
			else
			{
				result.add(null);
			}
		}

		return result;
	}

	/**
	 * Splits each string at its first comma, so "120.5,40.25" yields width 120.5 and height 40.25.
	 * Null entries skip their item. The input must be in the format saveConstrainedObjectSizes
	 * writes, because a string without a comma makes substring throw.
	 */
	public static void restoreObjectSizes(
			List<IComponentInstance> visualItems,
			List<String> frozenSizes,
			IGeometryHelper gh) throws ModelEditException
	{
		assert(visualItems.size() == frozenSizes.size());

		for (int i=0; i < visualItems.size(); i++) {
			String frozenSize = frozenSizes.get(i);

			if (frozenSize == null)
				continue;

			int comma = frozenSize.indexOf(',');
			double width = Double.parseDouble(frozenSize.substring(0, comma));
			double height = Double.parseDouble(frozenSize.substring(comma + 1));
			gh.forceActualSize(visualItems.get(i), width, height, false);
		}
	}

	// -------------------------------------------------------------------------------------------------------

	// a stretched wrapper hands the children's own constraints on when they could have any;
	//  otherwise the wrapper's anchoring is applied to every item
	private static List<Set<BoundsProperty>>
	determineUnwrapConstraints(
				IComponentInstance oldWrapper,
				List<IComponentInstance> items,
				ConstraintDirection axis,
				Set<IConstraintManager.ConstraintType> allItemConstraints)
	{
		List<Set<BoundsProperty>> perItemConstraints = null;

		// The old wrapper's own anchoring on this axis decides which case applies.
		ConstraintAnchors wrapperConstraints = getConstraints(oldWrapper, axis);

		// Stretched wrapper: the children keep their own saved sets only if they could carry
		// constraints at all.
		if (wrapperConstraints == ConstraintAnchors.startAndEnd)
		{
			if (couldChildrenHaveConstraints(oldWrapper))
			{
				perItemConstraints = preserveAllConstraints(items, axis);
			}
			else if (!ModelUtils.isFXGInstance(oldWrapper) &&
					!(FCConstraintChecker.allowsManagedLayout(oldWrapper) &&
							FCConstraintChecker.hasManagedLayout(oldWrapper)))
			{
				// a stretched wrapper whose children can't have constraints isn't expected here
				assert(false) : "Unexpected item with constrained size: " + oldWrapper ;
			}
		}
		else if (wrapperConstraints != null &&
				wrapperConstraints != ConstraintAnchors.start)
		{
			// apply the wrapper's anchoring to every item
			allItemConstraints.addAll(wrapperConstraints.toConstraintTypes(axis));
		}

		// Returns null unless the children's sets were preserved, so the apply step does no
		// per-item work for this axis. For example, a wrapper anchored only at rightBottom adds
		// the end type to the shared set instead, and every item receives it.
		return perItemConstraints;
	}

	// -------------------------------------------------------------------------------------------------------

	private static List<Set<BoundsProperty>> preserveAllConstraints(
		List<IComponentInstance> items,
		ConstraintDirection axis)
	{
		// Builds a list parallel to items. A null item keeps a null slot so that indices stay
		// aligned with the item list used later.
		List<Set<BoundsProperty>> perItemConstraints = new ArrayList<Set<BoundsProperty>>(items.size());
		for (IComponentInstance item : items) {
			if (item != null)
			{
				Set<BoundsProperty> itemConstraints = FCConstraintChecker.getBoundsProperties(item, axis);
				perItemConstraints.add(itemConstraints);
			}
			else
			{
				perItemConstraints.add(null);
			}
		}

		assert(perItemConstraints.size() == items.size());

		return perItemConstraints;
	}

	/*
	 * keeps the constraints of the items that already sit in the destination layout parent
	 */
	private static void preserveConstraintsForNoOps(
			List<IComponentInstance> items,
			IComponentInstance destLayoutParent,
			ConstraintHeuristicsRecord result)
	{
		// Both lists are parallel to items. For example, item A already in the destination and
		// item B coming from elsewhere give [setsOfA, null] on each axis.
		result.perItemHConstraints = new ArrayList<Set<BoundsProperty>>(items.size());
		result.perItemVConstraints = new ArrayList<Set<BoundsProperty>>(items.size());

		boolean noOpFound = false;
		for (IComponentInstance item : items) {
			IComponentInstance layoutParent = ModelUtils.getLayoutParent(item);

			// Layout parents are compared by reference.
			if (layoutParent == destLayoutParent) {
				noOpFound = true;

				Set<BoundsProperty> itemHConstraints = FCConstraintChecker.getBoundsProperties(item, ConstraintDirection.horizontal);
				Set<BoundsProperty> itemVConstraints = FCConstraintChecker.getBoundsProperties(item, ConstraintDirection.vertical);

				result.perItemHConstraints.add(itemHConstraints);
				result.perItemVConstraints.add(itemVConstraints);
			}
			else {
				result.perItemHConstraints.add(null);
				result.perItemVConstraints.add(null);
			}
		}

		// don't hang onto the list unless there was something that needed it
		if (!noOpFound)
		{
			result.perItemHConstraints = null;
			result.perItemVConstraints = null;
		}
	}

	/**
	 * Tests by class name. Skinnable components and data groups count as yes; a Group counts only
	 * when a model for its custom component class is found; anything else counts as no.
	 */
	private static boolean
	couldChildrenHaveConstraints(
			IComponentInstance item)
	{
		// Asserts that the item's model is compatible in the current workspace before the class
		// checks run.
		PartialCompatibilityManager pcm = WorkspaceManager.getInstance().getCurrentPartialCompatibilityManager();
		assert(pcm.isCompatible(item.getModel()) ==
				PartialCompatibilityManager.IsCompatibleResult.COMPATIBLE);

		if (item.isInstanceOf("spark.components.supportClasses.SkinnableComponent"))
			return true;

		if (item.isInstanceOf("spark.components.Group"))
		{
			IBaseMXMLModel definition = ModelUtils.getModelForCustomComponent(
					item.getAsClass(),
					item.getModel().getContext(),
					true);

			if (definition != null)
				return true; // a custom Group class could have children with constraints

			return false;
		}

		if (item.isInstanceOf("spark.components.DataGroup"))
			return true;

		return false;
	}

	//---------------------------------------------------------------------------

	private static ConstraintAnchor
	getSingleCommonConstraint(
		List<IComponentInstance> visualItems,
		FCConstraintChecker.ConstraintDirection dir)
	{
		// Returns the anchor only when every item has exactly one anchoring constraint on the axis
		// and all of them match. An item with none or several, any mismatch, or an empty list
		// gives null. For example, left and left give start, while left and right give null.
		ConstraintAnchor commonConstraint = null;

		for (IComponentInstance item : visualItems) {
			ConstraintAnchor singleConstraint = getSingleConstraint(item, dir);

			if (singleConstraint == null)
				return null;

			if (commonConstraint == null)
			{	commonConstraint = singleConstraint;
			}
			else if (commonConstraint != singleConstraint)
			{	return null;// too many kinds
			}
		}

		return commonConstraint;
	}

	/**
	 * Unlike the single version, an item may carry two anchors here. Two items whose non-null
	 * results differ make the method return null, and an empty list also returns null.
	 */
	private static ConstraintAnchors
	getCommonConstraints(
			List<IComponentInstance> visualItems,
			FCConstraintChecker.ConstraintDirection dir)
	{
		ConstraintAnchors commonConstraints = null;

		for (IComponentInstance item : visualItems) {
			ConstraintAnchors itemConstraints = getConstraints(item, dir);

			if (commonConstraints == null)
			{	commonConstraints = itemConstraints;
			}
			else if (commonConstraints != itemConstraints)
			{
				return null;
			}
		}

		return commonConstraints;
	}

	/**
	 * Maps x/y, left/top and baseline to start, center to center, and rightBottom to end. For
	 * example, {leftTop, widthHeight} gives start, while {leftTop, rightBottom} gives null.
	 */
	private static ConstraintAnchor
	getSingleConstraint(IComponentInstance item, FCConstraintChecker.ConstraintDirection axis)
	{
		Set<BoundsProperty> constraints = FCConstraintChecker.getBoundsProperties(item, axis);

		// size constraints don't count as an anchor
		constraints.remove(BoundsProperty.widthHeight);

		// more than one kind of constraint on this axis
		if (constraints.size() != 1)
			return null;

		if (constraints.contains(BoundsProperty.xy))
		{	return ConstraintAnchor.start;
		}
		else if (constraints.contains(BoundsProperty.leftTop))
		{	return ConstraintAnchor.start;
		}
		else if (constraints.contains(BoundsProperty.baseline))
		{	return ConstraintAnchor.start;
		}
		else if (constraints.contains(BoundsProperty.center))
		{	return ConstraintAnchor.center;
		}
		else if (constraints.contains(BoundsProperty.rightBottom))
		{	return ConstraintAnchor.end;
		}

		// There *shouldn't* be any others left
		assert(false);

		return null;
	}

	/**
	 * center is returned before the other properties are examined, so {center, leftTop} counts as
	 * center. {leftTop, rightBottom} gives startAndEnd, and an empty set gives null. widthHeight
	 * is never looked at.
	 */
	private static ConstraintAnchors
	getConstraints(IComponentInstance item, FCConstraintChecker.ConstraintDirection axis)
	{
		Set<BoundsProperty> constraints = FCConstraintChecker.getBoundsProperties(item, axis);
		boolean start = false;
		boolean end = false;

		// center wins over the other anchors
		if (constraints.contains(BoundsProperty.center))
		{	return ConstraintAnchors.center;
		}

		if (constraints.contains(BoundsProperty.xy))
		{	start = true;
		}
		if (constraints.contains(BoundsProperty.leftTop))
		{	start = true;
		}
		if (constraints.contains(BoundsProperty.baseline))
		{	start = true;
		}
		if (constraints.contains(BoundsProperty.rightBottom))
		{	end = true;
		}

		return ConstraintAnchors.anchorFor(start, end);
	}

	/**
	 * Takes the union of the items' anchors: one item on start and another on end give
	 * startAndEnd, so the wrapper stretches. A center item alone also gives startAndEnd. The loop
	 * stops once both flags are set, and items without an anchor add nothing, so a list with no
	 * anchors at all gives null.
	 */
	private static ConstraintAnchors
	determineResizableWrapperConstraints(
			List<IComponentInstance> visualItems,
			FCConstraintChecker.ConstraintDirection axis)
	{
		boolean start = false;
		boolean end = false;

		for (IComponentInstance item : visualItems) {
			ConstraintAnchors itemConstraints = getConstraints(item, axis);

			if (itemConstraints == ConstraintAnchors.start)
			{	start = true;
			}
			else if (itemConstraints == ConstraintAnchors.end)
			{	end = true;
			}
			else if (itemConstraints == ConstraintAnchors.startAndEnd)
			{	start = true;
				end = true;
			}
			else if (itemConstraints == ConstraintAnchors.center)
			{
				// center-only is treated as growing in both directions
				start = true;
				end = true;
			}
		  
			if (start && end)
				break;
		}

		return ConstraintAnchors.anchorFor(start, end);
	}

	private static void
	determineWrapperConstraints(
			ConstraintHeuristicsRecord result,
			List<IComponentInstance> visualItems,
			boolean wrapperIsReplacement,
			boolean wrapperIsConstraintContainer)
	{
		// Always starts from a fresh empty set, so the wrapper may end with no constraint types
		// while wrapperConstraints is still non-null.
		result.wrapperConstraints = EnumSet.noneOf(IConstraintManager.ConstraintType.class);

		if (wrapperIsConstraintContainer)
		{
			// A replacement copies anchoring only when every item agrees on it.
			if (wrapperIsReplacement)
			{
				// are there common left/top or center/middle constraints?
				ConstraintAnchors wrapperHConstraints = getCommonConstraints(visualItems,
						ConstraintDirection.horizontal);
				ConstraintAnchors wrapperVConstraints = getCommonConstraints(visualItems,
						ConstraintDirection.vertical);

				// "start" alone adds no constraint to the wrapper
				if (wrapperHConstraints != null &&
						wrapperHConstraints != ConstraintAnchors.start)
					result.wrapperConstraints.addAll(wrapperHConstraints.toConstraintTypes(ConstraintDirection.horizontal));
				if (wrapperVConstraints != null &&
						wrapperVConstraints != ConstraintAnchors.start)
					result.wrapperConstraints.addAll(wrapperVConstraints.toConstraintTypes(ConstraintDirection.vertical));
			}
			else
			{
				// are there common stretching constraints across all items?
				ConstraintAnchors wrapperHConstraints =
						determineResizableWrapperConstraints(visualItems,
								ConstraintDirection.horizontal);
				ConstraintAnchors wrapperVConstraints =
						determineResizableWrapperConstraints(visualItems,
								ConstraintDirection.vertical);

				// "start" alone adds no constraint to the wrapper
				if (wrapperHConstraints != null &&
						wrapperHConstraints != ConstraintAnchors.start)
					result.wrapperConstraints.addAll(wrapperHConstraints.toConstraintTypes(ConstraintDirection.horizontal));
				if (wrapperVConstraints != null &&
						wrapperVConstraints != ConstraintAnchors.start)
					result.wrapperConstraints.addAll(wrapperVConstraints.toConstraintTypes(ConstraintDirection.vertical));

				// protect the children with their constraints to avoid surprises
				// -------------------------------------------

				result.perItemHConstraints = preserveAllConstraints(
						visualItems,
						ConstraintDirection.horizontal);

				// Saved before stripping, so applyToItems can put each item's own constraints back
				// after the wrap.
				result.perItemVConstraints = preserveAllConstraints(
						visualItems,
						ConstraintDirection.vertical);
			}
		}
		// if the new wrapper is NOT a constraint container, use the constraint only if
		//  all items share exactly one
		else
		{
			// must be one common constraint across all items
			ConstraintAnchor commonHConstraint =
					getSingleCommonConstraint(visualItems, ConstraintDirection.horizontal);
			ConstraintAnchor commonVConstraint =
					getSingleCommonConstraint(visualItems, ConstraintDirection.vertical);

			// For example, when all items are anchored only at right, the wrapper gets the
			// horizontal rightBottom type; when all are anchored at left, it gets nothing.
			if (commonHConstraint != null &&
					commonHConstraint != ConstraintAnchor.start)
			{	result.wrapperConstraints.add(commonHConstraint.toConstraintType(ConstraintDirection.horizontal));
			}
			if (commonVConstraint != null &&
					commonVConstraint != ConstraintAnchor.start)
			{	result.wrapperConstraints.add(commonVConstraint.toConstraintType(ConstraintDirection.vertical));
			}
		}
	}

	/**
	 * Returns the layout parent that every item shares, compared by reference. It gives null if
	 * any parent differs or the list is empty, and it is used only in asserts.
	 */
	private static IComponentInstance
	getCommonLayoutParent(List<IComponentInstance> visualItems)
	{
		IComponentInstance parent = null;

		for (IComponentInstance item : visualItems) {
			if (parent == null)
			{
				parent = ModelUtils.getLayoutParent(item);
			}
			else if (parent != ModelUtils.getLayoutParent(item))
			{
				return null;
			}
		}

		return parent;
	}
}
