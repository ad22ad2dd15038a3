/*
 * Routes design-view context menu commands, from either the artboard or the inspector panel, to
 * singleton command handlers. The constructor takes a snapshot of the model's selection from the
 * workspace selection manager. execute then switches on a Commands value and makes one handler
 * call. Only the state-sharing, rasterize and resetSize cases use the snapshot lists; the other
 * cases leave selection handling to their handlers. String arguments come from an
 * ICommandDataProvider keyed by the key_ constants. Because the selection is read only once, at
 * construction, later selection changes are not seen by an existing instance.
 */
package com.adobe.thermo.contextmenu;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.ISelectionManager;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.util.CollectionsUtil;
import com.adobe.thermo.core.menus.ContextMenu;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.createcomponent.CreateComponentCommands;
import com.adobe.thermo.createcomponent.OptimizedGraphicCommands;
import com.adobe.thermo.datacollections.DataCollectionsManager;
import com.adobe.thermo.editcomponent.AutoSizeComponentMenuItem;
import com.adobe.thermo.editcomponent.ClipComponentMenuItem;
import com.adobe.thermo.editcomponent.EditComponentMenuItem;
import com.adobe.thermo.editcomponent.ExitEditingMenuItem;
import com.adobe.thermo.editincs.EditInAICS4MenuItem;
import com.adobe.thermo.editincs.EditInAICS5MenuItem;
import com.adobe.thermo.editincs.EditInPSCS5MenuItem;
import com.adobe.thermo.editincs.ExportAsFXGMenuItem;
import com.adobe.thermo.geometry.GeometryCommands;
import com.adobe.thermo.graphics.AlignmentCommands;
import com.adobe.thermo.graphics.ArrangeZOrderCommands;
import com.adobe.thermo.graphics.GraphicsCommands;
import com.adobe.thermo.interfaces.InteractionsFlexInterface;
import com.adobe.thermo.layers.LayersCommands;
import com.adobe.thermo.library.ReplaceCommands;
import com.adobe.thermo.propertiespanel.PropertiesPanel;
import com.adobe.thermo.states.MakeSameMenuItem;
import com.adobe.thermo.states.SharingCommands;
import com.adobe.thermo.timeline.TimelineModel;
import com.adobe.thermo.zoom.ZoomCommands;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.graphics.Point;

@SuppressWarnings("unused")
public class DesignContextMenuCommands {

	/**
	 * Each constant matches one case in execute. The switch has no default branch, so a constant
	 * added here without a matching case makes execute do nothing.
	 */
	public enum Commands {	
		addNewLayer,
		addNewSublayer,
		duplicate,
		delete,
		
		cut,
		copy,
		paste,
		
		zoomIn,
		zoomOut,
		
		alignLeft,
		alignHCenter,
		alignRight,
		alignTop,
		alignVCenter,
		alignBottom,
		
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
		alignToArtboard,
		
		shareToState,
		removeFromState,
		shareInAllStates,
		shareInCurrentStateOnly,
		makeSameAcrossStates,
		
		editComponent,
		exitEditing, 
		convertToPart,
		convertToComponent,
		convertToDeveloperComponent,
		convertToCustomComponent,
		addToTimeline,
		breakApart,
		makeDynamic,
		makeStatic,
		
		toggleAutoSize,
		toggleClipComponent,
		
		arrangeBringToFront,
		arrangeBringForward,
		arrangeSendBackward,
		arrangeSendToBack,
		
		editInAICS4,
		editInAICS5,
		editInPSCS5,
		exportAsFXG,
		
		groupGraphics,
		ungroupGraphics,
		convertToFXG,
		breakApartFXG,
		rasterize,
		
		addInteraction,
		replaceWith,
		resetSize,
		unconstrain,
		constrainAll
	};
	
	/**
	 * Supplies the string arguments a command needs. Only the four sharing commands, convertToPart
	 * and convertToComponent read it, so callers can pass null for every other command.
	 */
	public static interface ICommandDataProvider {
		public String get(String key);
	}
	
	/**
	 * Implements the interface's get(String) by delegating to HashMap.get. A missing key returns
	 * null, and execute passes that null on to the handler unchanged.
	 */
	public static class MapDataProvider extends HashMap<String, String> implements ICommandDataProvider {
		private static final long serialVersionUID = 1L;
		public String get(String key) {
			return super.get(key);
		}
	}
	
	// keys for the values supplied through ICommandDataProvider
	public static final String key_stateName = "stateName"; 
	/**
	 * viewedState is read by shareToState, shareInAllStates and shareInCurrentStateOnly.
	 * stateName, declared above, is read by shareToState and removeFromState.
	 */
	public static final String key_viewedState = "viewedState"; 
	/**
	 * partID and partType are both read only by convertToPart.
	 */
	public static final String key_partID = "partID"; 
	public static final String key_partType = "partType";
	/**
	 * Read only by convertToComponent as the class to convert the selection into.
	 */
	public static final String key_componentClass = "componentClass";
	
