package com.adobe.thermo.modelmanipulation.editconflictmanager;

import com.adobe.flexbuilder.codemodel.search.IOccurrence;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.core.flashviews.FlexAlert;
import com.adobe.thermo.core.importrepair.ImportRepairToken;
import com.adobe.thermo.core.workspace.WorkspaceManager;

import java.util.Collection;
import java.util.List;

/**
 * This class collects all the methods that are used by the rest of Catalyst when attempting structural edits.
 * When the rest of the code is about to do something that might break an existing project, it must call
 * one of these methods to ask for permission.
 */
public class StructuralEditApprover {
	/**
	 * ERROR means the check threw. Outside DIAGNOSTIC mode it blocks the operation just like
	 * FALSE; only DIAGNOSTIC mode shows a different dialog for it.
	 */
	private enum Code { TRUE, FALSE, ERROR };
	
	/**
	 * There are three modes in which this can operate. 
	 * In the NORMAL mode, the methods in EditConflictManager are called to approve(or fail) an operation.
	 * In DISABLED mode, the methods in EditConflictManager are not called, and the operation goes forward.
	 * In DIAGNOSTIC mode, the methods in EditConflictManager are called, but if the operation fails, it is allowed
	 * to go forward instead.
	 *
	 */
	private enum Mode { NORMAL, DISABLED, DIAGNOSTIC };
	
	/**
	 * The current mode of operation.
	 */
	private static Mode mode = Mode.NORMAL;
		
	/**
	 * Allow the EditConflictManager to be turned off (actually treat it as if it turned off)
	 * @param allow true to disable the checks, false to return to the normal mode
	 */
	public static void _setAllowIllegalOperationsForUnitTests(boolean allow) {
		// Passing false always returns to NORMAL, even if the mode was DIAGNOSTIC before.
		mode = allow ? Mode.DISABLED : Mode.NORMAL;
	}
	
	public static boolean _isAllowIllegalOperationsForUnitTestActive() {
		if (mode==Mode.DISABLED) return true; else return false;
	}

	
	
	
	
	
	
	
	
	
	
	
	/**
	 * Ask if a delete operation is allowed.
	 * @param stateful what mode is Catalyst in. True if states are supported, false if not.
	 * @return true if the delete is allowed.
	 */
	private static boolean isDeleteAllowed(boolean stateful) {
		// DISABLED mode returns before finish, so no dialog is shown and
		// UnaprovedOperationDetector is not notified.
		if (returnEarly()) return true;	
		// Starting at ERROR means that if the check throws, the code is still ERROR when finish
		// runs.
		Code code=Code.ERROR;
		try {
			boolean ret = EditConflictManager.canDeleteSelectionWithoutErrors(stateful);
			code=ret?Code.TRUE:Code.FALSE;
		}catch(Exception e) {
			GlobalLog.logFatal("isDeleteAllowed", e);
		}
		return finish(code);
	}
	
	/**
	 * Ask if a delete operation is allowed.
	 * @param stateful what mode is Catalyst in. True if states are supported, false if not.
	 * @return an ImportRepairToken, if the delete is allowed, null if not
	 */		
	public static ImportRepairToken isDeleteAllowed2(boolean stateful) {
		boolean ret = isDeleteAllowed(stateful);
		// A null token is the refusal, so callers must test for null before proceeding. Each
		// approval gets a new token.
		return ret ? new ImportRepairToken() : null; 

	}
	
	
	/**
	 * Ask if a delete of 'models' is allowed.
	 *  
	 * 
	 * @param models the things to be deleted.
	 * @return an ImportRepairToken, if the delete is allowed, null if not
	 */
	public static ImportRepairToken confirmDeletionAndReparent(IBaseMXMLModel model, List<? extends IMXMLItem> models, boolean searchChildren) {
		boolean ret = confirmDeletionAndReparentBoolean(model, models, searchChildren);
		return ret ? new ImportRepairToken() : null; 
		
	}
	/**
	 * Ask if a delete of 'models' is allowed.
	 *  
	 * 
	 * @param model The model we are deleting from.
	 * @param models the things to be deleted.
	 * @param searchChildren passed on to EditConflictManager.canDeleteAndReparent.
	 * @return true if the delete is allowed.
	 */
	private static boolean confirmDeletionAndReparentBoolean(IBaseMXMLModel model, List<? extends IMXMLItem> models, boolean searchChildren) {
		if (returnEarly()) return true;				
		Code code=Code.ERROR;
		try {
			boolean ret = EditConflictManager.canDeleteAndReparent(models, searchChildren);
			code=ret?Code.TRUE:Code.FALSE;
		}catch(Exception e) {
			GlobalLog.logFatal("confirmDeletionAndReparent", e);
		}
		return finish(code);
	}		
	
	
	
	
	/**
	 * Ask if a delete of 'models' is allowed
	 * @param models the things to be deleted.
	 * @return an ImportRepairToken, if the delete is allowed, null if not
	 */	
	public static ImportRepairToken isDeleteAllowed(List<? extends IMXMLItem> models) {
		boolean ret = isDeleteAllowedBoolean(models);
		return ret ? new ImportRepairToken() : null; 
		
	}	
		
