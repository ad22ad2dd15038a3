/*
 * Toggles auto-size when the user enters edit-in-place mode on a component whose root bounds are
 * not normalized. The singleton registers as a workbench window listener in init, and each time a
 * window opens it adds itself as a design stack listener. Every pushed frame is then checked
 * against the active art board surface, while pops and other window events are ignored.
 */
package com.adobe.thermo.editcomponent;

import com.adobe.flexbuilder.designmodel.IThermoOperationHistory;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexide.designitems.surface.DesignSurface;
import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.core.workspace.IDesignStackFrame;
import com.adobe.thermo.core.workspace.IDesignStackListener;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.undo.ThermoUndoSystem;

import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/** Listens for Edit-In-Place to toggle auto-size if the component's bounds aren't normalized */
public class EditInPlaceDialog implements IDesignStackListener, IWindowListener
{
  private static EditInPlaceDialog _instance;
  
	  
  public static EditInPlaceDialog getInstance()
  {
    if (_instance == null)
    {
      _instance = new EditInPlaceDialog();
    }
    return _instance;
  }
  
  /**
   * Must run before windows open, since the design stack listener is attached only in
   * windowOpened.
   */
  public void init()
  {
  	PlatformUI.getWorkbench().addWindowListener(this);
  }
	
	public void framePopped(IDesignStackFrame frame)
  {
	}
  
	public void framePushed(IDesignStackFrame frame)
  {
  	// When pushing onto the design stack, if the component's bounds aren't normalized,
    // toggle auto-size.
  	if (!WorkspaceManager.getInstance().getSuppressDialogs())		
  	{
	  	// Frames that carry no component instance are skipped.
	  	IComponentInstance editInPlaceItem = frame.getInstance();
	  	if (editInPlaceItem != null)
	  	{
	  		DesignSurface surface = ArtBoardPart.getCurrentInstance().getActiveSurface();
	  		DesignSurface.IRootBoundsManager abm = null;
	  		if (surface != null)
	  		{
	  			abm = surface.getRootBoundsManager();
	  		}

				// We may be in an "Undo" from the surface where the component was edited in place initially.
	  		if (abm != null && 
	  				!ThermoUndoSystem.getInstance().getThermoHistory().isInsideUndoRedo(IThermoOperationHistory.Flag.EDIT_AND_CONTEXT))
	  		{
					// Reaching this check needs an active surface with a root bounds manager and
					// no edit-and-context undo or redo in progress, so replaying history does not
					// flip auto-size a second time.
					if (!abm.areBoundsNormalized())
					{
						ArtBoardPart.getCurrentInstance().toggleAutoSize();
					}
	  		}
	  	}	  	
  	}
  }

	public void windowActivated(IWorkbenchWindow window)
  {
	}

	public void windowClosed(IWorkbenchWindow window)
  {
	}

	public void windowDeactivated(IWorkbenchWindow window)
  {
	}

	public void windowOpened(IWorkbenchWindow window)
  {
		// Each opened window adds this listener again; whether duplicates are kept depends on the
		// stack's addListener.
		WorkspaceManager.getInstance().getDesignStack().addListener(this);
  }
  
}
