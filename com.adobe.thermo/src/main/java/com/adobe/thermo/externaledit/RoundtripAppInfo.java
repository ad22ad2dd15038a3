/*
 * Plain holder whose constructor copies its eight arguments, unchanged and without checks, into
 * same-named public fields that any caller may later overwrite.
 */
package com.adobe.thermo.externaledit;

class RoundtripAppInfo
{
	public RoundtripAppInfo( Reimporter.Target target,
							 AppType appType,
							 String displayNameKey,
							 String displayVersionKey,
							 String editInKey,
							 String bridgetalkID,
							 Double minVersion,
							 boolean handleBridgeTalkReturn)
	{
		this.target = target;
		this.appType = appType;
		this.displayNameKey = displayNameKey;
		this.displayVersionKey = displayVersionKey;
		this.editInKey = editInKey;
		this.bridgetalkID = bridgetalkID;
		this.minVersion = minVersion;
		this.handleBridgeTalkReturn = handleBridgeTalkReturn;
	}
	
	public Reimporter.Target target;
	public AppType appType;
	public String displayNameKey;
	public String displayVersionKey;
	public String editInKey;
	public String bridgetalkID;
	
	/**
	 * Boxed Double rather than double, so this field can hold null as well as a number.
	 */
	public Double minVersion;
	
	public boolean handleBridgeTalkReturn;
	
}
