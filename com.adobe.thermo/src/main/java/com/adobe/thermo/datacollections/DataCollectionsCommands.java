package com.adobe.thermo.datacollections;

import com.adobe.flexbuilder.designmodel.DesignModelEvent;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModelListener;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.ISelectionManager;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.util.CollectionsUtil;
import com.adobe.flexbuilder.util.IXMLConstants;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.core.Command;
import com.adobe.thermo.core.RemoteFunction;
import com.adobe.thermo.core.Synchronous;
import com.adobe.thermo.core.flashviews.FlexDialogResultHandler;
import com.adobe.thermo.core.remoteobject.IRemoteObjectImplementation;
import com.adobe.thermo.core.workspace.ComponentsLibraryDataModel;
import com.adobe.thermo.core.workspace.IDesignStackFrame;
import com.adobe.thermo.core.workspace.IDesignStackListener;
import com.adobe.thermo.core.workspace.IDesignStackListener2;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.interfaces.CollectionProxyInterface;
import com.adobe.thermo.library.LibraryCommands;
import com.adobe.thermo.models.MXMLModelSharingAdapter;
import com.adobe.thermo.utils.MXMLModelQueries;
import com.adobe.thermo.utils.SelectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.widgets.Display;

/**
 * Singleton that links the design-time data panel's remote calls to the design model. It tracks
 * which list the panel shows and re-evaluates that on selection and design stack changes. Nothing
 * is registered until initialize() runs.
 */
public class DataCollectionsCommands implements IRemoteObjectImplementation {

	public static DataCollectionsCommands getInstance() {
		return _instance;
	}

	private static DataCollectionsCommands _instance = new DataCollectionsCommands();

	/**
	 * The list whose data is currently showing in the panel. Null if designtime-developer-list is not
	 * currently shown in panel
	 */
	private IComponentInstance currentListShowing = null;
	private IStatefulMXMLModel currentModel;
	private boolean popUpShowing = false;

	/**
	 * Moves the model listener from the old list's model to the new one, so only the shown list's
	 * model is watched. Passing null just detaches.
	 */
	protected void setCurrentListShowing(IComponentInstance c) {
		if (currentListShowing != null) {
			currentListShowing.getModel().removeModelListener(designModellistenerList);
		}
		currentListShowing = c;
		if (currentListShowing != null) {
			// when a list is set... we add the modellistener to react to changes in the skin
			currentListShowing.getModel().addModelListener(designModellistenerList);
		}
	}

	/**
	 * Detaches the selection listener but leaves currentModel set. Callers follow this with
	 * setCurrentModel.
	 */
	private void unsetCurrentModel() {
		if (currentModel != null) {
			ISelectionManager sm = WorkspaceManager.getSelectionManager(currentModel);
			sm.removeSelectionChangedListener(selectionChangeListenerEIP);
		}
	}

	/**
	 * Refreshes the panel even when m is null, which clears it because findListToShowInUI returns
	 * null for a null model.
	 */
	private void setCurrentModel(IStatefulMXMLModel m) {
		currentModel = m;
		if (currentModel != null) {
			ISelectionManager sm = WorkspaceManager.getSelectionManager(currentModel);
			sm.addSelectionChangedListener(selectionChangeListenerEIP);
		}
		refreshUI();
	}

	/**
	 * On a pop, the listener is detached before the frame goes and reattached to whatever model is
	 * current afterwards. On a push, both steps happen together. Keep unset before set so the
	 * previous model's selection manager does not keep the listener.
	 */
	private IDesignStackListener designStackListener = new IDesignStackListener2() {
		public void frameAboutToPop(IDesignStackFrame frame) {
			unsetCurrentModel();
		}

		public void framePopped(IDesignStackFrame frame) {
			setCurrentModel(WorkspaceManager.getInstance().getCurrentModel());
		}

		public void framePushed(IDesignStackFrame frame) {
			unsetCurrentModel();
			setCurrentModel(WorkspaceManager.getInstance().getCurrentModel());
		}
	};

	/**
	 * Model listener to listen for skin/property changes
	 */
	private class MyDesignModelListener implements IDesignModelListener {

