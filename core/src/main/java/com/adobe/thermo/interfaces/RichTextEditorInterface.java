/*
 * Holds one shared instance forwarding rich text edit notifications through the inherited call,
 * none of which reads a reply.
 */
package com.adobe.thermo.interfaces;

/** Java's calls to the rich text properties movie while text is edited on the art board. */
public class RichTextEditorInterface extends FlexInterface
{
	private static final RichTextEditorInterface ourInstance = new RichTextEditorInterface();

	public static RichTextEditorInterface getInstance()
	{
		return ourInstance;
	}

	public void editStarted()
	{
		call("editStarted");
	}

	public void commitPendingEdit()
	{
		call("commitPendingEdit");
	}

	public void cancelPendingEdit()
	{
		// Unlike CollectionProxyInterface.cancelPendingEdit, this returns nothing, so any value
		// the movie answers is dropped.
		call("cancelPendingEdit");
	}

	public void propertyChanged(Object inName, Object inValue)
	{
		call("propertyChanged", inName, inValue);
	}

	public void selectionChanged(int inStart, int inEnd)
	{
		call("selectionChanged", inStart, inEnd);
	}
}
