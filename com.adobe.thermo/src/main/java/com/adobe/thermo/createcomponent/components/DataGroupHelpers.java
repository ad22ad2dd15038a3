/*
 * Part-specific behaviour for a data group assigned as a part of a skin and its item renderer.
 * Assigning runs afterAssignPart in a fixed order: it measures the renderer and skin, adds a
 * per-state highlight rectangle to the renderer, gives the data group a vertical layout, clipping
 * and a size, fixes the skin bounds, fills associated lists with default rows and makes renderer
 * components dynamic. Unassigning runs in two phases. unassignPartLater serializes the renderer's
 * binding info into a token, and unassignPartNow uses that token to clear bindings before breaking
 * the renderer apart. For developer list skins, conversion into this part is refused.
 */
package com.adobe.thermo.createcomponent.components;

import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.util.CollectionsUtil;
import com.adobe.flexbuilder.util.DebugUtil;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.designitems.utils.FloatRectangle;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.createcomponent.CreateComponentCommands;
import com.adobe.thermo.createcomponent.DefaultPartSpecificHelper;
import com.adobe.thermo.datacollections.DataCollectionsManager;
import com.adobe.thermo.datacollections.FcDummyDataProvider;
import com.adobe.thermo.geometry.GeometryHelperCache;
import com.adobe.thermo.geometry.GeometryManager;
import com.adobe.thermo.geometry.IGeometryHelper;
import com.adobe.thermo.utils.MXMLModelQueries;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

@SuppressWarnings("nls")
public class DataGroupHelpers extends DefaultPartSpecificHelper
{
	/**
	 * Measurements taken once in calcGeometry, before any edit, and read later by addItemHighlight
	 * and configureNewDataGroup.
	 */
	private static class GeometryCalculations
	{
		public double skinWidth;
		public double skinHeight;
		public double firstItemRendererWidth;
		public double firstItemRendererHeight;
		/**
		 * Offsets of the data group from the skin's left and top edges; configureNewDataGroup
		 * subtracts each twice to leave the same margin on both sides.
		 */
		public double horizontalPadding;
		public double verticalPadding;
	}
	
	/**
	 * Returns NONE for developer list skins so a data group can't be added there; in every other
	 * case it returns null rather than a method value.
	 */
	@Override
	public CreateComponentCommands.ConvertToPartMethod computeConvertToPartMethod(IStatefulMXMLModel skin,
			List<? extends IInstance> selection)
	{
		// Don't let the user add data groups to developer list skins
		if (WorkspaceManager.getInstance().getCurrentPartialCompatibilityManager().isDeveloperList(skin))
			return CreateComponentCommands.ConvertToPartMethod.NONE;
		else
			return null;
	}
	
	@Override
	public void afterAssignPart(IStatefulMXMLModel skinModel, IStatefulComponentInstance dataGroup) throws ModelEditException
	{
		// 1) Calculate some size measurements before doing anything.
		
		IFile irFile = WorkspaceManager.getInstance().getSkinHelper().getItemRendererSourceInProject(dataGroup);
		// This renderer model is edited in step 2 (highlight) and step 6 (dynamic components).
		IStatefulMXMLModel stIrModel = WorkspaceManager.getInstance().getStatefulModelForProjectFile(irFile);

		// One cache per call, released in the finally block so its geometry helpers are disposed
		// even if a step throws; steps 5 and 6 run after disposal and don't use it.
		GeometryHelperCache ghc = new GeometryHelperCache();
		
		try
		{
			// Must run first, because steps 2 to 4 change the renderer and skin sizes it measures.
			GeometryCalculations geometry = calcGeometry(skinModel, dataGroup, stIrModel, ghc);

			// 2) Add hover/selected state graphics to the item renderer.
			addItemHighlight(stIrModel, geometry);
				
			// 3) Set up the new data group: clipAndEnableScrolling=true, VerticalLayout
			configureNewDataGroup(dataGroup, geometry, ghc);
			
			// 4) Adjust skin height, width if needed
			GeometryManager.fixupComponentBounds(skinModel);
			// Applied to the skin root after its bounds are fixed, so properties left redundant by
			// the edits above are coalesced.
			skinModel.getBaseModel().getRoot().coalesceRedundantProperties(true);
		}
		finally
		{
			ghc.dispose();
		}
		
		// 5) Add an empty row and duplicate it 4 more times
		addDefaultDataToAssociatedLists(skinModel);
		
		// 6) Convert all subcomponents of the item renderer to dynamic variables
		autoMakeComponentsDynamic(stIrModel);
		
		// Make sure this didn't turn the skin into a developer list
		assert !WorkspaceManager.getInstance().getCurrentPartialCompatibilityManager().isDeveloperList(skinModel);
	}

