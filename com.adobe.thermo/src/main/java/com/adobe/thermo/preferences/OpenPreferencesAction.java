/*
 * Command handler that opens the modal preferences dialog, seeded with the current locale and
 * Chinese GB mode. When the user confirms, it stores the returned values and offers a restart if
 * either setting changed. Data goes out through getInitialData and comes back as a map that
 * applyResults reads by the same two keys.
 */
package com.adobe.thermo.preferences;

import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.core.flashviews.FlexDialogResultHandler;
import com.adobe.thermo.interfaces.FlexDialogManagerInterface;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class OpenPreferencesAction extends AbstractHandler
{
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		Map<String, Object> initialData = getInitialData();

		FlexDialogResultHandler resultHandler = FlexDialogManagerInterface.getInstance().doModal("PreferencesDialog", initialData);

		Map<String, Object> result = resultHandler.getData();

		// If OK was clicked and data is valid, process the results
		if (resultHandler.getDismisser().equals("ID_OK") && result != null)
		{
			applyResults(result);
		}
		return null;
	}


	private Map<String, Object> getInitialData()
	{
		Map<String, Object> result = new HashMap<String, Object>();
		// These keys must match the ones applyResults reads back from the dialog's result map.
		result.put("locale", LocaleSettingsManager.getCurrentLocale());
		result.put("chineseMode", LocaleSettingsManager.isChineseGBMode());
		return result;
	}


	private void applyResults(Map<String, Object> result)
	{
		String locale = (String)result.get("locale");
		// The dialog must return both keys, because a missing chineseMode value cannot be unboxed
		// to boolean.
		boolean chineseMode = (Boolean)result.get("chineseMode");

		// This comparison runs before the setters overwrite the old values. For example, an
		// unchanged locale with GB mode flipped still needs a restart.
		boolean needRestart = !locale.equals(LocaleSettingsManager.getCurrentLocale())
			|| chineseMode != LocaleSettingsManager.isChineseGBMode();

		LocaleSettingsManager.setLocale(locale);
		LocaleSettingsManager.setChineseGBMode(chineseMode);

		if (needRestart)
		{
			showLocaleRestartWarning();
		}
	}


	private void showLocaleRestartWarning()
	{
		Shell parent = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		String message = ThermoMessages.getString("Locale.dlgRestartMessage");
		String title = ThermoMessages.getString("Locale.dlgRestartTitle");
		String[] buttons = new String[] {ThermoMessages.getString("Locale.btnRestartNow"),
				ThermoMessages.getString("Locale.btnRestartLater")};
		// Default button index 1 preselects "restart later".
		MessageDialog dialog = new MessageDialog(parent, title, null, message, MessageDialog.QUESTION, buttons, 1);
		int result = dialog.open();

		// Only button 0, "restart now", triggers the restart. Any other result leaves the new
		// settings stored but not yet applied.
		if (result == 0)
		{
			LocaleSettingsManager.restartToApplyChanges();
		}
	}
}
