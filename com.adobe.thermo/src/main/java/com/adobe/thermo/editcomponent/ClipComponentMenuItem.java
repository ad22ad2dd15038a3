package com.adobe.thermo.editcomponent;

import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.componentspanel.ComponentsCommands;
import com.adobe.thermo.core.workspace.IDesignStack;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.menus.UpdatableMenuItem;
import com.adobe.thermo.models.UIModel;

/**
 * "Clip Component" (clip component)
 * Checkbox menu item to turn the aspect of clipping the component on and off.
 */
public class ClipComponentMenuItem extends UpdatableMenuItem
{
	private static final String commandName = "com.adobe.thermo.editcomponent.ClipComponent";
	
	private static ClipComponentMenuItem _instance = new ClipComponentMenuItem();
	
  
  private ClipComponentMenuItem()
  {
  	addUIModelListeners();
  }
  
  public static ClipComponentMenuItem getInstance()
  {
  	return _instance;
  }

  
  /**
   * Determine whether clipping is enabled in the application.
   * Clipping is disabled whenever "Automatically Resize Component"
   * is turned on, and enabled whenever "Automatically Resize Component"
   * is turned off.
   */
	@Override
  public boolean computeEnabled()
  {
  	// Reads auto-size from the current art board, not from UIModel as computeChecked does.
  	return !ArtBoardPart.getCurrentInstance().isAutoSizeComponent();
  }
  
	@Override
  public boolean computeChecked()
  {
  	// Clipping is only shown as active when auto-sizing is available but turned off.
  	//
  	// We don't simply call getClipComponent() directly from the model because clipping could be enabled 
  	// in the model and yet not be active.
  	if (AutoSizeComponentMenuItem.getInstance().computeEnabled() &&
  			!AutoSizeComponentMenuItem.getInstance().computeChecked() &&
  			UIModel.getInstance().getClipComponent())
  	{
  		return true;
  	}
  	else
  	{
  		return false;
  	}
  
  }
  
	@Override
  public void execute()
  {
  	boolean clip = UIModel.getInstance().getClipComponent();
  	boolean newClipValue = !clip;

  	IDesignStack stack = WorkspaceManager.getInstance().getDesignStack();
  	// Targets the model of the top design stack frame, not UIModel's current base model.
  	IStatefulMXMLModel model = stack.peek().getModel();
		ComponentsCommands.getInstance().setClipBounds(model.getBaseModel(), newClipValue);
		updateUI();
  }

	@Override
  public String getCommandName()
  {
  	return commandName;
  }

	@Override
  public boolean wantsUpdateOnDesignStackChange()
  {
		return true;
  }

  public boolean wantsUpdateOnSelectionChange()
  {
		return true;
  }
  
  public boolean wantsUpdateOnWindowChange()
  {
		return true;
  }
  
  private void addUIModelListeners()
  {
    // autoSizeChanged must refresh too, because both the enabled and checked states depend on
    // auto-size.
    UIModel.getInstance().addListener(new
      UIModel.IUIModelListener()
      {
        public void currentToolChanged()
        {
        }
        
        public void currentProjectModelChanged()
        {
        }
        
        public void currentWorkspaceChanged()
        {
        }
        
        public void autoSizeChanged()
        {
          updateUI();
        }
        
        public void currentZoomChanged()
        {
        }
        
        public void clipComponentChanged()
        {
          updateUI();
        }

        public void resizabilityChanged()
        {
        }
    });
  }
}