	/**
	 * First unassign phase: it returns the renderer's serialized binding info as the token for
	 * unassignPartNow, or null when no renderer source file exists.
	 */
	@Override
	public Object unassignPartLater(IComponentInstance possiblePart, GeometryHelperCache ghc)
	{
		// See if there's an item renderer we need to try to break apart.
		IFile itemRendererFile = WorkspaceManager.getInstance().getSkinHelper().ensureItemRendererSourceExistsInProject(possiblePart);
		// ensureItemRendererSourceExistsInProject may still yield null or a missing file, and both
		// lead to a null token.
		if (itemRendererFile != null && itemRendererFile.exists())
		{
			// Grab the item renderer, and save a token that we'll use later for clearing the bindings.
			IStatefulMXMLModel stItemRendererModel = WorkspaceManager.getInstance().getStatefulModelForProjectFile(itemRendererFile);
			
			// The fake mapping is pushed only for the serialization, and the finally block pops it
			// even if serialization throws.
			FcDummyDataProvider.getInstance().pushFakeEipMapping(possiblePart, stItemRendererModel);
			try
			{
				List<IMXMLItem> root = CollectionsUtil.singletonList((IMXMLItem) stItemRendererModel.getRoot());
				// Serializes only the renderer root as a one-item list; the same single-root list
				// shape is rebuilt in unassignPartNow for clearBindingsAfterPaste.
				return DataCollectionsManager.getInstance().serializeBindingInfoForCopy(root);
			}
			finally
			{
				FcDummyDataProvider.getInstance().popFakeEipMapping();
			}
		}
		
		return null;
	}
	
	/**
	 * Second unassign phase: it consumes the token from unassignPartLater and returns the items
	 * that should be selected afterwards.
	 */
	@Override
	public List<? extends IMXMLItem> unassignPartNow(IComponentInstance possiblePart, Object token, GeometryHelperCache ghc)
			throws ModelEditException, CreateComponentCommands.CreateComponentException
	{
		IFile itemRendererFile = WorkspaceManager.getInstance().getSkinHelper().getItemRendererSourceInProject(possiblePart);
		// A null token or a missing renderer file falls through to the superclass behaviour, which
		// the assert below limits to unit-test runs.
		if (token != null && itemRendererFile != null && itemRendererFile.exists())
		{
			boolean irIsCompat = WorkspaceManager.getInstance().getCurrentPartialCompatibilityManager().isCompatible(itemRendererFile); 
			if (irIsCompat)
			{
				// Reads the renderer into a throwaway base model wrapped as stateful, so the
				// bindings are cleared on this copy before its content is broken apart into the
				// part's place.
				IBaseMXMLModel itemRendererModel = WorkspaceManager.getInstance().getThrowawayBaseModelForProjectFile(itemRendererFile);
				IStatefulMXMLModel stItemRendererModel = StatefulMXMLModelFactory.getStatefulModel(itemRendererModel);
				
				// Use the saved token to clear the bindings that can be copied, then break the item renderer apart.
				List<IMXMLItem> root = CollectionsUtil.singletonList((IMXMLItem) stItemRendererModel.getRoot());
				DataCollectionsManager.getInstance().clearBindingsAfterPaste(root, token);
				// writeModelNow is passed as false, so breakApartItem is not asked to write the
				// model at this point.
				List<? extends IInstance> result = CreateComponentCommands.getInstance().breakApartItem(possiblePart, stItemRendererModel, ghc, /* writeModelNow = */ false);
				
				return result;
			}
			else
			{
				// We can still make the base instance non-conditional.
				IBaseMXMLItem baseItem = StatefulMXMLModelFactory.getBaseItem(possiblePart);
				// For an incompatible renderer, only the base instance is changed: it gets an
				// empty included-states set with values transferred. The empty list then means
				// nothing new is selected.
				baseItem.setIncludedStates(new HashSet<String>(), null, /* transferValues = */ true);
				return new ArrayList<IInstance>();
			}
		}
		else
		{
			// Only expected when running unit tests.
			assert DebugUtil.isRunningThermoUnitTests();
			return super.unassignPartNow(possiblePart, token, ghc);
		}
	}
	
