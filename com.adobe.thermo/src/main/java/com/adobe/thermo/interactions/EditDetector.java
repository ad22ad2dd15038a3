/*
 * Reports the first edit seen after startDetecting to registered IEditDetectorListener objects,
 * then detaches itself. startDetecting hooks the design stack, every stacked model, workspace
 * resource changes, UIModel and FlexDialogTracker. A detection ends on a change in a listened
 * model other than the one being popped, a resource delta touching a file no listened model owns,
 * a workspace switch, or a Flex dialog opening. The callbacks share the set of listened models,
 * the model being popped and the attached flag; stopDetecting empties the set and clears the flag.
 */
package com.adobe.thermo.interactions;

import com.adobe.flexbuilder.designmodel.DesignModelEvent;
import com.adobe.flexbuilder.designmodel.IDesignModelListener;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.thermo.core.flashviews.FlexDialogTracker;
import com.adobe.thermo.core.workspace.IDesignStack;
import com.adobe.thermo.core.workspace.IDesignStackFrame;
import com.adobe.thermo.core.workspace.IDesignStackListener2;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.undo.ThermoUndoSystem;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.ui.PlatformUI;

public class EditDetector
implements IDesignStackListener2, IResourceChangeListener, IDesignModelListener, UIModel.IUIModelListener, FlexDialogTracker.IDialogListener
{
    
    /**
     * Listeners notified each time editDetected runs.
     */
    private ListenerList listeners = new ListenerList();
    /**
     * Models whose change events are watched and whose files the resource visitor skips; it grows
     * as frames are pushed and is emptied only by stopDetecting.
     */
    private Set<IBaseMXMLModel> modelsToListen = new HashSet<IBaseMXMLModel>();
    
    /**
     * Base model of the frame being popped, set from frameAboutToPop until framePopped, so changes
     * to its file during the pop are not counted.
     */
    private IBaseMXMLModel modelToIgnore = null;
    private boolean listenersAttached = false;
    
    public void startDetecting()
    {
        // Repeated calls while attached do nothing, so hooks are never added twice.
        if (!listenersAttached)
        {
            WorkspaceManager.getInstance().getDesignStack().addListener(this, 10);
            // Models already on the stack are hooked here; later frames are added by framePushed.
            listenToModelsOnDesignStack();
            ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
            UIModel.getInstance().addListener(this);
            FlexDialogTracker.getInstance().addListener(this);
            listenersAttached = true;
        }
    }
    
    public void stopDetecting()
    {
        // Must only be called while attached and outside a frame pop.
        assert listenersAttached;
        assert modelToIgnore == null;
        
        FlexDialogTracker.getInstance().removeListener(this);
        WorkspaceManager.getInstance().getDesignStack().removeListener(this);
        ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
        UIModel.getInstance().removeListener(this);
        stopListeningToAllModels();        
        listenersAttached = false;
    }
    
    public boolean isDetecting()
    {
        return listenersAttached;
    }
    
    public void addListener(IEditDetectorListener listener)
    {
        listeners.add(listener);
    }
    
    public void removeListener(IEditDetectorListener listener)
    {
        listeners.remove(listener);
    }
    
    private void editDetected()
    {
        for(Object listener : listeners.getListeners())
            ((IEditDetectorListener) listener).editDetected();
    }
    
    private void listenToModel(IBaseMXMLModel model)
    {
        // Set.add returns false for a model already present, so each model gets this listener
        // once.
        if (modelsToListen.add(model))
            model.addModelListener(this);
    }
    
    private void listenToModelsOnDesignStack()
    {
        IDesignStack ds = WorkspaceManager.getInstance().getDesignStack();
        for(IDesignStackFrame frame : ds.getFrames())
        {
            listenToModel(frame.getModel().getBaseModel());
        }
    }
    
    private void stopListeningToAllModels()
    {
        for(IBaseMXMLModel model : modelsToListen)
            model.removeModelListener(this);
        
        modelsToListen.clear();
    }

    public void frameAboutToPop(IDesignStackFrame frame)
    {
        // Record the model we should ignore so we can notice when it gets popped from the stack.
        modelToIgnore = frame.getModel().getBaseModel();
    }
    
    /**
     * Popped models stay in modelsToListen, so they are still listened to until stopDetecting.
     */
    public void framePopped(IDesignStackFrame frame)
    {
        assert frame.getModel().getBaseModel() == modelToIgnore;
        modelToIgnore = null;
    }

    public void framePushed(IDesignStackFrame frame)
    {
        listenToModel(frame.getModel().getBaseModel());        
    }
    
    public void resourceChanged(final IResourceChangeEvent event)
    {
        // syncExec runs the check on the workbench display thread and blocks the notifying thread
        // until it finishes.
        PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable()
        {
            public void run()
            {
                EditDetectorResourceVisitor visitor = new EditDetectorResourceVisitor();
                boolean threwException = false;
                try 
                {
                    // A null delta visits nothing, so no edit is reported unless an exception
                    // occurs.
                    if (event.getDelta() != null)
                        event.getDelta().accept(visitor);
                } 
                catch (CoreException e) 
                {
                    // A failed visit is treated as an edit rather than ignored.
                    threwException = true;
                    GlobalLog.log("Error detecting edits; assuming edit occurred", e);
                }
                // edit detected
                if ((visitor.foundEdit || threwException) && isDetecting())
                {
                    // Listeners are notified before detaching here, and stopDetecting is only
                    // called if no listener already did so, since a second call would fail its
                    // assert.
                    editDetected();
                    if (isDetecting()) // listener might have changed state as result of editDetected()
                        stopDetecting();
                }
            }
        });
    }
    
    private class EditDetectorResourceVisitor
    implements IResourceDeltaVisitor
    {
        public boolean foundEdit = false;
        
        public boolean visit(IResourceDelta delta)
        throws CoreException
        {
            // Example: a delta for a listened model's file returns false and leaves foundEdit
            // unchanged, while a delta for any other file sets it.
            if (delta.getResource() instanceof IFile)
            {
                IFile file = (IFile) delta.getResource();
                for(IBaseMXMLModel model : modelsToListen)
                    if (file.equals(model.getTextProvider().getFile()))
                        return false;
                
                // not one of our files, so count as "edit".
                foundEdit = true;
                return false;
            }
            
            // Folders and projects are descended only until an edit is found, which cuts the walk
            // short.
            return !foundEdit;
        }
    }
    
    public interface IEditDetectorListener
    {
        void editDetected();
    }

    public void modelAboutToBeChanged(DesignModelEvent event)
    {
        // no-op
    }

    public void modelChanged(DesignModelEvent event)
    {
        // Don't listen to supplemental model changes.
        if (ThermoUndoSystem.getInstance().isInSupplemental())
            return;
        
        // Outside a frame pop fileToIgnore is null, so only item events whose own file is null are
        // skipped below.
        IFile fileToIgnore = modelToIgnore == null ? null : modelToIgnore.getTextProvider().getFile();
        for(DesignModelEvent.ItemEvent e : event.getItems())
        {
            if (e.subtype == 1)
                continue; // subtype 1 events are not counted as edits

            IFile affectedFile = e.item.getDesignModel().getTextProvider().getFile();
            // Item events without a backing file are never counted.
            if (affectedFile == null || affectedFile.equals(fileToIgnore))
            {
                continue;
            }
            else if (isDetecting())
            {
                // Detaches before notifying, and the return keeps later item events in the same
                // change from reporting again.
                stopDetecting();
                editDetected(); // any change to a file other than the ignored one counts as an "edit".
                return;
            }
        }
    }

    public void currentZoomChanged()
    {
        // no-op
    }
    
    @Override
    public void autoSizeChanged()
    {/*noop*/
    }
    
    @Override
    public void clipComponentChanged()
    {/*noop*/
    }

    public void currentProjectModelChanged()
    {
        // no-op
    }

    public void currentToolChanged()
    {
        // no-op
    }

    public void resizabilityChanged()
    {
        // no-op
    }

    @Override
    public void currentWorkspaceChanged() {
        // A workspace switch notifies first and then detaches, while dialogOpened detaches first.
        if (isDetecting()) {
            editDetected();
            stopDetecting();
        }
    }

    public void dialogOpened()
    {
        if (isDetecting())
        {
            stopDetecting();
            editDetected();
        }
    }
}
