// Stand-in for the host IDE code model: IMXML4Language, the MXML 2009 core language.
package com.adobe.flexbuilder.codemodel.mxml;

import com.adobe.flexbuilder.codemodel.common.XMLName;

public interface IMXML4Language
{
	String NAMESPACE = "http://ns.adobe.com/mxml/2009";

	/** The language tag for a design layer. */
	XMLName resolveDesignLayer();

	/** The language tag for a script block. */
	XMLName resolveScript();

	IMXML4Language INSTANCE = new IMXML4Language()
	{
		public XMLName resolveDesignLayer()
		{
			return new XMLName(NAMESPACE, "DesignLayer");
		}

		public XMLName resolveScript()
		{
			return new XMLName(NAMESPACE, "Script");
		}
	};
}