	/**
	 * Gives each list found by findAssociatedLists default data: all columns are removed, and a
	 * list with no rows gets NUM_DEFAULT_ROWS empty rows.
	 */
	private void addDefaultDataToAssociatedLists(IStatefulMXMLModel skinModel) throws ModelEditException
	{
		try
		{
			List<IBaseComponentInstance> associatedLists = findAssociatedLists(skinModel.getBaseModel());
			
			// Remove all the columns, then add an empty row and duplicate it if the list has no rows
			for (IBaseComponentInstance instance : associatedLists)
			{
				DataCollectionsManager.getInstance().removeAllColumns(instance);
				// Only empty lists get rows. For example, addEmptyRow gives 1 row and
				// duplicateRow(instance, 0, 4) adds 4 copies, for 5 in total; lists that already
				// have rows keep them, but they still lose their columns.
				if (DataCollectionsManager.getInstance().numRows(instance) == 0)
				{
					DataCollectionsManager.getInstance().addEmptyRow(instance);
					DataCollectionsManager.getInstance().duplicateRow(instance, 0, (NUM_DEFAULT_ROWS - 1));
				}
			}
			
			// Save the list instances.
			for (IBaseComponentInstance instance : associatedLists)
			{				
				try
				{
                    WorkspaceManager.getInstance().saveModelForProjectFile(instance.getModel());
				}
				catch (CoreException e)
				{
					GlobalLog.log(new StringBuilder("Failed to save list instance after creating default rows. File: ")
							.append(instance.getModel().getTextProvider().getFileName())
							.append(". List instance: ")
							.append(instance)
							.toString(), e);
				}
			}
		}
		catch (CoreException e)
		{
			GlobalLog.logFatal("Error while trying to add rows to an associated list after creating the item renderer.", e);
		}
	}
	
	/**
	 * Gathers the renderer's component instances of every potentially dynamic type and makes them
	 * all dynamic in one call, passing false for allStates.
	 */
	private void autoMakeComponentsDynamic(IStatefulMXMLModel itemRendererModel) throws ModelEditException
	{
		// Make everything dynamic for now
		Set<String> types = DataCollectionsManager.getInstance().getAllPotentiallyDynamicTypes();

		List<IComponentInstance> potentiallyDynamicComponents = new ArrayList<IComponentInstance>();
		for (String type : types)
			potentiallyDynamicComponents.addAll(itemRendererModel.findComponentInstanceByClassname(type));

		DataCollectionsManager.getInstance().makeDynamic(potentiallyDynamicComponents, false /* allStates */);
	}
	
