/*
 * Provides a singleton checkbox menu item that shows whether the current component is resizable
 * and flips that flag through ComponentsCommands. The checked state is read from UIModel, and a
 * UIModel listener refreshes the item only when resizability changes. computeEnabled returns false
 * unconditionally, so the item is shown but cannot be chosen from the menu.
 */
package com.adobe.thermo.editcomponent;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.thermo.componentspanel.ComponentsCommands;
import com.adobe.thermo.menus.UpdatableMenuItem;
import com.adobe.thermo.models.UIModel;

/**
 * "Make Fixed" (fixed)
 * "Resize Component" (resizable)
 * Checkbox menu item that toggles whether the current component is resizable.
 */
public class MakeFixedOrResizableMenuItem extends UpdatableMenuItem
{
	private static final String commandName = "com.adobe.thermo.editcomponent.MakeFixedOrResizable";
	
	/**
	 * Built eagerly when the class loads, so the UIModel listener is registered on first use of
	 * the class.
	 */
	private static MakeFixedOrResizableMenuItem _instance = new MakeFixedOrResizableMenuItem();
	
	static public MakeFixedOrResizableMenuItem getInstance()
	{
		return _instance;
	}
	
	private MakeFixedOrResizableMenuItem()
  {
		addUIModelListeners();
  }

	@Override
  public boolean computeEnabled()
  {
		// Always disabled.
		return false;
  }
  
	@Override
  public boolean computeChecked()
  {
		// Reflects model state, so the checkmark changes only after resizabilityChanged triggers
		// updateUI.
		return UIModel.getInstance().getIsResizable();
  }
  
	@Override
  public void execute()
  {
  	// Inverts the model's current value, so a resizable component leads to setResizability(model,
  	// false).
  	boolean resizable = UIModel.getInstance().getIsResizable();
  	boolean newResizableValue = !resizable;

  	IBaseMXMLModel model = UIModel.getInstance().getCurrentBaseModel();
  	try
    {
  	  ComponentsCommands.setResizability(model, newResizableValue);
    }
    catch (ModelEditException e)
    {
      // A failed edit is logged as fatal with a short fixed message; the exception is not passed
      // on and the item is not refreshed.
      GlobalLog.logFatal("MakeFixedOr");
    }
	}

	@Override
  public String getCommandName()
  {
		return commandName;
  }

  /**
   * Selection and window changes never refresh this item.
   */
  public boolean wantsUpdateOnSelectionChange()
  {
		return false;
  }
	
  public boolean wantsUpdateOnWindowChange()
  {
		return false;
  }
	
  private void addUIModelListeners()
  {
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
        }
        
        public void currentZoomChanged()
        {
          
        }
        
        public void clipComponentChanged()
        {
        }

        // This is the only model event that refreshes the item.
        public void resizabilityChanged()
        {
          updateUI();
        }
    });
  }

}
