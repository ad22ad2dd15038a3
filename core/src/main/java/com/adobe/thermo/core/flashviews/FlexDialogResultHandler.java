package com.adobe.thermo.core.flashviews;

/** SHIM: compile-only stand-in for the cross-helper API (remote writes it). */
public class FlexDialogResultHandler
{
	public String getDismisser()
	{
		throw new UnsupportedOperationException();
	}
}
