/*
 * Keeps registered menu items current by listening to workbench windows, perspectives, the design
 * stack, the current model and its selection, and calling updateUI on each item that wants the
 * matching kind of change. Creating the singleton subscribes to window events and edit batching;
 * opening a window adds the perspective and design-stack listeners and forces an initial refresh.
 * Between beginBatch and endBatch, updates are queued in a set, so each item refreshes at most
 * once when the batch ends. Model and selection listeners are moved off the old model before a
 * frame change and onto the new one after.
 */
package com.adobe.thermo.menus;

import com.adobe.flexbuilder.designmodel.DesignModelEvent;
import com.adobe.flexbuilder.designmodel.IDesignModelListener;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.thermo.batching.EditBatchingManager;
import com.adobe.thermo.core.workspace.IDesignStackFrame;
import com.adobe.thermo.core.workspace.IDesignStackListener2;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.utils.SelectionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class MenuItemManager implements ISelectionChangedListener,
		IWindowListener, IDesignStackListener2, IPerspectiveListener,
		IDesignModelListener {
	public static MenuItemManager getInstance() {
		if (_instance == null) {
			_instance = new MenuItemManager();
		}

		return _instance;
	}

	public void registerMenuItem(IUpdatableUI newItem) {
		registeredItems.add(newItem);
	}

	// *** catch all changes below ***

	// ISelectionChangedListener implementation
	public void selectionChanged(SelectionChangedEvent event) {
		for (IUpdatableUI item : registeredItems) {
			if (item.wantsUpdateOnSelectionChange()) {
				updateItemUI(item);
			}
		}
	}

	// IDesignModelListener implementation
	public void modelAboutToBeChanged(DesignModelEvent ev) {
	}

	public void modelChanged(DesignModelEvent ev) {
		for (IUpdatableUI item : registeredItems) {
			if (item.wantsUpdateOnCurrentDocumentChange()) {
				updateItemUI(item);
			}
		}
	}

	// IWindowListener implementation
	public void windowActivated(IWorkbenchWindow window) {
		for (IUpdatableUI item : registeredItems) {
			if (item.wantsUpdateOnWindowChange()) {
				updateItemUI(item);
			}
		}
	}

	public void windowClosed(IWorkbenchWindow window) {
	}

	public void windowDeactivated(IWorkbenchWindow window) {
		for (IUpdatableUI item : registeredItems) {
			if (item.wantsUpdateOnWindowChange()) {
				updateItemUI(item);
			}
		}
	}

	public void windowOpened(IWorkbenchWindow window) {
		listenToWorkspaceChanges(window);
		listenToDesignStackChanges();

		for (IUpdatableUI item : registeredItems) {
			if (item.wantsUpdateOnWindowChange()) {
				updateItemUI(item);
			}
		}
	}

	// IPerspectiveListener implementation
	public void perspectiveActivated(IWorkbenchPage page,
			IPerspectiveDescriptor perspective) {
		for (IUpdatableUI item : registeredItems) {
			if (item.wantsUpdateOnWorkspaceChange()) {
				updateItemUI(item);
			}
		}
	}

	public void perspectiveChanged(IWorkbenchPage page,
			IPerspectiveDescriptor perspective, String changeId) {
		// no-op
	}

	// IDesignStackListener2 implementation
	public void frameAboutToPop(IDesignStackFrame frame) {
		modelAboutToChange();
	}

	/**
	 * Only the attach step runs here; detaching from the old model already happened in
	 * frameAboutToPop.
	 */
	public void framePopped(IDesignStackFrame frame) {
		currentModelChanged();

		for (IUpdatableUI item : registeredItems) {
			if (item.wantsUpdateOnDesignStackChange()) {
				updateItemUI(item);
			}
		}
	}

	public void framePushed(IDesignStackFrame frame) {
		// Detaches from the previous model before attaching to the new current one, so listeners
		// are not left on a model that is no longer current.
		modelAboutToChange();
		currentModelChanged();

		for (IUpdatableUI item : registeredItems) {
			if (item.wantsUpdateOnDesignStackChange()) {
				updateItemUI(item);
			}
		}
	}

	// *** private-ness below ***
	private MenuItemManager() {
		listenToWindowChanges();
		EditBatchingManager.getInstance().addListener(
				new EditBatchingManager.IListener() {
					public void beginBatch() {
						holdingUpdates = true;
					}

					public void endBatch() {
						holdingUpdates = false;
						// holdingUpdates is cleared first, so updateItemUI applies each queued
						// item directly instead of re-queuing it.
						for (IUpdatableUI item : invalidItems)
							updateItemUI(item);
						invalidItems.clear();
					}
				});
	}

	private void currentModelChanged() {
		IMXMLModel newModel = UIModel.getInstance().getCurrentMXMLModel();
		if (newModel != null) {
			WorkspaceManager.getSelectionManager(newModel)
					.addSelectionChangedListener(selectionChangeListener);
			newModel.addModelListener(this);
		}
		// model is assigned even when null, so the next modelAboutToChange then has nothing to
		// detach.
		model = newModel;
	}

	private void modelAboutToChange() {
		if (model != null) {
			WorkspaceManager.getSelectionManager(model)
					.removeSelectionChangedListener(selectionChangeListener);
			model.removeModelListener(this);
		}
	}

	private void listenToWindowChanges() {
		PlatformUI.getWorkbench().addWindowListener(this);
	}

	private void listenToWorkspaceChanges(IWorkbenchWindow window) {
		window.addPerspectiveListener(this);
		// Called with null arguments to give items that want workspace updates an initial refresh;
		// perspectiveActivated never reads its arguments.
		perspectiveActivated(null, null);
	}

	private void listenToDesignStackChanges() {
		WorkspaceManager.getInstance().getDesignStack().addListener(this);
		// framePushed(null) attaches to the current model and refreshes design-stack items; the
		// null frame is never read.
		framePushed(null);
	}

	private void updateItemUI(IUpdatableUI item) {
		if (holdingUpdates)
			invalidItems.add(item);
		else {
			// An exception from one item is logged and swallowed so the remaining items in the
			// calling loop still update.
			try {
				item.updateUI();
			} catch (Exception e) {
				GlobalLog.log("Error updating UI item " + item, e);
			}
		}
	}

	private static MenuItemManager _instance = null;

	private List<IUpdatableUI> registeredItems = new ArrayList<IUpdatableUI>();
	private IMXMLModel model = null;
	/**
	 * Selection events reach this manager through a deferred wrapper; the same wrapper instance is
	 * added to and removed from each model's selection manager, so removal matches.
	 */
	private ISelectionChangedListener selectionChangeListener = new SelectionUtils.DeferredSelectionChangedListener(
			this, false);

	private boolean holdingUpdates = false;
	private Set<IUpdatableUI> invalidItems = new HashSet<IUpdatableUI>();
}
