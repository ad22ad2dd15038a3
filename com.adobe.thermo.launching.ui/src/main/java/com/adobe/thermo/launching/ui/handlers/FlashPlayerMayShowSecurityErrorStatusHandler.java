/*
 * Shows a Flash Player warning in a modal alert. The alert's text is the status message followed,
 * on a new line, by a localized link to more information. Once the alert has been shown, the
 * handler returns Boolean.TRUE.
 */
package com.adobe.thermo.launching.ui.handlers;

import com.adobe.flexbuilder.util.LocalizationUtil;
import com.adobe.thermo.interfaces.FlexDialogManagerInterface;
import com.adobe.thermo.launching.ui.LaunchingMessages;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

public class FlashPlayerMayShowSecurityErrorStatusHandler extends AbstractStatusHandler
{
	/*
		Appends a localized "more information" link to the status message
		and shows it in a modal alert.
	*/
    public java.lang.Object handleStatus(IStatus status, Object source) throws CoreException
    {
    	String message = status.getMessage();
		// The link is built in three steps: read the raw URL string, localize it with
		// localizeGoURL, then substitute it into the Launching.moreInformation message pattern.
		String moreInformation = LaunchingMessages.getString( "Launching.moreInformationURL" );
		moreInformation = LocalizationUtil.localizeGoURL( moreInformation );
		moreInformation = LaunchingMessages.format( "Launching.moreInformation", moreInformation );
 		message = message + fNewline + moreInformation;
	
		Map<String, Object> optionsMap = new HashMap<String, Object>();
	    optionsMap.put( "title", LaunchingMessages.getString( "Launching.FlashPlayerWarning" ) );
    	optionsMap.put( "message", message );
    	optionsMap.put( "dismisser", "OK" ); // only an OK button
    
        FlexDialogManagerInterface dm = FlexDialogManagerInterface.getInstance();
  		dm.doModal( "Alert", optionsMap );

        // The result does not depend on the user's response, since the alert offers only OK.
        return Boolean.TRUE;
    }
}
