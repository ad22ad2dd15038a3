/*
 * Stand-in for the host IDE's project files (.fxp, .fxpl): plain and working, called members only.
 * An .fxp is a zip of a project's files; its .fxpProperties entry (a properties file) says which
 * format and tool made it.
 */
package com.adobe.flexbuilder.project.fxp;

public class FXPException extends Exception
{
	private static final long serialVersionUID = 1L;

	public FXPException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