	/**
	 * Also passed to editComponent, breakApart, makeDynamic and makeStatic, and it decides where
	 * stateSharingSelection is taken from.
	 */
	protected final boolean forArtboard; // artboard or inspector panel menu
	protected final IStatefulMXMLModel currentModel;
	/**
	 * rasterize and resetSize use this list even when the menu belongs to the inspector panel.
	 */
	protected List<? extends IInstance> artboardSelection; // some operations use the actual artboard selection, others the inspector panel selection
	protected List<? extends IInstance> stateSharingSelection;
	/**
	 * Holds the base-item form of stateSharingSelection, computed once in the constructor. It is
	 * the list the four sharing commands receive.
	 */
	protected List<? extends IBaseMXMLItem> stateSharingSelectionAsBaseItems;
	
	public DesignContextMenuCommands(IStatefulMXMLModel currentModel, boolean forArtboard) {
		this.currentModel = currentModel;
		this.forArtboard = forArtboard;
		// Selection state is looked up per model, so the lists below belong to currentModel.
		final ISelectionManager sm = WorkspaceManager.getSelectionManager(currentModel);
		this.artboardSelection = sm.getSelectionForArtboard();
		// this is either the artboard selection or the inspector panel selection.
		this.stateSharingSelection = forArtboard ? this.artboardSelection : sm.getSelection(true, false, true, true, false);
		// Converting once here means every sharing case works on the same snapshot.
		this.stateSharingSelectionAsBaseItems = ModelUtils.getBaseItems(this.stateSharingSelection);
	}
	
