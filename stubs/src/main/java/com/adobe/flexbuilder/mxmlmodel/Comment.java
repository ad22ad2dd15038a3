// Stand-in for the host IDE's MXML model: an XML comment, kept where it was and written back, but no item of the model.
package com.adobe.flexbuilder.mxmlmodel;

class Comment extends Item
{
	final String text;
	Comment(MXMLModel model, String text) { super(model, "#comment"); this.text = text; }
}
