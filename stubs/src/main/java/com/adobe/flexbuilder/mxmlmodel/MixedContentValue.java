// Stand-in for the host IDE's MXML model: the value of a property that holds text runs and rich text tags (a text item's content).
package com.adobe.flexbuilder.mxmlmodel;

/** The property's tag seen as mixed content, not as an array of instances. */
class MixedContentValue extends Tag implements IMixedContentHost
{
	MixedContentValue(StatefulMXMLModel view, Item property) { super(view, property); }
}