	/**
	 * Makes one handler call per command; a ModelEditException thrown by a handler propagates to
	 * the caller. menu is read only by addInteraction, and data only by the six cases that take
	 * arguments.
	 */
	public void execute(Commands command, ICommandDataProvider data, ContextMenu menu) throws ModelEditException {
		
		switch(command) {
		case addNewLayer: LayersCommands.getInstance().addLayer(); break;
		case addNewSublayer: LayersCommands.getInstance().addSublayer(); break;
		case duplicate: LayersCommands.getInstance().duplicateLayers(); break;
		case delete: LayersCommands.getInstance().deleteLayer(); break;
		
		case cut: DesignEditActions.getInstance().getCutAction().run(); break;
		case copy: DesignEditActions.getInstance().getCopyAction().run(); break;
		case paste: DesignEditActions.getInstance().getPasteAction().run(); break;
		
		case zoomIn: ZoomCommands.getInstance().zoomIn(); break;
		case zoomOut: ZoomCommands.getInstance().zoomOut(); break;
		
		case alignLeft: AlignmentCommands.getInstance().alignSelectionLeft(); break;
		case alignHCenter: AlignmentCommands.getInstance().alignSelectionHorizontalCenter(); break;
		case alignRight: AlignmentCommands.getInstance().alignSelectionRight(); break;
		case alignTop: AlignmentCommands.getInstance().alignSelectionTop(); break;
		case alignVCenter: AlignmentCommands.getInstance().alignSelectionVerticalCenter(); break;
		case alignBottom: AlignmentCommands.getInstance().alignSelectionBottom(); break;
		
		case distributeTop: AlignmentCommands.getInstance().distributeSelectionTop(); break;
		case distributeVCenter: AlignmentCommands.getInstance().distributeSelectionVCenter(); break;
		case distributeBottom: AlignmentCommands.getInstance().distributeSelectionBottom(); break;
		case distributeLeft: AlignmentCommands.getInstance().distributeSelectionLeft(); break;
		case distributeHCenter: AlignmentCommands.getInstance().distributeSelectionHCenter(); break;
		case distributeRight: AlignmentCommands.getInstance().distributeSelectionRight(); break;
		
		case matchWidth: AlignmentCommands.getInstance().matchSelectionWidth(); break;
		case matchHeight: AlignmentCommands.getInstance().matchSelectionHeight(); break;
		case matchWidthAndHeight: AlignmentCommands.getInstance().matchSelectionWidthAndHeight(); break;
		case spaceHorizontal: AlignmentCommands.getInstance().spaceSelectionHorizontal(); break;
		case spaceVertical: AlignmentCommands.getInstance().spaceSelectionVertical(); break;
		// Reads the current flag and stores its negation, so false becomes true and true becomes
		// false. No selection is touched here.
		case alignToArtboard: AlignmentCommands.getInstance().setAlignToArtboard(!AlignmentCommands.getInstance().getAlignToArtboard()); break;
	
		// The handler takes a collection of target states, so the single stateName is wrapped in a
		// singleton set. If the key is missing, the set holds null.
		case shareToState: SharingCommands.getInstance().shareToStates(currentModel, this.stateSharingSelectionAsBaseItems, data.get(DesignContextMenuCommands.key_viewedState), Collections.singleton(data.get(DesignContextMenuCommands.key_stateName))); break;
		case removeFromState: SharingCommands.getInstance().removeFromState(currentModel, this.stateSharingSelectionAsBaseItems, data.get(DesignContextMenuCommands.key_stateName)); break;
		
		case shareInAllStates: SharingCommands.getInstance().shareToAllStates(currentModel, this.stateSharingSelectionAsBaseItems, data.get(DesignContextMenuCommands.key_viewedState)); break;
		case shareInCurrentStateOnly: SharingCommands.getInstance().shareToCurrentStateOnly(currentModel, this.stateSharingSelectionAsBaseItems, data.get(DesignContextMenuCommands.key_viewedState)); break;
		
		// Unlike the other sharing cases, this one gets neither the model nor the snapshot from
		// here.
		case makeSameAcrossStates: MakeSameMenuItem.getInstance().execute(); break;
		
		// Passing forArtboard tells the handler which panel the menu came from.
		case editComponent: EditComponentMenuItem.getInstance().execute(this.forArtboard); break;
		
		case exitEditing: ExitEditingMenuItem.getInstance().execute(); break;
		
		// Both values come from data; a missing key gives null, which is passed on to
		// convertSelectionToPart unchanged.
		case convertToPart: final String partType = data.get(DesignContextMenuCommands.key_partType);
												final String partId = data.get(DesignContextMenuCommands.key_partID); 
												CreateComponentCommands.getInstance().convertSelectionToPart(partType, partId); break;
		
		// The class name comes from data, unlike convertToCustomComponent below.
		case convertToComponent: final String componentClass = data.get(DesignContextMenuCommands.key_componentClass);
														CreateComponentCommands.getInstance().convertSelectionToComponent(componentClass, true); break;
		
		case convertToDeveloperComponent: CreateComponentCommands.getInstance().selectDeveloperComponentDlg(); break;
		
		// Always converts with the fixed class name spark.components.Group instead of reading one
		// from data.
		case convertToCustomComponent: CreateComponentCommands.getInstance().convertSelectionToCustomComponent("spark.components.Group", true); break;
		
		case addToTimeline: TimelineModel.getInstance().addCurrentSelectionToCurrentTimeline(); break;
		
		// Takes forArtboard, like makeDynamic and makeStatic below, so the handler can pick the
		// right selection source.
		case breakApart: CreateComponentCommands.getInstance().breakSelectionApart(this.forArtboard); break;
		
		case makeDynamic: DataCollectionsManager.getInstance().makeSelectionDynamic(this.forArtboard); break; 
		case makeStatic: DataCollectionsManager.getInstance().makeSelectionStatic(this.forArtboard); break;
		
		case toggleAutoSize: AutoSizeComponentMenuItem.getInstance().execute(); break;
		case toggleClipComponent: ClipComponentMenuItem.getInstance().execute(); break;
		
		case arrangeBringToFront: ArrangeZOrderCommands.getInstance().bringToFront(); break;
		case arrangeBringForward: ArrangeZOrderCommands.getInstance().bringForward(); break;
		case arrangeSendBackward: ArrangeZOrderCommands.getInstance().sendBackward(); break;
		case arrangeSendToBack: ArrangeZOrderCommands.getInstance().sendToBack(); break;
		
		case editInAICS4: EditInAICS4MenuItem.getInstance().execute(); break;
		case editInAICS5: EditInAICS5MenuItem.getInstance().execute(); break;
		case editInPSCS5: EditInPSCS5MenuItem.getInstance().execute(); break;
		case exportAsFXG: ExportAsFXGMenuItem.getInstance().execute(); break;
		
		case groupGraphics: GraphicsCommands.getInstance().groupGraphics(); break;
		case ungroupGraphics: GraphicsCommands.getInstance().unGroupGraphics(); break;
		
		case convertToFXG: OptimizedGraphicCommands.getInstance().convertSelectionToFXGAsset(); break;
		case breakApartFXG: OptimizedGraphicCommands.getInstance().breakApartFXGAsset(); break;
		// rasterize runs only when canRasterize accepts the artboard snapshot. Otherwise the case
		// does nothing and reports nothing to the caller.
		case rasterize: {
			if (GraphicsCommands.getInstance().canRasterize(this.artboardSelection)) {
				GraphicsCommands.getInstance().rasterize();
			}
		} break;
		
		case addInteraction: 
		{
			// The menu's own location is used as the editor position, so the editor opens where
			// the menu was shown. menu must be non-null for this command.
			Point cursor = menu.getMenuLocation();
			InteractionsFlexInterface.getInstance().showEditor(cursor);
		} break;
		
		case replaceWith: 
			ReplaceCommands.getInstance().replaceSelectionWithAsset(); break;
		
		case resetSize: 
			// Uses the artboard snapshot, not the inspector selection, narrowed to
			// IComponentInstance with CollectionsUtil.cast before the natural sizes are restored.
			List<IComponentInstance> items = CollectionsUtil.cast(this.artboardSelection, IComponentInstance.class);
			PropertiesPanel.PropertiesCommands.restoreNaturalSize(items); break;
		
		// unconstrain and constrainAll work on the selection through GeometryCommands and do not
		// use the snapshot lists held here.
		case unconstrain: GeometryCommands.getInstance().unconstrainSelectionAll(); break;
		case constrainAll: GeometryCommands.getInstance().constrainSelectionAll(); break;
		}
	}
	
	

}
