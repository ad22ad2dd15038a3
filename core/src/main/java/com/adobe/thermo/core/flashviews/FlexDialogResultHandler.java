package com.adobe.thermo.core.flashviews;

import com.adobe.thermo.core.remoteobject.ExternalInterfaceEncoder;
import com.adobe.thermo.core.remoteobject.ExternalInterfaceParser;

import java.util.Map;

/**
 * The outcome of a modal Flash dialog: the dismisser that closed it ("ID_OK", "ID_CANCEL", ...) and
 * its data (null when cancelled). Closed with "ID_OK" and no data of its own, it gives back the data
 * it was given as the movie would (sent and read back: numbers as Double, arrays as lists).
 */
public class FlexDialogResultHandler
{
	private final Map<String, Object> myGivenData;
	private volatile boolean myClosed;
	private String myDismisser;
	private Map<String, Object> myData;

	public FlexDialogResultHandler(Map<String, Object> inGivenData)
	{
		myGivenData = inGivenData;
	}

	@SuppressWarnings("unchecked")
	public void close(String inDismisser, Map<String, Object> inData)
	{
		myDismisser = inDismisser;
		myData = inData != null ? inData : "ID_OK".equals(inDismisser)
			? (Map<String, Object>)ExternalInterfaceParser.instance.parseValue(ExternalInterfaceEncoder.encode(myGivenData)) : null;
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
