/*
 * Re-attaches one deferred selection listener to whichever model is current, each time the design
 * stack pushes or pops a frame, so that subclasses always hear about the selection of the document
 * being edited.
 */
package com.adobe.thermo.utils;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

import com.adobe.flexbuilder.mxmlmodel.ISelectionManager;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.thermo.core.workspace.IDesignStackFrame;
import com.adobe.thermo.core.workspace.IDesignStackListener;
import com.adobe.thermo.core.workspace.WorkspaceManager;

/**
 * Follows the selection of the model being edited (the top of the design stack): subclasses hear
 * of every change of that selection, and of the switch to another model, in
 * handleSelectionChange. Nothing is heard before startListening.
 */
public abstract class ModelSelectionListener
{
	private IStatefulMXMLModel currentModel;
	private ISelectionManager currentSelectionManager;

	/**
	 * With async false, changes come synchronously, or once when the current edit batch ends.
	 */
	private final ISelectionChangedListener selectionListener = new SelectionUtils.DeferredSelectionChangedListener(
		new ISelectionChangedListener()
		{
			public void selectionChanged(SelectionChangedEvent event)
			{
				handleSelectionChange();
			}
		}, false);

	private final IDesignStackListener stackListener = new IDesignStackListener()
	{
		public void framePushed(IDesignStackFrame frame)
		{
			modelChanged();
		}

		public void framePopped(IDesignStackFrame frame)
		{
			modelChanged();
		}
	};

	protected abstract void handleSelectionChange();

	/**
	 * Calls modelChanged at once, so the subclass gets an initial call without waiting for a stack
	 * change.
	 */
	public void startListening()
	{
		WorkspaceManager.getInstance().getDesignStack().addListener(stackListener);
		modelChanged();
	}

	/** The model whose selection is followed, or null when no document is open. */
	public IStatefulMXMLModel getCurrentModel()
	{
		return currentModel;
	}

	/** The selection manager of the current model, or null. */
	protected ISelectionManager getCurrentSelectionManager()
	{
		return currentSelectionManager;
	}

	/**
	 * Detaching from the previous manager first stops the old model's changes from reaching the
	 * subclass.
	 */
	private void modelChanged()
	{
		if (currentSelectionManager != null)
			currentSelectionManager.removeSelectionChangedListener(selectionListener);
		currentModel = WorkspaceManager.getInstance().getCurrentModel();
		currentSelectionManager = currentModel == null ? null : WorkspaceManager.getSelectionManager(currentModel);
		if (currentSelectionManager != null)
			currentSelectionManager.addSelectionChangedListener(selectionListener);
		// Called even when no model is current, so the subclass can clear what it shows.
		handleSelectionChange();
	}
}