	/**
	 * Worked example: a renderer of 200x40, and a data group at (10,10) in a skin at (0,0) of
	 * 100x100. This gives skinWidth max(100, 10+200)=210, skinHeight max(100, 10+40)=100, and both
	 * paddings 10. The grown skin size is kept only in these numbers; the model is not changed
	 * here.
	 */
	private GeometryCalculations calcGeometry(IStatefulMXMLModel skinModel, IStatefulComponentInstance dataGroup,
			IStatefulMXMLModel itemRendererModel, GeometryHelperCache ghc)
	{
		GeometryCalculations geometry = new GeometryCalculations();

		
		// Grab the item renderer bounds.
		IGeometryHelper itemRendererGh = ghc.getGeometryHelper(itemRendererModel);
		FloatRectangle firstItemRendererBounds = itemRendererGh.getDesignCommander().getItemContentBounds(itemRendererModel.getRoot());
		geometry.firstItemRendererWidth = firstItemRendererBounds.width;
		geometry.firstItemRendererHeight = firstItemRendererBounds.height;
		
		// Grab the bounds of the new data group and the skin, growing the skin to fit the item renderer.
		IGeometryHelper skinGh = ghc.getGeometryHelper(skinModel);
		FloatRectangle emptyDataGroupBounds = skinGh.getDesignCommander().getItemContentBounds(dataGroup);
		FloatRectangle skinBounds = skinGh.getDesignCommander().getItemContentBounds(skinModel.getRoot());
		skinBounds.width = Math.max(skinBounds.width, emptyDataGroupBounds.x + firstItemRendererBounds.width);
		skinBounds.height = Math.max(skinBounds.height, emptyDataGroupBounds.y + firstItemRendererBounds.height);
		geometry.skinWidth = skinBounds.width;
		geometry.skinHeight = skinBounds.height;
		geometry.horizontalPadding = emptyDataGroupBounds.x - skinBounds.x;
		geometry.verticalPadding = emptyDataGroupBounds.y - skinBounds.y;
		
		return geometry;
	}
	
	/**
	 * Adds a full-size background Rect at the topmost insertion position of the renderer, fills it
	 * with a solid colour, and gives it a separate alpha in each of the normal, hovered and
	 * selected states, all inside one edit batch.
	 */
	private void addItemHighlight(IStatefulMXMLModel itemRendererModel, GeometryCalculations geometry) throws ModelEditException
	{
		itemRendererModel.beginEditBatch();
		
		try
		{
			IDesignModel.IModelPosition insertionPos = itemRendererModel.getInsertionPositionProvider().getTopmostInsertionPosition();
			
			// normal state -> Rect.fill.color = #CED7EE
			IComponentInstance highlightRect = (IComponentInstance) insertionPos.newInstance("spark.primitives.Rect");
			highlightRect.setPrivateAttribute("http://ns.adobe.com/fxg/2008/dt", "userLabel", ThermoMessages.getString("Components.helpers.itemRendererBackgroundUserLabel"));
			// The Rect is sized to the renderer's measured content, so it covers the first
			// renderer exactly.
			GeometryManager.setWidthHeight(highlightRect, geometry.firstItemRendererWidth, geometry.firstItemRendererHeight, true);

			XMLName solidColorTag = itemRendererModel.getNamespaceHelper().getTagForClass("mx.graphics.SolidColor");
			IComponentInstance solidColor = (IComponentInstance) highlightRect.newPropertyValue("fill", solidColorTag, 0);
			solidColor.setProperty("color", HIGHLIGHT_RECT_COLOR);
			
			Set<String> allStates = new HashSet<String>();
			allStates.add("normal");
			allStates.add("hovered");
			allStates.add("selected");
			// The Rect must be included in all three states before per-state alpha values can be
			// set on it below.
			itemRendererModel.getBaseItem(highlightRect).setIncludedStates(allStates, allStates, /* transferValues = */ false);
			((IStatefulComponentInstance)itemRendererModel.getRoot()).setViewedState("normal");
			assert itemRendererModel.contains(highlightRect);
			highlightRect.setProperty("alpha", HIGHLIGHT_RECT_ALPHA_NORMAL);
			((IStatefulComponentInstance)itemRendererModel.getRoot()).setViewedState("hovered");
			assert itemRendererModel.contains(highlightRect);
			highlightRect.setProperty("alpha", HIGHLIGHT_RECT_ALPHA_HOVERED);
			((IStatefulComponentInstance)itemRendererModel.getRoot()).setViewedState("selected");
			assert itemRendererModel.contains(highlightRect);
			highlightRect.setProperty("alpha", HIGHLIGHT_RECT_ALPHA_SELECTED);
		}
		finally
		{		
			// Ends the batch in finally so it stays paired with beginEditBatch even when an edit
			// throws.
			itemRendererModel.endEditBatch();
		}
	}
	
