/*
 * The labels are read from Messages once, when the interface is first initialized. A later change
 * of locale does not change them, and a missing key leaves the label as "!key!".
 */
package com.adobe.thermo.application.actions;

/**
 * Labels of the submenus of the main menus that the parts fill themselves.
 */
public interface IThermoMenuConstants
{
	public static final String M_VIEW_MAGNIFICATION_LABEL = Messages.getString("com.adobe.thermo.view.magnification");
	public static final String M_MODIFY_CONVERTTOCOMPONENT_LABEL = Messages.getString("com.adobe.thermo.createcomponent.convertToComponent");
	public static final String M_INTERACTIONS_EDITSTATE_LABEL = Messages.getString("com.adobe.thermo.interactions.editState");
	public static final String M_MODIFY_SHARETOALL_LABEL = Messages.getString("com.adobe.thermo.states.ShareToAll");
	public static final String M_MODIFY_SHARETOCURRENT_LABEL = Messages.getString("Menu.shareToCurrentStateOnly");
}
