/*
 * Button helper whose nested LabelFieldHelpers sets up the inherited proxied rich-text helper with
 * the "text" and "label" property names.
 */
package com.adobe.thermo.createcomponent.components;

import com.adobe.thermo.createcomponent.DefaultComponentSpecificHelper;

public class ButtonHelpers extends DefaultComponentSpecificHelper
{
	public static class LabelFieldHelpers extends TextHelpers.ProxiedRichTextHelper
	{
		public LabelFieldHelpers()
		{
			super("text", "label");
		}
	}
}
