/*
 * Keeps the last folder used for assets and for other files in instance-scope preferences, and
 * builds a save dialog that starts in that folder and stores the folder the user chose. The
 * delegate is only stored here, for code elsewhere to reach the program's progress dialog.
 */
package com.adobe.thermo.utils;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

import com.adobe.flexbuilder.util.logging.GlobalLog;

/** File dialogs: the folder last used for each kind of file, kept across sessions, and the save prompt. */
public class FileUIUtils
{
	/** Imported assets (images, artwork), or other files (projects, libraries, exports). */
	public enum CwdType { ASSET, FILE }

	public enum FileType
	{
		FXPL("fxpl"), FXG("fxg");

		/**
		 * Used without a dot, both for the dialog filter and for the suffix check.
		 */
		final String extension;

		FileType(String extension)
		{
			this.extension = extension;
		}
	}

	/** Runs work under the program's own progress dialog; set by the UI plug-in. */
	public interface IFileUIUtilsDelegate
	{
		void runWithFlexProgressDialog(String title, String message, IRunnableWithMonitor runnable, boolean fixedMessage);
	}

	/**
	 * Static, so the last one set serves every caller; null until setDelegate is called.
	 */
	private static IFileUIUtilsDelegate delegate;

	private FileUIUtils()
	{
	}

	public static void setDelegate(IFileUIUtilsDelegate inDelegate)
	{
		delegate = inDelegate;
	}

	private static Preferences prefs()
	{
		// One node holds one key per CwdType name.
		return InstanceScope.INSTANCE.getNode("com.adobe.thermo.core").node("cwd");
	}

	/** The folder last used for the type, or the user's home folder. */
	public static String getCwdForType(CwdType type)
	{
		// Falls back to the home folder until a folder has been stored for the type.
		return prefs().get(type.name(), System.getProperty("user.home"));
	}

	public static void setCwdForType(CwdType type, String path)
	{
		// A null path leaves the stored folder unchanged.
		if (path == null)
			return;
		Preferences prefs = prefs();
		prefs.put(type.name(), path);
		try
		{
			// Flushed at once so that the folder is kept even if the program exits abnormally; a
			// failure is logged and the value still holds for this session.
			prefs.flush();
		}
		catch (BackingStoreException e)
		{
			GlobalLog.log("Could not keep the last folder used", e);
		}
	}

	/**
	 * Asks where to save a file of the type, starting in the folder last used with the name
	 * given; the path chosen, with the type's extension, or null when cancelled.
	 */
	public static String promptToSave(FileType type, String title, String defaultName)
	{
		FileDialog dialog = new FileDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), SWT.SAVE);
		dialog.setText(title);
		dialog.setFilterExtensions(new String[] { "*." + type.extension });
		dialog.setFilterPath(getCwdForType(CwdType.FILE));
		dialog.setFileName(defaultName + "." + type.extension);
		// The dialog asks the user to confirm before an existing file is overwritten.
		dialog.setOverwrite(true);
		String path = dialog.open();
		if (path == null)
			return null;
		// After the dialog closes, the filter path is the folder that was finally browsed to.
		setCwdForType(CwdType.FILE, dialog.getFilterPath());
		// The check ignores case: "Logo" becomes "Logo.fxg", while "Logo.FXG" is kept as it is.
		return path.toLowerCase().endsWith("." + type.extension) ? path : path + "." + type.extension;
	}
}
