// Stand-in for the host IDE's MXML model: an attribute in a namespace of its own (fc:, d:).
package com.adobe.flexbuilder.mxmlmodel;

public interface IPrivateAttribute extends IAttribute
{
}
