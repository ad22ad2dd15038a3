// Stand-in for the host IDE's MXML model: a text run.
package com.adobe.flexbuilder.mxmlmodel;

public interface IMixedContentString extends IMixedContentItem, IStringData
{
}
