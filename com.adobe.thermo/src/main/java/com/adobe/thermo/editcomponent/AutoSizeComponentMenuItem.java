package com.adobe.thermo.editcomponent;

import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.thermo.componentspanel.ComponentsCommands;
import com.adobe.thermo.core.workspace.IDesignStack;
import com.adobe.thermo.core.workspace.IDesignStackFrame;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.menus.UpdatableMenuItem;
import com.adobe.thermo.models.UIModel;

import java.util.List;

/**
 * "Automatically Resize Component" (auto-size component)
 * Checkbox menu item to turn the aspect of
 * automatically resizing the component bounds on and off.
 */
public class AutoSizeComponentMenuItem extends UpdatableMenuItem
{
	private static final String commandName = "com.adobe.thermo.editcomponent.AutoSizeComponent";
	
	/**
	 * Created eagerly, so loading this class registers a UIModel listener.
	 */
	private static AutoSizeComponentMenuItem _instance = new AutoSizeComponentMenuItem();
	
  
  private AutoSizeComponentMenuItem()
  {
  	addUIModelListeners();
  }
  
  public static AutoSizeComponentMenuItem getInstance()
  {
  	return _instance;
  }
  
  /**
   * Determine whether auto-resizing is enabled in the application.
   * You can't auto-resize the root component item.
   */
	@Override
  public boolean computeEnabled()
  {
  	// If the stack size is 1, we are at the root.  Don't allow auto-bounds.
  	IDesignStack stack = WorkspaceManager.getInstance().getDesignStack();
  	// Zero or one frame means only the root is being edited, which can never auto-size.
  	if (stack.size() < 2)
  	{
  		return false;
  	}
  	
  	// Nor when the top frame is a "contentGroup" item.
  	List<IDesignStackFrame> frames = stack.getFrames();
  	// The last frame in the list is the top, innermost frame.
  	IDesignStackFrame top = frames.get(frames.size() - 1);
  	IComponentInstance topItem = top.getInstance();
  	// A top frame without an instance is not excluded.
  	if (topItem != null && "contentGroup".equals(topItem.getID()))
  	{
  		return false;
  	}

  	return true;
  }
  
	@Override
  public boolean computeChecked()
  {
  	return UIModel.getInstance().getAutoSizeComponent();
  }
  
	@Override
  public void execute()
  {
  	boolean autoSize = UIModel.getInstance().getAutoSizeComponent();
  	boolean newAutoSize = !autoSize;
  	
  	// Writes the inverse of the model flag; the checkbox follows through updateUI and
  	// autoSizeChanged.
  	ComponentsCommands.getInstance().setAutoSizeBounds(UIModel.getInstance().getCurrentBaseModel(), newAutoSize);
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
		return false;
  }
	
  public boolean wantsUpdateOnWindowChange()
  {
		return true;
  }
	
  private void addUIModelListeners()
  {
    // Only autoSizeChanged refreshes this item; the other events are ignored.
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
        }
        
        public void resizabilityChanged()
        {
          
        }
    });
  }
}
