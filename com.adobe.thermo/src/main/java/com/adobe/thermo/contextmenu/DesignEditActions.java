/*
 * Supplies the artboard's single set of cut, copy, paste and delete actions. Each action sends its
 * work to the rich text editor while a text edit is in progress, and otherwise to the model
 * manipulations on the current selection. initialize must be called once to register the four
 * actions with the global edit actions and attach listeners. After that, updateEnabledState
 * recomputes all four enabled flags whenever the model selection, window activation, rich text
 * editor state or clipboard context changes.
 */
package com.adobe.thermo.contextmenu;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.ISelectionManager;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.thermo.UI;
import com.adobe.thermo.artboard.ArtBoardRichTextEditor;
import com.adobe.thermo.batching.LongRunningOperationMonitor;
import com.adobe.thermo.core.clipboard.IThermoClipboardContextListener;
import com.adobe.thermo.core.clipboard.ThermoClipboardContext;
import com.adobe.thermo.core.keyboard.GlobalEditActions;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.modelmanipulation.MXMLModelManipulations;
import com.adobe.thermo.utils.ModelSelectionListener;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class DesignEditActions {
	/**
	 * Only _instance is ever built, so every caller shares the same four actions and the same
	 * selection listener.
	 */
	private DesignEditActions() {
		// force singleton
	}

	/**
	 * Each call registers the actions again and attaches a fresh set of listeners, so this belongs
	 * in start-up code that runs once.
	 */
	public void initialize() {
		GlobalEditActions.getInstance().registerArtBoardEditActions(cutAction, copyAction, pasteAction, deleteAction);
		addListeners();
	}

	public static DesignEditActions getInstance() {
		return _instance;
	}

	public Action getCutAction() {
		return cutAction;
	}

	public Action getCopyAction() {
		return copyAction;
	}

	public Action getPasteAction() {
		return pasteAction;
	}

	/**
	 * After a cut, both the selection and the clipboard have changed, so the enabled state is
	 * refreshed. If ModelEditException is thrown the exception is only logged, and the refresh is
	 * skipped.
	 */
	private final Action cutAction = new Action() {
		public void run() {
			try {
				if (ArtBoardRichTextEditor.getInstance().isEditing()) {
					ArtBoardRichTextEditor.EditOperations.cut();
				} else {
					MXMLModelManipulations.getInstance().cut();
				}
				updateEnabledState();
			} catch (ModelEditException e) {
				GlobalLog.log("Error while cutting", e);
			}
		}
	};

	/**
	 * Copy throws no checked exception here, so the enabled state is always refreshed afterwards;
	 * paste may become enabled as a result.
	 */
	private final Action copyAction = new Action() {
		public void run() {
			if (ArtBoardRichTextEditor.getInstance().isEditing()) {
				ArtBoardRichTextEditor.EditOperations.copy();
			} else {
				MXMLModelManipulations.getInstance().copy();
			}			
			updateEnabledState();			
		}
	};
	
	private final Action pasteAction = new Action() {
		public void run() {
			try {
				if (ArtBoardRichTextEditor.getInstance().isEditing()) {
					ArtBoardRichTextEditor.EditOperations.paste();
				} else {
					// The long-running bracket and the held UI updates surround only the model
					// paste. The finally block releases both even when paste throws, so the UI is
					// never left holding updates.
					LongRunningOperationMonitor.getInstance().beginOperation();
					UI.holdUpdates();
					try {
						MXMLModelManipulations.getInstance().paste();
					} finally {
						LongRunningOperationMonitor.getInstance().endOperation();
						UI.releaseUpdates();
					}
				}
			} catch (ModelEditException e) {
				GlobalLog.log("Error while pasting", e);
			}
		}
	};
	
	private final Action deleteAction = new Action() {
		public void run() {
			try {
				if (ArtBoardRichTextEditor.getInstance().isEditing()) {
					ArtBoardRichTextEditor.EditOperations.clear();					
				} else {
					// Delete works on the model that selectionListener currently tracks, which is
					// the same model updateEnabledState checks.
					MXMLModelManipulations.getInstance().deleteArtboardSelection(selectionListener.getCurrentModel(), false);
				}
			} catch (ModelEditException e) {
				GlobalLog.log("Error while deleting", e);
			}
		}
	};

	private void addListeners() {
		selectionListener.startListening();

		// Only activation matters here; closing, deactivating or opening a window leaves the
		// enabled state as it is.
		PlatformUI.getWorkbench().addWindowListener(new IWindowListener() {
			public void windowActivated(IWorkbenchWindow window) {
				updateEnabledState();

				// if paste is still disabled, check again after a short delay
				if (!pasteAction.isEnabled()) {
					// timerExec runs the Runnable once, on the UI thread, after 250 ms. If paste
					// is still disabled at that point, nothing retries.
					Display.getDefault().timerExec(250, new Runnable() {
						public void run() {
							updateEnabledState();
						}
					});
				}
			}

			public void windowClosed(IWorkbenchWindow window) {
			}

			public void windowDeactivated(IWorkbenchWindow window) {
			}

			public void windowOpened(IWorkbenchWindow window) {
			}

		});

		// Starting, committing or cancelling a text edit switches updateEnabledState between its
		// editor branch and its model branch, so each of these events triggers a refresh.
		// propertyChanged does not.
		ArtBoardRichTextEditor.getInstance().addListener(new ArtBoardRichTextEditor.IListener() {
			public void selectionChanged() {
				updateEnabledState();
			}

			public void propertyChanged() {
			}

			public void editStarted() {
				updateEnabledState();
			}

			public void editCommitted() {
				updateEnabledState();
			}

			public void editCancelled() {
				updateEnabledState();
			}
		});

		// A clipboard change can alter canPaste, so the flags are recomputed.
		ThermoClipboardContext.addListener(new IThermoClipboardContextListener() {
			public void contextChanged() {
				updateEnabledState();
			}
		});

	}

	/**
	 * With no current model, all four actions are disabled. If the selection is only the root,
	 * copy, cut and delete are disabled. If it is one child such as a button, all three are
	 * enabled. Cut is enabled only when both copy and delete are. Paste comes only from canPaste,
	 * even when there is no selection manager.
	 */
	private void updateEnabledState() {
		if (ArtBoardRichTextEditor.getInstance().isEditing()) {
			updateEnabledStateFromRichTextEditor();
		} else {
			boolean copyEnabled = false;
			boolean deleteEnabled = false;
			boolean pasteEnabled = false;

			IStatefulMXMLModel currentModel = selectionListener.getCurrentModel();
			if (currentModel != null) {
				ISelectionManager selectionManager = WorkspaceManager.getSelectionManager(currentModel);
				if (selectionManager != null) {

					List<? extends IInstance> selection = selectionManager.getSelectionForArtboard();

					boolean selectionExists = !selection.isEmpty();
					// Only the first selected item is compared with the root, so a selection that
					// starts with the root disables copy and delete whatever else it contains.
					boolean rootIsSelected = selectionExists && selection.get(0) == currentModel.getRoot();

					copyEnabled = selectionExists && !rootIsSelected;
					deleteEnabled = selectionExists && !rootIsSelected;
				}

				pasteEnabled = currentModel.canPaste();
			}

			copyAction.setEnabled(copyEnabled);
			cutAction.setEnabled(copyEnabled && deleteEnabled);
			pasteAction.setEnabled(pasteEnabled);
			deleteAction.setEnabled(deleteEnabled);
		}
	}

	private void updateEnabledStateFromRichTextEditor() {
		boolean cutEnabled = ArtBoardRichTextEditor.EditOperations.canCut();
		boolean copyEnabled = ArtBoardRichTextEditor.EditOperations.canCopy();
		boolean pasteEnabled = ArtBoardRichTextEditor.EditOperations.canPaste();
		boolean deleteEnabled = ArtBoardRichTextEditor.EditOperations.canClear();

		copyAction.setEnabled(copyEnabled);
		cutAction.setEnabled(cutEnabled);
		pasteAction.setEnabled(pasteEnabled);
		deleteAction.setEnabled(deleteEnabled);
	}

	private static DesignEditActions _instance = new DesignEditActions();
	
	/**
	 * Started by addListeners. Its current model is what delete and updateEnabledState act on, and
	 * every selection change refreshes the flags.
	 */
	private ModelSelectionListener selectionListener = new ModelSelectionListener() {
		@Override
		protected void handleSelectionChange() {
			updateEnabledState();
		}
	};
	
}
