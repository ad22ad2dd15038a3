// Stand-in for the host IDE's MXML model: the fx:Declarations tag, which holds the non-visual instances.
package com.adobe.flexbuilder.mxmlmodel;

public interface IDeclarations extends IInstanceHolder, IMXMLItem
{
}