		public void modelAboutToBeChanged(DesignModelEvent event) {
			// do nothing
		}

		/**
		 * One event can carry several items, and each relevant item queues its own reload. A batch
		 * that touches the list three times schedules three reloads.
		 */
		public void modelChanged(DesignModelEvent event) {
			for (DesignModelEvent.ItemEvent e : event.getItems()) {
				// find out if there is a change that affects us, meaning either the current list,
				// or its itemrenderer
				if (hasRelevantChanges(e)) {
					reloadDiTiData(true);
				}
			}
		}

		// find out whether there are changes relavant to either, the currently selected list or its skin
		private boolean hasRelevantChanges(DesignModelEvent.ItemEvent event) {
			if (currentListShowing == null) { // if there is no list to listen for, just return
				return false;
			}

			IDesignItem item = event.item;

			// if the changes are to the list itself, or DataGroup within it, return true
			// (accessing the dataGroup is too expensive, and may not even exist, instead check if the item is a descendant of currentListShowing)
			if (currentListShowing == item || currentListShowing.isAncestorOf(item) || item.isAncestorOf(currentListShowing)) {
				return true;
			}

			// if the item changed is a "spark.components.supportClasses.ListBase" (ie: the list or one of its subclasses)
			// also return true
			if (item instanceof IComponentInstance) {
				// Any ListBase anywhere in the model counts. refreshUI runs first so the panel can
				// switch lists before the reload reads currentListShowing.
				if (((IComponentInstance) item).isInstanceOf("spark.components.supportClasses.ListBase")) {
					refreshUI();
					return true;
				} else {
					return false;
				}
			} else { // otherwise the item is other that a component or its a component that doesnt implement from spark.components.supportcalsses.ListBase
				return false;
			}
		}
	}

	private MyDesignModelListener designModellistenerList = new MyDesignModelListener();

	// LISTENS for selection changes.
	private ISelectionChangedListener selectionChangeListenerEIP = new SelectionUtils.DeferredSelectionChangedListener(
			new MySelectionChangedListener(), true);

	protected class MySelectionChangedListener implements ISelectionChangedListener {
		public void selectionChanged(SelectionChangedEvent event) {
			// Must run before refreshUI. refreshUI may switch currentListShowing, while
			// commitPendingEdit captures the list the edit was made in.
			commitPendingEdit();
			refreshUI();
		}
	}

	// if the last edit was pending before being cancelled here, it should
	// be committed the next time Flex enters an idle state
	private void commitPendingEdit() {
		Map<String,String> pendingEdit = CollectionProxyInterface.getInstance().cancelPendingEdit();
		// Null means no edit was pending.
		if (pendingEdit == null) {
			return;
		}
		IComponentInstance list = getSelectedList();
		String rowIndex = pendingEdit.get("rowIndex");
		String colName = pendingEdit.get("columnName");
		String value = pendingEdit.get("value");
		// The write runs later on the UI thread with the list captured now. doUpdateCell re-checks
		// that the list is still in its model, so an edit for a removed list is dropped.
		Display.getDefault().asyncExec(
				new Runnable() {
					public void run() {
						try {
							doUpdateCell(list, rowIndex, colName, value);
						} catch (ModelEditException e) {
							// A failure is only logged, and the edit is lost.
							GlobalLog.logFatal("Failed to commit pending desing-time data edit");
						}
					}
				});
	}

	/**
	 * Refresh UI
	 */
	private void refreshUI() {
		// #1 first get whether there is a list showing in the artboard OR in the elementPropertiesPanel ...
		IComponentInstance listToShow = findListToShowInUI();
		// Three outcomes. A developer list empties the panel with true and stops tracking. Another
		// list reloads only if it differs from the one shown. No list empties the panel with
		// false.
		if (listToShow != null) {

			// #2 If its a developers list...we just empty the model in the panel.. with explanation that its a developers list
			boolean isDeveloperList = WorkspaceManager.getInstance().getCurrentPartialCompatibilityManager().isDeveloperList(listToShow);
			if (isDeveloperList) {
				CollectionProxyInterface.getInstance().emptyModel(true);
				setCurrentListShowing(null);
			} else {
				// otherwise we better update the list showing in panel, we only do it if there is a change
				if (currentListShowing != listToShow) {
					setCurrentListShowing(listToShow);
					reloadDiTiData(false);
				}
			}
		} else {
			// at this point there is no list to show in the design-time data panel
			// so we should clear the contents of the datacollection panel
			// and pass an arg to sync panel to show appropriate message
			CollectionProxyInterface.getInstance().emptyModel(false);
			// there is no current list showing in the panel
			setCurrentListShowing(null);
		}
	}

