// Stand-in for the host IDE's MXML model: a design layer seen in a view state.
package com.adobe.flexbuilder.mxmlmodel;

class StatefulDesignLayer extends StatefulComponentInstance implements IDesignLayer
{
	StatefulDesignLayer(StatefulMXMLModel view, MXMLItem base) { super(view, base); }
}
