// Stand-in for the host IDE's MXML name check: whether a name can be the file (and class) name of a component.
package com.adobe.flexide.mxml.core.ui;

public class MXMLNameValidator
{
	/** The first lexical rule the name breaks, as a message; null when it keeps them all. */
	public static String validateFileName(String name)
	{
		if (name == null || name.isEmpty())
			return "The name must not be empty.";
		if (!Character.isJavaIdentifierStart(name.charAt(0)) || name.charAt(0) == '$')
			return "The name must start with a letter or an underscore.";
		for (int i = 1; i < name.length(); i++)
			if (!Character.isLetterOrDigit(name.charAt(i)) && name.charAt(i) != '_')
				return "The name may contain letters, digits and underscores only.";
		return null;
	}
}
