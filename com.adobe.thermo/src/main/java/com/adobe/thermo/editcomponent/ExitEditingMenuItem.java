package com.adobe.thermo.editcomponent;

import com.adobe.thermo.core.workspace.IDesignStack;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.menus.UpdatableMenuItem;

/**
 * "Exit Editing"
 * Menu item what completes edit-in-place editing in the art board.
 */
public class ExitEditingMenuItem extends UpdatableMenuItem
{
	/**
	 * Created on the first getInstance call.
	 */
	private static ExitEditingMenuItem _instance;
	
  
  private ExitEditingMenuItem()
  {
  }
  
  public static ExitEditingMenuItem getInstance()
  {
  	if (_instance == null)
  	{
  		_instance = new ExitEditingMenuItem();
  	}

  	return _instance;
  }

  /**
   * Determine whether exiting edit-in-place editing is enabled.
   * You can only exit edit-in-place editing if you are already editing
   * in place, which means the stack has 2 or more frames on it.
   */
	@Override
  public boolean computeEnabled()
  {
  	IDesignStack stack = WorkspaceManager.getInstance().getDesignStack();
  	// The root frame alone means no edit-in-place is active.
  	if (stack.size() > 1)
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
  	WorkspaceManager.getInstance().exitEditInPlaceMode();
  }
  
	@Override
  public String getCommandName()
  {
  	return "com.adobe.thermo.editcomponent.ExitEditing";
  }

	@Override
  public boolean wantsUpdateOnDesignStackChange()
  {
		return true;
  }

  public boolean wantsUpdateOnSelectionChange()
  {
		return false;
  }

  public boolean wantsUpdateOnWindowChange()
  {
		return true;
  }
}
