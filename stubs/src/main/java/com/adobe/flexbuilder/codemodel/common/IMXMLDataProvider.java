// Stand-in for the host IDE code model: IMXMLDataProvider, implemented by documents and models that hold parsed MXML.
package com.adobe.flexbuilder.codemodel.common;

import com.adobe.flexbuilder.codemodel.mxml.MXMLData;

public interface IMXMLDataProvider
{
	MXMLData getMXMLData();
}