	/**
	 * Ask if a delete of 'models' is allowed.
	 * 
	 * @param models the things to be deleted.
	 * @return true if the delete is allowed.
	 */
	private static boolean isDeleteAllowedBoolean(List<? extends IMXMLItem> models) {
		if (returnEarly()) return true;		
		Code code=Code.ERROR;
		try {
			// This passes true for both flags, while isSwitchClassAllowed passes false and then
			// !preservesID.
			boolean ret = EditConflictManager.canDelete(models, true, true);
			code=ret?Code.TRUE:Code.FALSE;
		}catch(Exception e) {
			GlobalLog.logFatal("isDeleteAllowed", e);
		}
		return finish(code);
	}
	
	/**
	 * Is it ok to properly delete the state 'stateName'
	 * 
	 * @param model The model we are deleting from.
	 * @param stateName The name of the state that would be deleted.
	 * 
	 * @return an ImportRepairToken, if the delete is allowed, null if not
	 */	
	public static ImportRepairToken isDeleteStateAllowed(IBaseMXMLModel model, String stateName) {
		boolean ret = isDeleteStateAllowedBoolean(model, stateName);
		return ret ? new ImportRepairToken() : null;		
	}	
	

	/**
	 * Is it ok to properly delete the state 'stateName'
	 * 
	 * @param model The model we are deleting from.
	 * @param stateName The name of the state that would be deleted.
	 * 
	 * @return true if the delete is allowed.
	 */	
	private static boolean isDeleteStateAllowedBoolean(IBaseMXMLModel model, String stateName) {
		if (returnEarly()) return true;		
		Code code=Code.ERROR;
		try {
			boolean ret = EditConflictManager.canDeleteState(model, stateName);
			code=ret?Code.TRUE:Code.FALSE;
		}catch(Exception e) {
			GlobalLog.logFatal("isDeleteStateAllowed", e);
		}
		return finish(code);
	}
	
	/**
	 * Are the editConflictManager's rules complied if the items 'items' are removed from 'stateName'
	 * 
	 * @param items The items that are to be removed from a state.
	 * @param stateName the name of the state to remove the items from.
	 * @return an ImportRepairToken, if the operation can proceed, null if not
	 */	
	public static ImportRepairToken isRemoveFromStateAllowed(Collection<? extends IBaseMXMLItem> items, String stateName) {
		boolean ret = isRemoveFromStateAllowedBoolean(items, stateName);
		return ret ? new ImportRepairToken() : null;
		
	}
	
	/**
	 * Are the editConflictManager's rules complied if the items 'items' are removed from 'stateName'
	 * 
	 * @param items The items that are to be removed from a state.
	 * @param stateName the name of the state to remove the items from.
	 * 
	 * @return true if editConflictManager's rules are complied with
	 */	
	public static boolean isRemoveFromStateAllowedBoolean(Collection<?extends IBaseMXMLItem> items, String stateName) {	
		if (returnEarly()) return true;
		Code code=Code.ERROR;
		try {
			boolean ret = EditConflictManager.canRemoveFromState(items, stateName);
			code=ret?Code.TRUE:Code.FALSE;
		}catch(Exception e) {
			GlobalLog.logFatal("isDeleteStateAllowed", e);
		}
		return finish(code);
		
	}
	
	/**
	 * Are the editConflictManager's rules complied if any of the tags in the list _items
	 * are modifed in the following way: if preservesID is false, the item's id is changed,
	 * or removed.
	 * 
	 * @param _items The tags that are about to be modified
	 * @param preservesID If the modifcation is guaranteed not to change the contents of the tag's id attribute, this is true.
	 * 
	 * @return true if editConflictManager's rules are complied with
	 *
	 */
	public static boolean isSwitchClassAllowed(List<IMXMLItem>  _items, boolean preservesID) {
		if (returnEarly()) return true;
		// This conversion runs outside the try block, so an exception here reaches the caller
		// instead of becoming ERROR.
		List<IBaseMXMLItem> items = ModelUtils.getBaseItems(_items);
		Code code=Code.ERROR;
		try {
			// When preservesID is true, both flags are false. Only an edit that may change the id
			// passes true as the third flag.
			boolean ret =  EditConflictManager.canDelete(items, false, !preservesID);
			code=ret?Code.TRUE:Code.FALSE;
		}catch(Exception e) {
			GlobalLog.logFatal("isSwitchClassAllowed", e);
		}
		return finish(code);
	}
	
