/*
 * Contract for UI items that refresh through updateUI and declare which kinds of change should
 * trigger it.
 */
package com.adobe.thermo.menus;

public interface IUpdatableUI {
	public void updateUI();
	
	public boolean wantsUpdateOnSelectionChange();
	public boolean wantsUpdateOnDesignStackChange();
	public boolean wantsUpdateOnWorkspaceChange();
	public boolean wantsUpdateOnWindowChange();
	public boolean wantsUpdateOnCurrentDocumentChange();
}
