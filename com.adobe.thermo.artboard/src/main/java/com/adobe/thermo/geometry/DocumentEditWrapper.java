/*
 * Wraps one document edit in an undo transaction, an optional hold on UI updates, and a geometry
 * batch. A begin factory builds the wrapper, whose constructor opens the undo transaction and
 * holds updates if asked, then starts a GeometryBatch over the given items with a fresh
 * GeometryHelperCache. end closes the batch and then, even if that fails, ends the undo
 * transaction, disposes the cache and releases the hold. Callers must call end once for each
 * begin. A ModelEditException at either step is logged as fatal instead of thrown.
 */
package com.adobe.thermo.geometry;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.thermo.undo.ThermoUndoSystem;

import java.util.List;

public class DocumentEditWrapper
{
    /**
     * Whether the undo transaction batches edits; only the seven-argument factory lets a caller
     * choose no.
     */
    public enum EditBatch {yes, no}
    /**
     * With hold, UI refresh through iui is paused from construction until end.
     */
    public enum UIUpdates {normal, hold}

	
    private GeometryHelperCache geometryHelperCache;
    private GeometryBatch geometryBatch;
    private boolean holdUiUpdates;

    public static DocumentEditWrapper beginForBaseItems(IStatefulMXMLModel statefulModel,
                                                        List<? extends IBaseMXMLItem> baseItems,
                                                        GeometryBatch.States states,
                                                        String undoString,
                                                        UIUpdates uiUpdates)
    {
        // Both of these shorter factories always ask for batched undo.
        DocumentEditWrapper cw = new DocumentEditWrapper(statefulModel, undoString, uiUpdates, true);
        try
        {
            cw.geometryBatch =
                GeometryBatch.beginForBaseItems(statefulModel,
                                                baseItems,
                                                states,
                                                cw.geometryHelperCache);
        }
        catch (ModelEditException e)
        {
            // On failure geometryBatch stays null, so end skips the geometry steps but still
            // closes the undo transaction and releases the hold.
            modelEditException(e);
        }
        return cw;
    }

    public static DocumentEditWrapper beginForStatefulItems(IStatefulMXMLModel statefulModel,
                                                            List<? extends IMXMLItem> statefulItems,
                                                            GeometryBatch.States states,
                                                            String undoString,
                                                            UIUpdates uiUpdates)
    {
        DocumentEditWrapper cw = new DocumentEditWrapper(statefulModel, undoString, uiUpdates, true);
        try
        {
            cw.geometryBatch =
                GeometryBatch.beginForStatefulItems(statefulModel,
                                                    statefulItems,
                                                    states,
                                                    cw.geometryHelperCache);
        }
        catch (ModelEditException e)
        {
            modelEditException(e);
        }
        return cw;
    }

    public static DocumentEditWrapper beginForStatefulItems(IStatefulMXMLModel statefulModel,
                                                            List<? extends IMXMLItem> statefulItems,
                                                            GeometryBatch.States states,
                                                            String undoString,
                                                            UIUpdates uiUpdates,
                                                            GeometryBatch.RemoveItemConstraints removeItemConstraints,
                                                            EditBatch editBatch)
    {
        DocumentEditWrapper cw = new DocumentEditWrapper(statefulModel, undoString, uiUpdates, (editBatch == EditBatch.yes));
        try
        {
            cw.geometryBatch =
                GeometryBatch.beginForStatefulItems(statefulModel,
                                                    statefulItems,
                                                    states,
                                                    cw.geometryHelperCache,
                                                    removeItemConstraints);
        }
        catch (ModelEditException e)
        {
            modelEditException(e);
        }
        return cw;
    }

    private DocumentEditWrapper(IStatefulMXMLModel statefulModel, String undoString, UIUpdates uiUpdates, boolean beginEditBatch)
    {
        holdUiUpdates = (uiUpdates == UIUpdates.hold);

        geometryHelperCache = new GeometryHelperCache();

        // The hold is skipped when no IUI has been installed; end makes the same check before
        // releasing.
        if (holdUiUpdates && iui != null)
            iui.holdUpdates();

        // The undo transaction is opened before any geometry work, so the constraint freezing done
        // by the batch falls inside it.
        if (beginEditBatch)
            ThermoUndoSystem.getInstance().beginUndoTransaction(undoString);
        else
            ThermoUndoSystem.getInstance().beginUndoTransactionWithoutEditBatching(undoString);
    }

    public void end(GeometryBatch.NormalizeGroups normalizeGroups)
    {
        try
        {
            if (geometryBatch != null)
            {
                // Ends the batch with component bounds fixed, then coalesces redundant properties
                // on the base root. Clearing the field makes a second end skip this block.
                geometryBatch.end(normalizeGroups, GeometryBatch.FixComponentBounds.yes);
                geometryBatch.getBaseModel().getRoot().coalesceRedundantProperties(true);
                geometryBatch = null;
            }
        }
        catch (ModelEditException e)
        {
            modelEditException(e);
        }
        finally
        {
            // Runs in finally, so the undo transaction, cache and UI hold are closed even when
            // ending the batch throws.
            ThermoUndoSystem.getInstance().endUndoTransaction();

            geometryHelperCache.dispose();

            if (holdUiUpdates && iui != null)
                iui.releaseUpdates();
        }
    }

    public IGeometryHelper geometryHelper()
    {
        // Requires a batch, so it is only usable between a successful begin and end.
        return geometryBatch.geometryHelper();
    }

    public GeometryHelperCache geometryHelperCache()
    {
        return geometryHelperCache;
    }

    private static void modelEditException(ModelEditException e)
    {
        GlobalLog.logFatal("CommandWrapper.end() got ModelEditException", e);
    }

    //----------
    public interface IUI
    {
        void holdUpdates();
        void releaseUpdates();
    }
    /**
     * Static hook shared by every wrapper; when it is null, no UI hold or release is done.
     */
    public static IUI iui;
}