	/**
	 * When deleting an instance, we need to get the ids in the instance and in all decendant
	 * elements, and see if it roughly matches the list of occurrences passed in
	 * 
	 * @param occurrences The occurrences of the things to be removed that were found the last time 
	 * id searches were made. Duplicates are allowed.
	 * @see EditConflictManager#canRemoveWithTheseOccurrences(List)
	 * 
	 * @return true if editConflictManager's rules are complied with
	 * 
	 */
	public static boolean canRemoveWithTheseOccurrences(List<IOccurrence> occurrences) {
		if (returnEarly()) return true;
		Code code=Code.ERROR;
		try {
			boolean ret =  EditConflictManager.canRemoveWithTheseOccurrences(occurrences);
			code=ret?Code.TRUE:Code.FALSE;
		}catch(Exception e) {
			GlobalLog.logFatal("doOccurrencesBlockDeletion", e);
		}
		return finish(code);
	}
	
	
	/**
	 * Look at the current mode to see if StructuralEditApprover should do anything.
	 * @return true if it should just return and do nothing (turned off for a unit test)
	 */
	private static boolean returnEarly() {
		 if (mode==Mode.DISABLED) return true; else return false;
	}

	/**
	 * Call this before returning from StructuralEditApprover. It shows the dialogs that
	 * belong to the current mode and notifies the {@link UnaprovedOperationDetector}.
	 * @param code the result of the check
	 * @return true if the operation can proceed
	 */
	private static boolean finish(Code code) {
		// Only TRUE approves. FALSE and ERROR both block unless the mode is DIAGNOSTIC.
		boolean ret = code==Code.TRUE;
		
		if (mode!=Mode.DIAGNOSTIC) {
			if (!ret) {
				// In NORMAL mode only refusals show a dialog. Approvals return silently.
				showAlertOperationBlocked();
			}
		} else {
			if (ret) {
				showOK();
			} else {
				if (code==Code.ERROR)
					showDiagnosticError();
				else
					showDiagnosticFail();
				// DIAGNOSTIC mode reports the failure and then lets the operation proceed anyway.
				ret=true;
			}
		}
		// The detector gets the final result, including refusals and DIAGNOSTIC overrides. It
		// asserts that no approval is already open, so two checks before the next event-loop run
		// trip that assert while the detector is enabled.
		UnaprovedOperationDetector.justCalledApprover(ret);
		return ret;
	}
	
	/**
	 * in DIAGNOSTIC mode, we give the tester information on what happened
	 */
	private static void showOK() {
		// Suppressing dialogs skips only the message. The approval result is unaffected.
		if (WorkspaceManager.getInstance().getSuppressDialogs()) return;
		FlexAlert dlg = new FlexAlert(	"Dignostic Message",
					"This operation was checked and approved. "
					+ "You should never see this message in a release build of Catalyst",
					FlexAlert.DismisserSet.OK);
		dlg.showModal();
	}
		
	/**
	 * in DIAGNOSTIC mode, we give the tester information on what happened
	 */
	private static void showDiagnosticFail() {
		if (WorkspaceManager.getInstance().getSuppressDialogs()) return;
		FlexAlert dlg = new FlexAlert(	"Dignostic Message",
					"This operation was checked and would fail. "
					+ "In the diagnostic mode, however, we are going to let the operation proceed. "
					+ "You should never see this message in a release build of Catalyst",
					FlexAlert.DismisserSet.OK);
		dlg.showModal();
	}
		
		/**
		 * in DIAGNOSTIC mode, we give the tester information on what happened
		 */
		private static void showDiagnosticError() {
			if (WorkspaceManager.getInstance().getSuppressDialogs()) return;
			FlexAlert dlg = new FlexAlert(	"Internal Error",
						"This operation caused an internal error in Structural Edit Approver. "
						+ "You should never see this message in a release build of Catalyst",
						FlexAlert.DismisserSet.OK);
			dlg.showModal();
		}
		
	
	/**
	 * This is public, so callers outside the approval flow can also show the blocked-operation
	 * alert.
	 */
	public static void showAlertOperationBlocked() {
		if (WorkspaceManager.getInstance().getSuppressDialogs()) return;
		FlexAlert dlg = new FlexAlert(	ThermoMessages.getString("EditConflictManager.dlgTitleDelete"), 
										ThermoMessages.getString("EditConflictManager.dlgMessageDelete"), 
										FlexAlert.DismisserSet.CANCEL);
		dlg.showModal();
	}	
	
	public static void showAlertReimportBlocked() {
		if (WorkspaceManager.getInstance().getSuppressDialogs()) return;
		FlexAlert dlg = new FlexAlert(	ThermoMessages.getString("EditConflictManager.dlgTitleReimport"), 
										ThermoMessages.getString("EditConflictManager.dlgMessageReimport"), 
										FlexAlert.DismisserSet.CANCEL);
		dlg.showModal();
	}		


}
