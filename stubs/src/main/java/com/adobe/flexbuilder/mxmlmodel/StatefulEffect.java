// Stand-in for the host IDE's MXML model: an effect seen in a view state.
package com.adobe.flexbuilder.mxmlmodel;

class StatefulEffect extends StatefulComponentInstance implements IEffect
{
	StatefulEffect(StatefulMXMLModel view, Item base) { super(view, base); }
}
