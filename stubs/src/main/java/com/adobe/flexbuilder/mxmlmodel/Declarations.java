// Stand-in for the host IDE's MXML model: the fx:Declarations language tag.
package com.adobe.flexbuilder.mxmlmodel;

class Declarations extends LanguageTag implements IDeclarations
{
	Declarations(MXMLModel model, String qname) { super(model, qname); }
}
