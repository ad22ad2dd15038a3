/*
 * Builds an alert's data map (title, message, button set, optional link) and shows it through the
 * dialog manager's modal "Alert". The returned dismisser string is mapped back to a DismisserId.
 * init sends the button labels to the movies once.
 */
package com.adobe.thermo.core.flashviews;

import com.adobe.thermo.core.remoteobject.OutgoingCommandHandler;
import com.adobe.thermo.interfaces.FlexDialogManagerInterface;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;

/** A message box shown by the movies (the modal Flash dialog "Alert"). */
public class FlexAlert
{
	/** The buttons an alert offers. */
	public enum DismisserSet
	{
		OK, OK_CANCEL, CANCEL;

		public String getFlashId()
		{
			// The flash id is the constant's name, e.g. "OK_CANCEL".
			return name();
		}
	}

	/** The button that closed an alert. */
	public enum DismisserId
	{
		OK, CANCEL, OTHER;

		public String getFlashId()
		{
			// Prefixes the name, e.g. OK becomes "ID_OK".
			return "ID_" + name();
		}

		/**
		 * Returns null for any string that is not one of the three ids, e.g. "OK".
		 */
		public static DismisserId fromFlashId(String inFlashId)
		{
			for (DismisserId id : values())
				if (id.getFlashId().equals(inFlashId))
					return id;
			return null;
		}
	}

	public static class DontShowAgainResult
	{
		public final DismisserId dismisserId;
		public final boolean dontShowAgainChecked;

		DontShowAgainResult(DismisserId inDismisserId, boolean inChecked)
		{
			dismisserId = inDismisserId;
			dontShowAgainChecked = inChecked;
		}
	}

	/**
	 * Sent as the modal dialog's data; its keys are the names the "Alert" dialog reads.
	 */
	private final Map<String, Object> myData = new HashMap<String, Object>();

	public FlexAlert(String inTitle, String inMessage, DismisserSet inDismissers)
	{
		myData.put("title", inTitle);
		myData.put("message", inMessage);
		myData.put("dismissers", inDismissers.getFlashId());
	}

	public FlexAlert(String inTitle, String inMessage, DismisserSet inDismissers, String inURL, String inLinkText)
	{
		this(inTitle, inMessage, inDismissers);
		myData.put("url", inURL);
		myData.put("linkText", inLinkText);
	}

	/** Gives the movies the alert buttons' labels. */
	public static void init()
	{
		Map<String, Object> labels = new HashMap<String, Object>();
		// The labels are keyed by the same flash ids the dialog returns, so each button reports
		// the id it shows.
		labels.put(DismisserId.OK.getFlashId(), IDialogConstants.OK_LABEL);
		labels.put(DismisserId.CANCEL.getFlashId(), IDialogConstants.CANCEL_LABEL);
		OutgoingCommandHandler.call("FlexAlert.init", labels);
	}

	public DismisserId showModal()
	{
		// Null when the dialog returns an unrecognised dismisser.
		return DismisserId.fromFlashId(FlexDialogManagerInterface.getInstance().doModal("Alert", myData).getDismisser());
	}

	/** The alert with a "Don't show again" box; its state comes back as the data's dontShowAgain. */
	public DontShowAgainResult showModalWithDontShowAgain()
	{
		// Stays in myData, so a later showModal on this alert also shows the box.
		myData.put("showDontShowAgain", Boolean.TRUE);
		FlexDialogResultHandler result = FlexDialogManagerInterface.getInstance().doModal("Alert", myData);
		// The box counts as checked only when the data holds Boolean.TRUE; missing data or any
		// other value gives false.
		boolean checked = result.getData() != null && Boolean.TRUE.equals(result.getData().get("dontShowAgain"));
		return new DontShowAgainResult(DismisserId.fromFlashId(result.getDismisser()), checked);
	}
}
