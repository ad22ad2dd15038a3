/*
 * A single shared menu command that opens a modal resize dialog for the root component of the
 * current MXML document and applies the chosen size, resizability and background color.
 * computeEnabled enables it only when the design stack holds exactly one entry, and the
 * wantsUpdate flags ask for that to be re-checked on design-stack and window changes but not on
 * selection changes. execute builds the starting settings with getInitialData and hands them to
 * the dialog. On OK it passes both the starting and the returned maps to ArtBoardSettingsApplier
 * inside one undo transaction.
 */
package com.adobe.thermo.projectproperties;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.designitems.utils.ItemUtils;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.artboard.ArtBoardSettingsApplier;
import com.adobe.thermo.core.flashviews.FlexAlert;
import com.adobe.thermo.core.flashviews.FlexDialogResultHandler;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.interfaces.FlexDialogManagerInterface;
import com.adobe.thermo.menus.UpdatableMenuItem;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.undo.ThermoUndoSystem;

import java.util.HashMap;
import java.util.Map;

public class CanvasSizeMenuItem  extends UpdatableMenuItem {

	private static final String commandName = "com.adobe.thermo.projectproperties.CanvasSize";

	/**
	 * Created on the first call to getInstance; since the constructor is private, that method is
	 * the only way to get an instance.
	 */
	private static CanvasSizeMenuItem _instance = null;
	
	private CanvasSizeMenuItem()
	{
	}
	

	public static CanvasSizeMenuItem getInstance()
	{
		if (_instance == null) {
			_instance = new CanvasSizeMenuItem();
		}

		return _instance;
	}
	
	
	
	
	public boolean computeEnabled() {
		// Enabled only for a design stack of exactly one entry: a size of 1 gives true, while 0 or
		// 2 give false.
		if (WorkspaceManager.getInstance().getDesignStack().size() == 1) return true;
		return false;
	}

	
	public void execute() {
		IBaseMXMLModel baseModel = UIModel.getInstance().getCurrentMXMLModel().getBaseModel();
		IMXMLItem rootItem = baseModel.getRoot();
		// Only a root that is a component instance can be resized; any other kind of root makes
		// the command do nothing.
		if (rootItem instanceof IComponentInstance) {
			IComponentInstance rootComponent = (IComponentInstance)rootItem;
			Map<String, Object> initialData = getInitialData(rootComponent);
			FlexDialogResultHandler resultHandler = FlexDialogManagerInterface.getInstance().doModal("ResizeCanvas", initialData);
			Map<String, Object> resultData = resultHandler.getData();
			String dismisser = resultHandler.getDismisser();
			// Any dismisser other than ID_OK, or a null result map, leaves the document untouched.
			if (dismisser.equals("ID_OK") && resultData != null) {
				// The initial map always holds a Boolean here because getInitialData builds it
				// through createSettings; the dialog's result map must carry the same key.
				boolean wasResizable = ((Boolean)initialData.get("isResizable")).booleanValue();
				boolean isResizable = ((Boolean)resultData.get("isResizable")).booleanValue();
				// Turning resizability off while the document still uses it asks for confirmation
				// first, and cancelling returns before any undo transaction is opened.
				if (wasResizable && !isResizable && ItemUtils.usesResizability(baseModel)) {
					FlexAlert alert = new FlexAlert(
							ThermoMessages.getString("RemoveConstraints.dlgTitle"),
							ThermoMessages.getString("RemoveConstraints.msgApplication"),
							FlexAlert.DismisserSet.OK_CANCEL);
					FlexAlert.DismisserId result = alert.showModal();
					if (result != FlexAlert.DismisserId.OK) return;
				}
				// Opening the transaction first groups every edit modifySettings makes into one
				// undo step, and the finally block closes it even when the edit throws.
				ThermoUndoSystem.getInstance().beginUndoTransaction("artboardSettings");
				try {
					ArtBoardSettingsApplier.modifySettings(initialData, resultData, rootComponent);
				} catch (ModelEditException e) {
					// The failure is logged, not rethrown, so execute returns normally after
					// closing the transaction.
					GlobalLog.logFatal("Error applying artboard settings", e);
				} finally {
					ThermoUndoSystem.getInstance().endUndoTransaction();
				}
			}
		}
	}
	
	
	public String getCommandName() {
		return commandName;
	}

	
	public boolean wantsUpdateOnDesignStackChange() {
		return true;
	}
	
	
	public boolean wantsUpdateOnSelectionChange() {
		return false;
	}
	
	
	public boolean wantsUpdateOnWindowChange() {
		return true;
	}


	
	/**
	 * Builds the dialog's starting values from the root's preview size, the model's resizability
	 * and its backgroundColor, falling back to #FFFFFF when the root sets no backgroundColor; the
	 * map returned is the one createSettings produces.
	 */
	private Map<String, Object> getInitialData(IComponentInstance rootComponent) {
		Map<String, Object> initialData = new HashMap<String, Object>();
		ItemUtils.Size size = ItemUtils.getPreviewSize(rootComponent);
		boolean isResizable = ItemUtils.isResizable((IBaseMXMLModel)rootComponent.getModel());
		IMXMLProperty colorProperty = rootComponent.getProperty("backgroundColor");
		String colorValue;
		if (colorProperty != null)
			colorValue = colorProperty.getFilteredStringValue();
		else
			colorValue = "#FFFFFF";
		initialData = ArtBoardSettingsApplier.createSettings(size.width, size.height, isResizable, colorValue);
		return initialData;
	}
	
	
	
}
