/*
 * Welcome view shown on an embedded player stage. It subscribes to project history changes from
 * init until dispose and forwards each change to the interface object so the recent-project list
 * refreshes. On focus it moves keyboard focus to its stage unless a system property turns that
 * off.
 */
package com.adobe.thermo.welcome;

import com.adobe.flexbuilder.utils.osnative.PlayerControl;
import com.adobe.flexide.playerview.PlayerStageViewer;
import com.adobe.thermo.core.flashviews.FlashPanel;
import com.adobe.thermo.core.flashviews.FlashViewIds;
import com.adobe.thermo.interfaces.WelcomePanelFlexInterface;
import com.adobe.thermo.preferences.ProjectHistoryPrefs;

import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;

public class WelcomePanel extends FlashPanel
{
    /**
     * Read once at class load; any value, even an empty one, turns focus stealing off.
     */
    private static boolean DONT_STEAL_FOCUS = System.getProperty("ADOBE_DONT_STEAL_FOCUS") != null;

    protected int getViewID()
    {
        return FlashViewIds.WelcomePanel.ordinal();
    }
    
    private ProjectHistoryPrefs.IProjectHistoryListener refreshProjectsListener =
    	new ProjectHistoryPrefs.IProjectHistoryListener() 
        {
	        public void projectHistoryChange(Event e) {
				WelcomePanelFlexInterface wpfi =  WelcomePanelFlexInterface
						.getInstance();
	
				// When no interface instance exists, the history change is skipped.
				if (wpfi != null) {
					wpfi.updateRecentProjects();
				}
			}
        };
    
	public void init(IViewSite site) throws PartInitException 
	{
    	ProjectHistoryPrefs php = ProjectHistoryPrefs.getInstance();
    	
    	if (null != php)
    		php.addListener(refreshProjectsListener);
	
	    super.init(site);
	}

    public void dispose()
    {
    	ProjectHistoryPrefs.getInstance().removeListener(refreshProjectsListener);
        super.dispose();
    }

    public void setFocus()
    {
        if ( !DONT_STEAL_FOCUS )
        {
            // The stage is looked up by this view's numeric id converted to a string, the same id
            // getViewID returns.
            PlayerControl stageControl = PlayerStageViewer.getStageControlForView( String.valueOf(this.getViewID() ) );
            stageControl.focusStage();
        }
    }
}
