/*
 * Listener that receives art board notifications, one NotificationType value per call.
 */
package com.adobe.thermo.artboard;

public interface IArtBoardListener
{
    public static enum NotificationType
    {
    	Ready,
        Refreshing,
        StartPreview,
        EndPreviewMode,
        startUpdate,
		  endUpdate,
		  AllSurfacesInstalled
    };
    
	 void artBoardNotification(NotificationType action);
}
