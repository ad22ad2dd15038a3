/*
 * Merges repeated nudges of the selection into one model edit. Each nudgeSelected call moves the
 * selection in the artboard only, adds the offset to a running total and schedules a timer task.
 * The total is applied to the model, inside one undo transaction and edit batch, only when a task
 * runs at least NUDGE_DELAY milliseconds after the latest nudge. flush and undoBeginning apply
 * pending nudges at once.
 */
package com.adobe.thermo.artboard;

import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.util.SafeTimer;
import com.adobe.flexide.designitems.surface.DesignSurface;
import com.adobe.thermo.geometry.GeometryManager;
import com.adobe.thermo.undo.ThermoUndoSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Display;

public class NudgeManager implements DesignSurface.INudgeManager
{
    /**
     * Milliseconds, compared against System.currentTimeMillis differences.
     */
    private static final int NUDGE_DELAY = 500;

    private long mLastNudge;

    private DesignSurface mDS;

    private int currentDy = 0;

    private int currentDx = 0;

    private static final String MY_EDIT_BATCH_NAME = "Nudging";

    private List<IMXMLItem> itemsToNudge = new ArrayList<IMXMLItem>();

    public void nudgeSelected(int dx, int dy, DesignSurface ds)
    {
	mLastNudge = System.currentTimeMillis();
	mDS = ds;

	List<IMXMLItem> curSelection = mDS.getCommander().getSelectedItems();
	// A change of selection applies the pending offset to the old items before tracking the new
	// ones; List.equals compares in order.
	if (!itemsToNudge.equals(curSelection))
	{
	    flush();
	    itemsToNudge.addAll(curSelection);
	}
	
	// The constructor begins a geometry operation now, and run ends it, so each nudge pairs one
	// begin with one end.
	NudgeMinion mRunnable = new NudgeMinion(dx, dy);

	SafeTimer.timerExec(Display.getDefault(),
		NudgeManager.NUDGE_DELAY, mRunnable);
    }

    @Override
    public void undoBeginning()
    {
	flush();
    }

    private void executeNudge()
    {
	// When the offsets cancel out, the list is cleared and no undo transaction is opened.
	if (currentDx == 0 && currentDy == 0)
	{
	    itemsToNudge.clear();
	    return;
	}

	ThermoUndoSystem.getInstance().beginUndoTransaction(MY_EDIT_BATCH_NAME);

	Collection<IComponentInstance> movedItems = new ArrayList<IComponentInstance>();

	try
	{
	    try
	    {
		mDS.getMXMLModel().beginEditBatch();

		// Move the items being nudged
		for (IDesignItem item : itemsToNudge)
		{
		    // The root, non-component items and items no longer in the model are skipped.
		    if (item == mDS.getMXMLModel().getRoot())
			continue;

		    if (!(item instanceof IComponentInstance))
			continue;

		    IComponentInstance citem = (IComponentInstance) item;

		    if (mDS.getMXMLModel().contains(item))
		    {
			GeometryManager.deltaScreenPosition(citem, currentDx,
				currentDy);
			movedItems.add(citem);
		    }
		}
	    }
	    finally
	    {
		mDS.getMXMLModel().endEditBatch();
	    }

	    // These fixups run after the edit batch closes but still inside the undo transaction.
	    GeometryManager.fixupComponentBounds(movedItems);
	    GeometryManager.fixupMovedItems(movedItems);
	}
	catch (Exception ex)
	{
	    com.adobe.flexide.designitems.Activator.log("Error in DesignSurface.nudgeSelected: ", ex);
	    // The finally block still resets the totals, so the accumulated offset is dropped after a
	    // failure.
	    return;
	}
	finally
	{
	    ThermoUndoSystem.getInstance().endUndoTransaction();

	    currentDx = 0;
	    currentDy = 0;
	    mLastNudge = 0;
	    itemsToNudge.clear();
	}
    }

    private class NudgeMinion implements Runnable
    {
	
	public NudgeMinion(final int dx, final int dy)
	{
	    mDS.getGeometryCommander().beginGeometryOperation(mDS.getMXMLModel(), false);
	    mDS.getCommander().moveOnlyInArtboard(dx, dy);
	    currentDx += dx;
	    currentDy += dy;
	}
        public void run()
        {
            // On win32 the threshold is 450 ms. Example: with nudges at 0 and 300 ms, the first
            // task sees 200 ms elapsed and skips; the second task executes.
            long nudgeFudge = Platform.getOS().equals("win32") ? 50 : 0;
	    try
	    {
		if (System.currentTimeMillis() - mLastNudge >= NUDGE_DELAY
		    - nudgeFudge)
		{
		    executeNudge();
		}
	    }
	    finally
	    {
		// end the geometry operation begun in the constructor
		mDS.getGeometryCommander().endGeometryOperation(mDS.getMXMLModel(), false);
	    }
        }
    };

    @Override
    public void flush()
    {
	if (itemsToNudge.size() > 0)
	    executeNudge();
    }
}