	/**
	 * Gives the data group a vertical layout and clipping in one edit batch, then sets the same
	 * computed size in every state it exists in, and finally coalesces its properties.
	 */
	private void configureNewDataGroup(IComponentInstance dataGroup, GeometryCalculations geometry, GeometryHelperCache ghc) throws ModelEditException
	{
		final IStatefulMXMLModel model = (IStatefulMXMLModel) dataGroup.getModel();
		
		model.beginEditBatch();
		try
		{
			// layout=VerticalLayout
			XMLName layoutTag = model.getNamespaceHelper().getTagForClass("spark.layouts.VerticalLayout");
			dataGroup.newPropertyValue("layout", layoutTag, 0);
			// The layout value just created is pushed to the default value on the base property.
			IMXMLProperty layoutProp = dataGroup.getProperty("layout");
			((IBaseMXMLProperty) model.getBaseItem(layoutProp)).pushToDefaultValue();
			
			// clipAndEnableScrolling=true
			dataGroup.setPropertyInAllStates("clipAndEnableScrolling", "true");
		}
		finally
		{
			model.endEditBatch();
		}
		

		// width = Max(item renderer width, DataGroup width)
		final double width = Math.max(geometry.firstItemRendererWidth, geometry.skinWidth - (2 * geometry.horizontalPadding));

		// height = Max(item renderer height * 3, DataGroup height)
		final double height = Math.max(geometry.firstItemRendererHeight * 3, geometry.skinHeight - (2 * geometry.verticalPadding));
		final IBaseComponentInstance baseDataGroup = (IBaseComponentInstance) StatefulMXMLModelFactory.getBaseItem(dataGroup);

		// Visit all the states
		// extantStates.isEmpty() -> assume base state included
		Set<String> extantStates = baseDataGroup.getExtantStates();
		// Passes null when the data group has no extant states, which stands for the base state as
		// noted above.
		Set<String> statesToVisit = extantStates.isEmpty() ? null : extantStates;
		
		ModelUtils.visitStates(model, statesToVisit, new ModelUtils.ISimpleStateVisitor()
			{
				public void visit(String state) throws ModelEditException
				{
					// The stateful item is looked up again inside each visit, because the base
					// item alone does not carry the state being visited.
					IComponentInstance stDataGroup = (IComponentInstance) model.getStatefulItem(baseDataGroup);
					IGeometryHelper gh = ghc.getGeometryHelper(model); 
					gh.waitForUpdateComplete(); // in case the skin model has been changed since the beginning of this transaction
					GeometryManager.beginGeometryOperation(model);
					// Set inside a begin/end geometry operation pair on the skin model, once for
					// each visited state.
					gh.setActualSize(stDataGroup, width, height, true);
					GeometryManager.endGeometryOperation(model);
				}
			});
		
		// Run after every state has been sized, so duplicate per-state size values can be
		// coalesced.
		baseDataGroup.coalesceRedundantProperties(true);
	}
	
	private List<IBaseComponentInstance> findAssociatedLists(IMXMLModel model) throws CoreException
	{
		return MXMLModelQueries.findInstancesUsingFactory("spark.components.List", model, "skinClass", null);
	}
	
	static String Adobe_patent_B538 = "AdobePatentID=\"B538\"";
	
	/**
	 * One added empty row plus NUM_DEFAULT_ROWS - 1 duplicates of it.
	 */
	private static final int NUM_DEFAULT_ROWS = 5;
	
	/**
	 * Fill colour for the highlight Rect's SolidColor, stored as a string property value.
	 */
	private static final String HIGHLIGHT_RECT_COLOR = "0xCED7EE";
	/**
	 * Alpha of the highlight in each state: 0 hides it in normal, while hovered and selected show
	 * it at 0.3 and 0.5.
	 */
	private static final int HIGHLIGHT_RECT_ALPHA_NORMAL = 0;
	private static final double HIGHLIGHT_RECT_ALPHA_HOVERED = 0.3;
	private static final double HIGHLIGHT_RECT_ALPHA_SELECTED = 0.5;
}
