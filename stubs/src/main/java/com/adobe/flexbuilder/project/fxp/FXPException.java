// SHIM (owned by helper "proj"): the FXP error.
package com.adobe.flexbuilder.project.fxp;

public class FXPException extends Exception
{
	public FXPException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
