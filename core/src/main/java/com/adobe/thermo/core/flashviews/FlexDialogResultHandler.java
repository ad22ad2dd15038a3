/*
 * Holds the answer to one modal dialog: FlexDialogTracker.dialogClosed calls close, after which
 * isClosed turns true and the dismisser and data can be read.
 */
package com.adobe.thermo.core.flashviews;

import java.util.Map;

/**
 * The outcome of a modal Flash dialog: the dismisser that closed it ("ID_OK", "ID_CANCEL", ...) and
 * its data (null when cancelled). Closed with "ID_OK" and no data of its own, it keeps the data it
 * was given.
 */
public class FlexDialogResultHandler
{
	private final Map<String, Object> myGivenData;
	/**
	 * Written last in close, so a thread that sees it true also sees the dismisser and data
	 * written before it.
	 */
	private volatile boolean myClosed;
	private String myDismisser;
	private Map<String, Object> myData;

	public FlexDialogResultHandler(Map<String, Object> inGivenData)
	{
		myGivenData = inGivenData;
	}

	public void close(String inDismisser, Map<String, Object> inData)
	{
		myDismisser = inDismisser;
		// Data passed in always wins; otherwise ("ID_OK", null) gives the given data and
		// ("ID_CANCEL", null) gives null.
		myData = inData != null ? inData : "ID_OK".equals(inDismisser) ? myGivenData : null;
		myClosed = true;
	}

	public boolean isClosed()
	{
		return myClosed;
	}

	public String getDismisser()
	{
		return myDismisser;
	}

	public Map<String, Object> getData()
	{
		return myData;
	}
}
