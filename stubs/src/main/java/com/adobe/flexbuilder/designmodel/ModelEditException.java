// Stand-in for the host IDE's design model: an edit of the document model failed.
package com.adobe.flexbuilder.designmodel;

public class ModelEditException extends Exception
{
	private static final long serialVersionUID = 1L;
	public ModelEditException(String message) { super(message); }
	public ModelEditException(String message, Throwable cause) { super(message, cause); }
	public ModelEditException(Throwable cause) { super(cause); }
	private boolean readOnly;
	/** An edit refused because the document is read-only. */
	public static ModelEditException readOnly(String message) { ModelEditException e = new ModelEditException(message); e.readOnly = true; return e; }
	public String getReason() { return getMessage(); }
	public boolean isReadOnly() { return readOnly; }
}