	/**
	 * Find the list to show in UI
	 *
	 * @return IComponentInstance
	 */
	private IComponentInstance findListToShowInUI() {
		// Selection wins over the design stack. The order is: a single selected ListBase; then the
		// innermost frame if it is a ListBase; then, if that frame is a DataGroup, the frame
		// beneath it if that is a ListBase. For example, frames [List, DataGroup] with nothing
		// selected returns the List.
		if (currentModel == null) {
			return null;
		}

		// #1 first get whether there is a list showing in the artboard OR in the elementPropertiesPanel ...
		ISelectionManager sm = WorkspaceManager.getSelectionManager(currentModel);
		List<? extends IInstance> selection = sm.getSelectionForArtboard();
		List<IDesignStackFrame> frames = WorkspaceManager.getInstance().getDesignStack().getFrames();

		// 1st option is whether the selection is a single list instance
		if (selection.size() == 1) {
			IInstance designItem = selection.get(0);
			if (designItem instanceof IComponentInstance) {
				IComponentInstance componentSelected = (IComponentInstance) designItem;
				if (componentSelected.isInstanceOf("spark.components.supportClasses.ListBase")) {
					return componentSelected;
				}
			}
		}

		// if the 1st option, was not the case.. then check to see whether we are in the elementProperties Panel...
		if (frames.size() > 0) {
			IComponentInstance eipComp = frames.get(frames.size() - 1).getInstance();
			if (eipComp != null) { // its a list instance or a list's itemrenderer?

				if (eipComp.isInstanceOf("spark.components.supportClasses.ListBase")) { // its a list
					return eipComp;
				}
				if (frames.size() > 1) {// only if the above failed, and there is more than 1 frame, lets check whether the 2nd frame from end is dataGroup of list
					IComponentInstance eipComp2 = frames.get(frames.size() - 2).getInstance();
					if (eipComp != null && eipComp.isInstanceOf("spark.components.DataGroup")) { // note: eipComp is dataGroup here, not a list
						if (eipComp2 != null && eipComp2.isInstanceOf("spark.components.supportClasses.ListBase")) {
							return eipComp2;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Runs later on the display thread and reads currentListShowing at run time. It may load a
	 * different list than when scheduled, or nothing if the list was cleared meanwhile.
	 */
	private void reloadDiTiData(boolean sticky) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				if (currentListShowing != null) {
					ArrayCollectionManager manager = new ArrayCollectionManager(currentListShowing);
					List<Map<String,String>> rows = manager.serializeToPanel();

					// now replace all the bitmaps namely
					Schema schema = getSchema();
					for (Map<String,String> row : rows) {
						for (Map.Entry<String,String> cell : row.entrySet()) {
							if (schema.bitmapColumns.contains(cell.getKey())) {
								// decode it into a valid uri
								IFile file = MXMLModelQueries.decodeDataCollectionImage(currentListShowing, cell.getValue());
								cell.setValue(file == null ? IXMLConstants.emptyString : FILE_URI_PREFIX + file.getLocation().toOSString());
							}
						}
					}

					CollectionProxyInterface.getInstance().loadModel(rows, schema.columnInfo);
				}
			}
		});
	}

	public void initialize() {
		WorkspaceManager.getInstance().getDesignStack().addListener(designStackListener);
	}

	private static final String KEY_TYPE = "type";
	private static final String KEY_FRIENDLY_NAME = "friendlyName";
	private static final String KEY_DATA_NAME = "dataName";

	private static final String FILE_URI_PREFIX = "file:///";

	/**
	 * A helper class that encapsulates schema
	 */
	private static class Schema {
		public List<Map<String,String>> columnInfo = new ArrayList<Map<String,String>>();
		public Set<String> bitmapColumns = new HashSet<String>();

		/** Lists each column's data name, friendly name and type */
		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer("List Schema:\n");
			for (Map<String,String> column : columnInfo) {
				sb.append(column.get(KEY_DATA_NAME));
				sb.append(" (\"");
				sb.append(column.get(KEY_FRIENDLY_NAME));
				sb.append("\"): ");
				sb.append(column.get(KEY_TYPE));
				sb.append('\n');
			}
			return sb.toString();
		}
	}

	private IComponentInstance getSelectedList() {
		return currentListShowing;
	}

	/**
	 * Retrieves the schema of the list currently showing in the panel
	 */
	private Schema getSchema() {
		// Only call this while a list is showing; both callers check currentListShowing first.
		assert currentListShowing != null; // should be called only when model is not null
		final String STYLE_SKIN_CLASS = "skinClass"; //$NON-NLS-1$
		boolean isCustomList = false;
		isCustomList = currentListShowing.getProperty(STYLE_SKIN_CLASS) != null;
		Schema result = new Schema();
		boolean isNonSkinnableComponent = ComponentsLibraryDataModel.isUnskinnableComponent(currentListShowing.getAsClass());
		// A list without skinClass, or of an unskinnable class, gets one text column with an empty
		// data name and the localized label plus " 1".
		if (isNonSkinnableComponent || !isCustomList){
			// for all the non-skinnable components.. we just return one column
			Map<String,String> singleColumn = new HashMap<String,String>();
			singleColumn.put(KEY_DATA_NAME, IXMLConstants.emptyString);
			singleColumn.put(KEY_FRIENDLY_NAME, ThermoMessages.getString("DataCollections.columnType.text") + " 1"); //$NON-NLS-1$
			singleColumn.put(KEY_TYPE,
					IDynamicComponentWrapper.DynamicComponentColumnType.TEXT.toString());
			result.columnInfo.add(singleColumn);
			return result;
		}

		IBaseMXMLModel itemRendererModel = ListUtils.getListItemRenderer(currentListShowing);
		// A skinned list whose item renderer cannot be found yields an empty schema, so the panel
		// gets rows but no columns.
		if (itemRendererModel == null) {
			return result;
		}
		Map<String,IDynamicComponentWrapper> dynamicComponents = DataCollectionsManager.getInstance().findColumns(itemRendererModel);
		// Column order follows the iteration order of the map returned by findColumns.
		for (IDynamicComponentWrapper dc : dynamicComponents.values()) {
			Map<String,String> column = new HashMap<String,String>();
			String dataName = dc.getBoundColumn();
			IDynamicComponentWrapper.DynamicComponentColumnType columnType = dc.getColumnType();
			column.put(KEY_DATA_NAME, dataName);
			column.put(KEY_FRIENDLY_NAME, dc.getBoundColumnFriendlyName());
			column.put(KEY_TYPE, columnType.toString());
			result.columnInfo.add(column);
			if (columnType == IDynamicComponentWrapper.DynamicComponentColumnType.URL) {
				result.bitmapColumns.add(dataName);
			}
		}
		return result;
	}

	@Command
	@RemoteFunction("rowId")
	public void removeRow(String rowId) throws IndexOutOfBoundsException, ModelEditException {
		IComponentInstance componentSelected = getSelectedList();
		if (componentSelected != null) {
			// A non-numeric rowId throws NumberFormatException. With no list showing, the call
			// does nothing.
			int rowIndex = Integer.parseInt(rowId);
			if (rowIndex < (DataCollectionsManager.getInstance().numRows(componentSelected))) {
				DataCollectionsManager.getInstance().removeRow(componentSelected, rowIndex);
				// to comply with new dummy data.. we need to perform a lightweight update of the dummy data
				ArtBoardPart.getCurrentInstance().syncDummyData();
			} else {
				System.err.println("Remove row failed: index " + rowIndex + " out of bounds for list " + componentSelected);
			}
		}
	}

	@Command
	@RemoteFunction("rowId")
	public void cloneRow(String rowId) throws IndexOutOfBoundsException, ModelEditException {
		IComponentInstance componentSelected = getSelectedList();
		if (componentSelected != null) {
			int rowIndex = Integer.parseInt(rowId);
			if (rowIndex < (DataCollectionsManager.getInstance().numRows(componentSelected))) {
				DataCollectionsManager.getInstance().duplicateRow(componentSelected, rowIndex, 1);
				// to comply with new dummy data.. we need to perform a lightweight update of the dummy data
				ArtBoardPart.getCurrentInstance().syncDummyData();
			} else {
				System.err.println("Clone row failed: index " + rowIndex + " out of bounds for list " + componentSelected);
			}
		}
	}

	@Command
	@RemoteFunction("rowIdx,calName,payload")
	public void updateCell(String rowIdx, String colName, String payload) throws IndexOutOfBoundsException, ModelEditException {
		// Remote edits target the list showing at call time. Deferred commits pass the list
		// captured earlier instead.
		doUpdateCell(getSelectedList(), rowIdx, colName, payload);
	}

	private void doUpdateCell(IComponentInstance list, String rowIdx, String colName, String payload) throws ModelEditException {
		// The list must still belong to its model; otherwise the edit is silently skipped.
		if (list != null && list.getModel().contains(list)) {
			int rowIndex = Integer.parseInt(rowIdx);
			if (rowIndex < (DataCollectionsManager.getInstance().numRows(list))) {
				DataCollectionsManager.getInstance().updateCell(list, rowIndex, colName, payload);
				// to comply with new dummy data.. we need to perform a lightweight update of the dummy data
				ArtBoardPart.getCurrentInstance().syncDummyData();
			} else {
				System.err.println("Update cell failed: index " + rowIndex + " out of bounds for list " + list);
			}
		}
	}

	@RemoteFunction
	public void imagePopUp(String row, String col, String val) throws ModelEditException {
		/*
		 * the popUpShowing flag is set while the image dialog is open, so that only a single instance of the
		 * popup dialog is opened at a time.
		 */
		if (popUpShowing) {
			return;
		}
		popUpShowing = true;
		try {
			FlexDialogResultHandler resultHandler = LibraryCommands.getInstance().selectAssetInternal(val, 0.0);
			String valr = LibraryCommands.getInstance().getSourceProperty(resultHandler);

			// Null means no source was chosen, and the cell stays unchanged.
			if (valr != null) {
				updateCell(row, col, valr);
			}
		} finally {
			// Reset in finally so a failed dialog does not block later pop-ups.
			popUpShowing = false;
		}
	}

	@RemoteFunction
	@Synchronous
	public String getMakeDynamicTypeRemote(Object nodeList) {
		List<IMXMLItem> items = MXMLModelSharingAdapter.deserializeItems(nodeList);
		// The caller receives the enum constant's name as a string.
		return DataCollectionsManager.getInstance().getMakeDynamicType(items).name();
	}

	@RemoteFunction
	@Synchronous
	public String getMakeStaticTypeRemote(Object nodeList) {
		List<IMXMLItem> items = MXMLModelSharingAdapter.deserializeItems(nodeList);
		return DataCollectionsManager.getInstance().getMakeStaticType(items, false).name();
	}

	@Command
	@RemoteFunction("nodeList")
	public void makeDynamicRemote(Object nodeList) throws ModelEditException {
		List<IMXMLItem> items = MXMLModelSharingAdapter.deserializeItems(nodeList);
		// Only component instances are passed on; other deserialized items are dropped.
		DataCollectionsManager.getInstance().makeDynamic((Collection)CollectionsUtil.filter(items, IComponentInstance.class), true);
	}

	@Command
	@RemoteFunction("nodeList")
	public void makeStaticRemote(Object nodeList) throws ModelEditException {
		List<IMXMLItem> items = MXMLModelSharingAdapter.deserializeItems(nodeList);
		DataCollectionsManager.getInstance().makeStatic((Collection)CollectionsUtil.filter(items, IComponentInstance.class));
	}
}
