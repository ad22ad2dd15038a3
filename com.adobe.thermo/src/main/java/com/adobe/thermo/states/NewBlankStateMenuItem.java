/*
 * Singleton menu item that starts a new blank state through StatesUIBridge; it is enabled only
 * while the bridge reports that states can be edited, and it skips refreshes on selection and
 * window changes.
 */
package com.adobe.thermo.states;

import com.adobe.thermo.interfaces.StatesUIBridge;
import com.adobe.thermo.menus.UpdatableMenuItem;

public class NewBlankStateMenuItem extends UpdatableMenuItem 
{
	public static UpdatableMenuItem getInstance() { return instance; }
	
	/**
	 * Created when the class loads, so getInstance returns a ready instance.
	 */
	private static UpdatableMenuItem instance = new NewBlankStateMenuItem();

	private NewBlankStateMenuItem()
	{
	}
	
    @Override
    public String getCommandName()
    {
        return "com.adobe.thermo.states.NewBlankState";
    }

    @Override
	public boolean computeEnabled()
	{
	    return StatesUIBridge.getInstance().canEditStates();
	}

    public boolean wantsUpdateOnSelectionChange()
    {
        return false;
    }
	
	public boolean wantsUpdateOnWindowChange()
	{
		return false;
	}
	
	@Override
	public void execute()
	{
	    StatesUIBridge.getInstance().newBlankState();
	}
}
