/*
 * Carries out the state-sharing edits on base items: removing from one state, sharing to chosen
 * states, sharing to all states, or keeping the items in the current state only. Every method
 * follows the same order: take the undo before-snapshot, open a DocumentEditWrapper over the items
 * for all states with UI updates held, pass the change to StateSharingUtils, and end the wrapper
 * in finally with group normalization. Menu actions reach these methods through the single shared
 * instance.
 */
package com.adobe.thermo.states;

import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.thermo.core.remoteobject.IRemoteObjectImplementation;
import com.adobe.thermo.geometry.DocumentEditWrapper;
import com.adobe.thermo.geometry.GeometryBatch;
import com.adobe.thermo.undo.ThermoUndoSystem;

import java.util.List;
import java.util.Set;

public class SharingCommands implements IRemoteObjectImplementation
{
    public static SharingCommands getInstance() { return _instance; }

    private static SharingCommands _instance = new SharingCommands();

    private SharingCommands()
    {
    }

    public void removeFromState(IStatefulMXMLModel model, List<? extends IBaseMXMLItem> items, String state)
    {
        // The snapshot is taken before the wrapper opens, so it records the document as it was
        // before any change made inside the wrapper.
        ThermoUndoSystem.getInstance().takeBeforeSnapshot();
        DocumentEditWrapper documentEditWrapper = DocumentEditWrapper.beginForBaseItems(model, items, GeometryBatch.States.all, "removeFromState", DocumentEditWrapper.UIUpdates.hold);
        try
        {
            StateSharingUtils.removeFromState(items, state);
        }
        finally
        {
            // Ending in finally closes the edit and normalizes groups even if the removal throws,
            // so no wrapper is left open.
            documentEditWrapper.end(GeometryBatch.NormalizeGroups.yes);
        }
    }

    public void shareToStates(IStatefulMXMLModel model, List<? extends IBaseMXMLItem> items, String fromState, Set<String> toStates)
    {
        ThermoUndoSystem.getInstance().takeBeforeSnapshot();
        DocumentEditWrapper documentEditWrapper = DocumentEditWrapper.beginForBaseItems(model, items, GeometryBatch.States.all, "shareToStates", DocumentEditWrapper.UIUpdates.hold);
        try
        {
            // The per-state menu entries pass a set holding a single state name here.
            StateSharingUtils.shareToStates(items, fromState, toStates);
        }
        finally
        {
            documentEditWrapper.end(GeometryBatch.NormalizeGroups.yes);
        }
    }

    public void shareToAllStates(IStatefulMXMLModel model, List<? extends IBaseMXMLItem> items, String fromState)
    {
        ThermoUndoSystem.getInstance().takeBeforeSnapshot();
        DocumentEditWrapper documentEditWrapper = DocumentEditWrapper.beginForBaseItems(model, items, GeometryBatch.States.all, "shareToAllStates", DocumentEditWrapper.UIUpdates.hold);
        try
        {
            StateSharingUtils.shareToAllStates(items, fromState);
        }
        finally
        {
            documentEditWrapper.end(GeometryBatch.NormalizeGroups.yes);
        }
    }

    public void shareToCurrentStateOnly(IStatefulMXMLModel model, List<? extends IBaseMXMLItem> items, String currentState)
    {
        ThermoUndoSystem.getInstance().takeBeforeSnapshot();
        DocumentEditWrapper documentEditWrapper = DocumentEditWrapper.beginForBaseItems(model, items, GeometryBatch.States.all, "shareToCurrentStateOnly", DocumentEditWrapper.UIUpdates.hold);
        try
        {
            StateSharingUtils.shareToCurrentStateOnly(items, currentState);
        }
        finally
        {
            documentEditWrapper.end(GeometryBatch.NormalizeGroups.yes);
        }
    }
}
