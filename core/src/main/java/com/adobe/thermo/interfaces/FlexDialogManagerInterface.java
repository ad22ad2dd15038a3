package com.adobe.thermo.interfaces;

import com.adobe.thermo.core.flashviews.FlexDialogResultHandler;

import java.util.Map;

/** SHIM: compile-only stand-in for the cross-helper API (remote writes it). */
public class FlexDialogManagerInterface
{
	public static FlexDialogManagerInterface getInstance()
	{
		throw new UnsupportedOperationException();
	}

	public FlexDialogResultHandler doModal(String dialogName, Map<String, Object> data)
	{
		throw new UnsupportedOperationException();
	}

	public void doRunnable(String dialogName, Map<String, Object> data, Runnable runnable)
	{
		throw new UnsupportedOperationException();
	}
}
