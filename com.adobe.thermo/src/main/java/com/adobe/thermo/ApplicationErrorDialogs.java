/*
 * Shows a modal alert with a localized out-of-memory title and message that the user can only
 * dismiss with OK.
 */
package com.adobe.thermo;

import com.adobe.thermo.core.flashviews.FlexAlert;

public class ApplicationErrorDialogs
{
    public static void showApplicationOutOfMemoryDialog()
    {
        FlexAlert alert = new FlexAlert(ThermoMessages.getString("Application.OutOfMemDlgTitle"),
                ThermoMessages.getString("Application.OutOfMemDlgContent"),
                FlexAlert.DismisserSet.OK);
        alert.showModal();
    }
}
