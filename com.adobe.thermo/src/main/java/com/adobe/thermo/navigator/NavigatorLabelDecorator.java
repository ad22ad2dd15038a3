/*
 * Label decorator for navigator views. It replaces the current project's label with the display
 * name reported by the save manager. Images are left undecorated, and every other label keeps its
 * text.
 */
package com.adobe.thermo.navigator;

import com.adobe.thermo.core.fxp.FXPSaveManager;
import com.adobe.thermo.models.UIModel;

import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class NavigatorLabelDecorator extends LabelProvider
	implements ILabelDecorator
{
	@Override
	public Image decorateImage(Image image, Object element) {
		// Null tells JFace to keep the original image.
		return null;
	}

	@Override
	public String decorateText(String text, Object element) {
		// The current project shows its display name; any other element keeps its text.
		return element.equals(UIModel.getInstance().getCurrentProject()) ? FXPSaveManager.getInstance().getCurrentProjectDisplayName() : text;
	}
}
