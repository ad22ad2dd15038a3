/*
 * Sorts imported artwork into OK, WARN or ERROR by side length and total pixel count, and shows a
 * modal alert with the matching localized message. Callers first call checkDimensions, then pass
 * its result to displayStatusDialog. No alert is shown for OK, or for any status when workspace
 * dialogs are suppressed.
 */
package com.adobe.thermo.importnativeartwork.ui;

import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.interfaces.FlexDialogManagerInterface;

import java.util.HashMap;
import java.util.Map;

public class ImportDimensionsValidator
{
	private static final int PIX_2_TO_20TH = 1048576; // 2^20 pixels = 1 Mpixels
	private static final int MAX_POLITE_DIM = 4000;

	public static enum ImportDimensionsStatus
	{
		OK((String) null),
		WARN("ImportArtwork.contentPrettyLarge"),
		ERROR("ImportArtwork.contentTooLarge");

		private final String msgKey;

		private ImportDimensionsStatus( String msgKey )
		{
			this.msgKey = msgKey;
		}

		public String getMessage()
		{
			// OK carries a null key, so its message is null rather than the result of a lookup.
			return msgKey == null ? null : ImportArtworkMessages.getString(msgKey);
		}
	}

	public static ImportDimensionsStatus checkDimensions( int infile_width, int infile_height )
	{
		// Either side over 4000 is an ERROR before the area is even checked, so 4001x1 fails.
		if( (infile_width > MAX_POLITE_DIM) || (infile_height > MAX_POLITE_DIM) )
		{
			return ImportDimensionsStatus.ERROR;
			
		}

		// Multiplying in long keeps the product from overflowing int.
		long numPix = (long)infile_width * infile_height;
		
		// Over 4 Mpixels is ERROR and over 1 Mpixel is WARN: 2000x2000 = 4,000,000 lies between
		// 1,048,576 and 4,194,304, so it is WARN; 3000x2000 = 6,000,000 is ERROR; 1024x1024 is
		// exactly 1,048,576 and stays OK.
		if( numPix > 4*PIX_2_TO_20TH )
		{
			return ImportDimensionsStatus.ERROR;
			
		}
		else if ( numPix > PIX_2_TO_20TH )
		{
			return ImportDimensionsStatus.WARN;
		}
		else
		{
			return ImportDimensionsStatus.OK;
		}
	}

	public static void displayStatusDialog( ImportDimensionsStatus status )
	{
		switch( status )
		{
		case WARN:
			alert(status.getMessage());
			break;
		case ERROR:
			alert(status.getMessage());
			break;
		default: // ImportDimensionsStatus.OK
			break;
		}
	}

	private static void alert( String message )
	{
		if (WorkspaceManager.getInstance().getSuppressDialogs())
		{
			return; // dialogs are suppressed
		}
		
		Map<String, Object> alertData = new HashMap<String, Object>();
		alertData.put("dismissers", "OK");
		alertData.put("title", ImportArtworkMessages.getString("ImportArtwork.dialogTitle"));
		alertData.put("message", message);

		FlexDialogManagerInterface.getInstance().doModal("Alert", alertData);
	}

}
