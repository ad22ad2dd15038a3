/*
 * Opens the "ImportIssues" Flex modal through the dialog manager and maps the button that closed
 * it back to a DismisserId. showModal passes a title, message, issue text and allowed dismissers,
 * while showImportIssues passes only the issue text. Both build a property map and share doModal.
 */
package com.adobe.thermo.dialog;

import com.adobe.thermo.core.flashviews.FlexAlert;
import com.adobe.thermo.core.flashviews.FlexDialogResultHandler;
import com.adobe.thermo.interfaces.FlexDialogManagerInterface;

import java.util.HashMap;
import java.util.Map;

public class FlexIssuesDialog
{
	public static FlexAlert.DismisserId showModal(String title, String message, String issuesList, 
																					FlexAlert.DismisserSet dismissers)
	{
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("title", title);
		props.put("message", message);
		props.put("displayString", issuesList);
		// The dismisser set is sent as its Flash-side id rather than as the Java object.
		props.put("dismissers", dismissers.getFlashId());
		
		return doModal(props);
	}
	
	public static void showImportIssues(String issuesList)
	{
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("displayString", issuesList);

		// The returned dismisser is dropped, because this variant offers no choice to act on.
		doModal(props);
	}
	
	private static FlexAlert.DismisserId doModal(Map<String, Object> props)
	{
		FlexDialogResultHandler rh = FlexDialogManagerInterface.getInstance().doModal("ImportIssues", props);
		
		// The Flash-side dismisser string is mapped back to the enum; the assert only runs when
		// assertions are enabled, so otherwise a null id can reach callers.
		FlexAlert.DismisserId id = FlexAlert.DismisserId.fromFlashId(rh.getDismisser());
		assert id != null;
		
		return id;
	}
}
