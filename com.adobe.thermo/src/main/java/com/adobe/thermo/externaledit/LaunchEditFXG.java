package com.adobe.thermo.externaledit;

import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.util.IXMLConstants;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.nativelibs.BridgeTalkInterface;
import com.adobe.flexide.nativelibs.IBridgeTalkMessageListener;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.core.flashviews.FlexAlert;
import com.adobe.thermo.core.flashviews.FlexAlert.DismisserId;
import com.adobe.thermo.core.flashviews.FlexAlert.DismisserSet;
import com.adobe.thermo.core.flashviews.FlexAlert.DontShowAgainResult;
import com.adobe.thermo.externaledit.Reimporter.IllegalSelectionInfo;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.preferences.DSMASettingPrefs;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Launch other applications and reimport changes, via BridgeTalk. Functionality is generic, but
 * has source-specific support code for each app to interact with BridgeTalk.
 */
public class LaunchEditFXG implements IBridgeTalkMessageListener
{
	private static final String PHOTOSHOP_FXG_GO_URL = "http://www.vendor.example/go/photoshopfxg"; //$NON-NLS-1$
	public static String Adobe_patent_B915 = "AdobePatentID=\"B915\""; //$NON-NLS-1$

	// file update check interval, for apps that don't send update notification
	// over bridgetalk
	private static int UPDATE_CHECK_INTERVAL = 1000;

	// Applications that can be used for roundtrip editing, with their
	// resource keys, BridgeTalk ids and minimum versions
	private static final RoundtripAppInfo ROUNDTRIP_APPS[] = {
		new RoundtripAppInfo(Reimporter.Target.ILLUSTRATOR_CS4, AppType.TYPE_ILLUSTRATOR_SCRIPT,
			"LaunchEditFXG.appIllustrator", //$NON-NLS-1$
			"LaunchEditFXG.appIllustratorCS4MinVersion", //$NON-NLS-1$
			"LaunchEditFXG.editInAICS4", //$NON-NLS-1$
			"illustrator", //$NON-NLS-1$
			14.0, false
		),

		new RoundtripAppInfo(Reimporter.Target.ILLUSTRATOR_CS5_BT, AppType.TYPE_ILLUSTRATOR_XML,
			"LaunchEditFXG.appIllustrator", //$NON-NLS-1$
			"LaunchEditFXG.appIllustratorCS5MinVersion", //$NON-NLS-1$
			"LaunchEditFXG.editInAICS5BT", //$NON-NLS-1$
			"illustrator", //$NON-NLS-1$
			15.1, true
		),

		new RoundtripAppInfo(Reimporter.Target.PHOTOSHOP_CS5, AppType.TYPE_PHOTOSHOP,
			"LaunchEditFXG.appPhotoshop", //$NON-NLS-1$
			"LaunchEditFXG.appPhotoshopCS5MinVersion", //$NON-NLS-1$
			"LaunchEditFXG.editInPSCS5", //$NON-NLS-1$
			"photoshop", //$NON-NLS-1$
			55.0, true
		),
	};

	// We cache the install check results for each target so we don't have to
	// interrogate bridgetalk twice.
	private static HashMap<Reimporter.Target, Boolean> targetInstallCheckResults =
			new HashMap<Reimporter.Target, Boolean>();

	private Reimporter.Target target;
	private RoundtripAppInfo appInfo;
	private LaunchDialog launchDialog;
	private MessageDialog acceptChangesDialog;
	private Reimporter reimporter;

	// for auto-check of file update if the target cannot generate bridgetalk messages
	// after saving the file
	private boolean checkingForUpdates = false;
	/**
	 * This is set by the reply handlers or UpdateChecker and read after modalLoop returns. It
	 * decides whether a reimport is offered.
	 */
	private boolean fileUpdated = false;
	private UpdateChecker updateChecker;

	private String reimportPath;
	private String roundtripID;
	/**
	 * This stays 0 until the export file's timestamp is read after launch.
	 */
	private long exportTime = 0;

	/**
	 * Check whether a particular target is currently installed and has an
	 * acceptable version for use with roundtripping.
	 */
	public static boolean isTargetInstalled (Reimporter.Target t)
	{
		// This returns without caching, so a later call made after BridgeTalk starts still checks
		// the target.
		if (!BridgeTalkInterface.isBridgeTalkInited())
			return false;

		// Only a BridgeTalk that is up reaches the cache. A result is kept for the rest of the
		// process, and a target missing from ROUNDTRIP_APPS is cached as false.
		if (targetInstallCheckResults.containsKey(t)) {
			return targetInstallCheckResults.get(t).booleanValue();
		}

		boolean result = false;
		for (RoundtripAppInfo app : ROUNDTRIP_APPS) {
			if (app.target == t) {
				RoundtripAppInfo ai = app;
				result = isInstalledAndOkayVersion(ai);
				break;
			}
		}
		targetInstallCheckResults.put(t, result);
		return result;
	}

	/**
	 * Check whether a particular target is currently installed.  This check
	 * doesn't check the version, and doesn't use our cache of install
	 * checks.
	 */
	public static boolean isInstalled(Reimporter.Target t)
	{
		String installedVersion = BridgeTalkInterface.GetInstalledAppLatestVersion(findBridgeTalkID(t));
		if (installedVersion == null || installedVersion.equals(IXMLConstants.emptyString)) {
			return false;
		}
		return true;
	}

	private static String findBridgeTalkID(Reimporter.Target t)
	{
		for (RoundtripAppInfo app : ROUNDTRIP_APPS) {
			if (app.target == t) {
				return app.bridgetalkID;
			}
		}
		// A target missing from ROUNDTRIP_APPS yields null.
		return null;
	}

	/**
	 * Check whether the bridgetalk target referenced by appInfo is installed,
	 * and specifically the version of the target referenced by appInfo meets
	 * the min version specified. 
	 */
	private static boolean isInstalledAndOkayVersion(RoundtripAppInfo ai)
	{
		String installedVersion = BridgeTalkInterface.GetInstalledAppLatestVersion(ai.bridgetalkID);
		// new Double throws NumberFormatException on a non-numeric version. With minVersion 15.1,
		// "15.0" fails and "15.1" passes. "0" and "" count as not installed.
		if (installedVersion == null || installedVersion.equals("") || installedVersion.equals("0") //$NON-NLS-1$ //$NON-NLS-2$
				|| new Double(installedVersion).doubleValue() < ai.minVersion)
		{
			return false;
		}
		return true;
	}

	/**
	 * Launch specified target and set up reimport, via BridgeTalk
	 * 
	 * @param target application to launch
	 * @return true if launch and edit was successful
	 */
	public boolean launchEdit(Reimporter.Target target)
	{
		this.target = target;
		// The loop has no break, so if two entries shared a target, the last one would win.
		for (RoundtripAppInfo app : ROUNDTRIP_APPS) {
			if (app.target == target) {
				this.appInfo = app;
			}
		}
		assert(this.appInfo != null);

		if (!BridgeTalkInterface.isBridgeTalkInited()) {
			GlobalLog.log("Edit in CS: couldn't initialize BridgeTalk"); //$NON-NLS-1$
			return false;
		}

		// check that the current design is editable
		if (!UIModel.getInstance().getCurrentMXMLModel().isEditable()) {
			GlobalLog.log("Edit in CS: current design model not editable");
			return false;
		}

		// The launch runs later on the UI thread. Returning true means only that it was scheduled,
		// not that the edit succeeded. Display.getCurrent() is null off the UI thread, so this
		// method must be called on it.
		Display.getCurrent().asyncExec( new Runnable() {
			public void run() {
				doLaunchEdit();
			}
		});

		return true;
	}

	protected void doLaunchEdit()
	{
		// Per-launch state is reset because one instance can run several launches in turn.
		this.reimporter = new Reimporter(this.target);
		this.checkingForUpdates = false;
		this.fileUpdated = false;
		this.launchDialog = null;
		this.acceptChangesDialog = null;
		boolean listenerRegistered = false;
		boolean reimportStarted = false;
		boolean reimportFinished = false;
		try {
			String appName = ThermoMessages.getString(this.appInfo.displayNameKey);
			String minVersionStr = ThermoMessages.getString(this.appInfo.displayVersionKey);

			IWorkbenchWindow ww = getActiveWorkbenchWindow();
			Shell shell = ww.getShell();

			if (!isTargetInstalled(this.target)) {
				String message = ThermoMessages.format("LaunchEditFXG.needNewerVersion", appName); //$NON-NLS-1$
				new FlexAlert(ThermoMessages.format("LaunchEditFXG.dlgLaunchTitle", appName),  //$NON-NLS-1$ 
						message,
						DismisserSet.OK
					).showModal();
				return;
			}

			if (Reimporter.isPhotoshopRoundtrip(this.target)
			 && !DSMASettingPrefs.getInstance().getDsmaSettingForKey(
			 		"thermo.pref.dsma.roundtrippsextensions")) //$NON-NLS-1$
			{
				DontShowAgainResult result = new FlexAlert(
						ThermoMessages.format("LaunchEditFXG.dlgLaunchTitle", appName),  //$NON-NLS-1$
						ThermoMessages.getString("LaunchEditFXG.dlgInstallPSExtensions"),  //$NON-NLS-1$
						DismisserSet.OK_CANCEL, PHOTOSHOP_FXG_GO_URL, null).showModalWithDontShowAgain();

				// Cancel stops here, before anything is exported. The don't-show-again choice is
				// saved only on OK.
				if (result.dismisserId != DismisserId.OK)
					return;
				
				if (result.dontShowAgainChecked)
					DSMASettingPrefs.getInstance().setDsmaSettingForKey(
							"thermo.pref.dsma.roundtrippsextensions", true); //$NON-NLS-1$
			}
			
			// Check whether exporting selection / doc will be allowed by the target
			if (this.target == Reimporter.Target.PHOTOSHOP_CS5) {
				// A null result means the export is allowed. Any non-null result stops the launch,
				// but only a disallowed property shows a message.
				IllegalSelectionInfo info = Reimporter.checkExportList(this.target);
				if (info != null) {
					if (info.reason == IllegalSelectionInfo.Reason.REASON_DISALLOWED_PROPERTY) {
						String message;
						if ("layout".equals(info.info)) { //$NON-NLS-1$
							message = ThermoMessages.format("LaunchEditFXG.dlgIllegalSelectionBody_ManagedLayout", appName); //$NON-NLS-1$
						} else {
							// The message key is built by appending info.info to
							// "LaunchEditFXG.dlgIllegalProperty_", so each reported property name
							// needs a matching resource key.
							message = ThermoMessages.format("LaunchEditFXG.dlgIllegalSelectionBody_Rasterize",  //$NON-NLS-1$
									ThermoMessages.getString("LaunchEditFXG.dlgIllegalProperty_" + info.info),  //$NON-NLS-1$
									appName);
						}
						new FlexAlert(ThermoMessages.format("LaunchEditFXG.dlgIllegalSelectionTitle", appName), //$NON-NLS-1$
								message,
								DismisserSet.OK
							).showModal();
						return;
					} else {
						assert(false);
					}
					return;
				}
			}

			/**
			 * Check if any part of the export list will cause fidelity loss
			 */
			FXGFidelityLossChecker checker = new FXGFidelityLossChecker();
			List<IInstance> items = this.reimporter.determineExportList(UIModel.getInstance().getCurrentMXMLModel());
			checker.check(items, this.target);

			// if any object has databound properties
			if (checker.hasDataBoundProperties 
					&& !DSMASettingPrefs.getInstance().getDsmaSettingForKey("thermo.pref.dsma.roundtripfxgdatabound")) //$NON-NLS-1$
			{		
				DontShowAgainResult result = new FlexAlert(
								ThermoMessages.format("LaunchEditFXG.dlgFidelityLossTitle", appName),  //$NON-NLS-1$
								ThermoMessages.format("LaunchEditFXG.dlgHasDataboundProperties", appName),  //$NON-NLS-1$
								DismisserSet.OK_CANCEL
							).showModalWithDontShowAgain();
				
				if (result.dismisserId != DismisserId.OK)
					return;
						
				if (result.dontShowAgainChecked)
					DSMASettingPrefs.getInstance().setDsmaSettingForKey(
						"thermo.pref.dsma.roundtripfxgdatabound", true); //$NON-NLS-1$
			}
			
			// Fidelity loss cannot be suppressed. The Illustrator proxy warnings appear only when
			// there is no fidelity loss, and at most one of them is shown.
			if (checker.hasFidelityLoss) {
				// if any fidelity loss is present, there's no DSMA option to suppress this warning
				DismisserId result = new FlexAlert(
								ThermoMessages.format("LaunchEditFXG.dlgFidelityLossTitle", appName),  //$NON-NLS-1$ 
								ThermoMessages.format("LaunchEditFXG.dlgFidelityLossBody", checker.fidelityLossMessage, appName),  //$NON-NLS-1$ 
								DismisserSet.OK_CANCEL
							).showModal();
				
				if (result != DismisserId.OK)
					return;		
			} else if (Reimporter.isIllustratorRoundtrip(this.target)) {
				String dsmaKey = null;
				String messageBody = null;
				
				// The proxied-component warning takes precedence over the optimized-graphics
				// warning. A single roundtrippable component is exempt.
				if (checker.hasComponents && !isSingleEditableComponent(items)
						&& !DSMASettingPrefs.getInstance().getDsmaSettingForKey("thermo.pref.dsma.roundtripproxy")) { //$NON-NLS-1$
					dsmaKey = "thermo.pref.dsma.roundtripproxy"; //$NON-NLS-1$
					messageBody = "LaunchEditFXG.dlgHasProxiedComponentsBody"; //$NON-NLS-1$
				} else if (checker.hasOptimizedGraphics
						&& !DSMASettingPrefs.getInstance().getDsmaSettingForKey("thermo.pref.dsma.roundtripfxgproxy")) { //$NON-NLS-1$
					dsmaKey = "thermo.pref.dsma.roundtripfxgproxy"; //$NON-NLS-1$
					messageBody = "LaunchEditFXG.dlgHasOptimizedGraphicsBody"; //$NON-NLS-1$					
				}

				if (dsmaKey != null) {
					DontShowAgainResult result = new FlexAlert(
									ThermoMessages.format("LaunchEditFXG.dlgFidelityLossTitle", appName),  //$NON-NLS-1$
									ThermoMessages.format(messageBody, appName), 
									DismisserSet.OK_CANCEL
								).showModalWithDontShowAgain();
					
					if (result.dismisserId != DismisserId.OK)
						return;
											
					if (result.dontShowAgainChecked)
						DSMASettingPrefs.getInstance().setDsmaSettingForKey(dsmaKey, true);
				}
			}

			/*
			 * Check that target app exists and that it's version >= min version
			 */
			String installedVersion = BridgeTalkInterface.GetInstalledAppLatestVersion(
					this.appInfo.bridgetalkID);

			// Unlike isTargetInstalled, this reads BridgeTalk directly and bypasses the cache.
			if (!isInstalledAndOkayVersion(this.appInfo)) {
				GlobalLog.log("Edit in CS: Couldn't launch " + appName //$NON-NLS-1$
						+ " -- installed version: " //$NON-NLS-1$
						+ ((installedVersion==null) ? "null" : installedVersion)); //$NON-NLS-1$
				// In the case of wrong version, try to show diagnostics.  Hopefully this will
				// give us some idea of why this is happening.
				GlobalLog.log("BT diagnostics:\n" //$NON-NLS-1$
						+ BridgeTalkInterface.GetDiagnostics());
				MessageDialog.openError(shell, 
						ThermoMessages.format("LaunchEditFXG.dlgLaunchTitle", appName), //$NON-NLS-1$
						ThermoMessages.format("LaunchEditFXG.dlgWrongVersionError", //$NON-NLS-1$
								appName, minVersionStr)
						);
				return;
			}

			// Show a launch/in-progress dialog
			this.launchDialog = new LaunchDialog(shell, 
				ThermoMessages.format("LaunchEditFXG.dlgLaunchTitle", appName), //$NON-NLS-1$
				null, ThermoMessages.getString(this.appInfo.editInKey), MessageDialog.INFORMATION,
				new String[] { IDialogConstants.CANCEL_LABEL }, 0);
			// The dialog is shown before the export so progress is visible. It stays non-modal
			// until modalLoop.
			this.launchDialog.openNonModal();

			/*
			 * export the files needed for roundtrip
			 */
			if (!this.reimporter.doExport()) {
				this.launchDialog.close();
				this.launchDialog = null;
				return;
			}
			// This is set only after a successful export, so the finally block cancels the
			// reimport only when export output exists.
			reimportStarted = true;

			/*
			 * launch the app via BridgeTalk
			 */
			this.roundtripID = "catalystRoundtrip" //$NON-NLS-1$
					+ Long.toString(Calendar.getInstance().getTimeInMillis());
			this.reimportPath = this.reimporter.getLastExportedFXGFilename();

			// The versioned BridgeTalk target is built from the id and the live version. For
			// example, "illustrator" with installed version "15.1" becomes "illustrator-15.1".
			String bridgetalkID = this.appInfo.bridgetalkID + "-" + installedVersion; //$NON-NLS-1$
			if (this.appInfo.appType == AppType.TYPE_ILLUSTRATOR_XML)
			{
				assert(this.appInfo.handleBridgeTalkReturn);
				// The locale is always "en_US". The first %s is the locale and the second is the
				// exported path.
				String xmlFormatStr = "<Roundtrip><Name>Start</Name><SourceAppName>flashcatalyst</SourceAppName><SourceAppVersion>1.5</SourceAppVersion><SourceAppLocale>%s</SourceAppLocale><ContentPath>%s</ContentPath></Roundtrip>"; //$NON-NLS-1$
				String xml = String.format( xmlFormatStr, "en_US", this.reimportPath ); //$NON-NLS-1$
				BridgeTalkInterface.SendMessage(bridgetalkID, xml, "xml"); //$NON-NLS-1$
			}
			else
			{
				String beginEditScript = getEditScript();
				// The arguments follow run(fileName, docID, btID): export path, roundtripID, then
				// this side's BridgeTalk id, each inside double quotes.
				String script = beginEditScript + "new BeginEdit().run(\"" + this.reimportPath //$NON-NLS-1$
					+ "\", " + "\"" + this.roundtripID + "\", " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ "\"" + BridgeTalkInterface.getMyBridgeTalkId() + "\");"; //$NON-NLS-1$ //$NON-NLS-2$
		
				// debugging aid: If the file EIDebug.txt exists in the
				// root directory, save the script out to EIDebugResult.txt
				// in the root directory.
				saveScriptForDebugging(script);
	
				BridgeTalkInterface.SendScript(bridgetalkID, script);
			}

			BridgeTalkInterface.BringToFront(bridgetalkID);

			// register for responses from the editing app
			if (this.appInfo.handleBridgeTalkReturn) {
				// The listener is registered after the launch message is sent and before
				// modalLoop, so every reply is dispatched while the loop waits. listenerRegistered
				// makes the finally block remove it exactly once.
				BridgeTalkInterface.registerMessageListener(this);
				listenerRegistered = true;
			} else {
				// for a target that doesn't send bridgetalk updates
				// (e.g., cs4 illustrator): check every so often for
				// an update to the intermediate file
				this.checkingForUpdates = true;
				this.scheduleUpdateCheck();
			}

			// This baseline is compared later, against the file's timestamp, by both the
			// Illustrator Done handler and UpdateChecker.
			this.exportTime = new File(this.reimportPath).lastModified();

			// open a modal dialog until receive
			// * a done message from BridgeTalk
			// * an update to the intermediate file (cs4 only)
			// * cancel
			int dialogResult = this.launchDialog.modalLoop();
			
			// modalLoop returns the pressed button's index, and Cancel is the only button, at
			// index 0. When a BridgeTalk handler or UpdateChecker closes the dialog, the code
			// stays at the -1 set in openNonModal, so only a real Cancel takes this branch.
			if (dialogResult == 0) {
				// cancel
				if (this.appInfo.handleBridgeTalkReturn && this.appInfo.appType == AppType.TYPE_ILLUSTRATOR_XML) {
					String xmlFormatStr = "<Roundtrip><Name>Cancel</Name><ContentPath>%s</ContentPath></Roundtrip>";
					// Path.toOSString is used to canonicalize the file path
					String xml = String.format( xmlFormatStr, new Path(this.reimportPath).toOSString() );
					BridgeTalkInterface.SendMessage(bridgetalkID, xml, "xml" ); //$NON-NLS-1$
				}
			} else {
				if (this.appInfo.handleBridgeTalkReturn
				 && this.appInfo.appType != AppType.TYPE_PHOTOSHOP)
					BridgeTalkInterface.BringToFront(null);

				if (this.fileUpdated) {
					// open dialog asking user whether to replace original file
					// with changes
					boolean doReimport = false;
					// Targets that report through BridgeTalk reimport without asking. Polled
					// targets ask first, since a timestamp change alone ends their wait.
					if (this.appInfo.handleBridgeTalkReturn) {
						doReimport = true;
					} else {
						this.acceptChangesDialog = new MessageDialog(shell,
							ThermoMessages.format("LaunchEditFXG.dlgAcceptChangesTitle", appName), //$NON-NLS-1$
							null,  // image
							ThermoMessages.format("LaunchEditFXG.dlgAcceptChangesMsg", appName), //$NON-NLS-1$
							MessageDialog.QUESTION,
							new String [] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL }, 0 );
						doReimport = (this.acceptChangesDialog.open() == 0);
					}
					
					if (doReimport) {
						Dialog updatingDialog = new MessageDialog(shell,
							ThermoMessages.format("LaunchEditFXG.dlgLaunchTitle", appName), //$NON-NLS-1$
							null,  // image
							ThermoMessages.getString("LaunchEditFXG.dlgReimporting"), //$NON-NLS-1$
							MessageDialog.INFORMATION, new String [] {}, 0 );
						
						// don't block on the dialog because we're blocking the UI thread
						updatingDialog.setBlockOnOpen(false);
						updatingDialog.open();
	
						this.reimporter.setLastExportedFXGFilename(this.reimportPath);
						this.reimporter.reimport();
	
						updatingDialog.close();
						reimportFinished = true;
					}
				}
			}
		}
		catch (Exception e) {
			// if we run into a problem at any point, log it.
			GlobalLog.log(
				"LaunchEditFXG.doLaunchEdit(): exception during launch and edit",
				e);
		}
		finally {
			// clean up the temp files, etc.
			if (reimportStarted && !reimportFinished) {
				// clean up export output
				this.reimporter.cancelReimport();
			}

			// The dialog may already be null, because UpdateChecker clears it, or disposed,
			// because a handler closed it. Each case skips the close.
			if (this.launchDialog != null
			 && this.launchDialog.getShell() != null
			 && !this.launchDialog.getShell().isDisposed())
			{
				this.launchDialog.close();
				this.launchDialog = null;
			}
			if (this.acceptChangesDialog != null
			 && this.acceptChangesDialog.getShell() != null
			 && !this.acceptChangesDialog.getShell().isDisposed() )
			{
				this.acceptChangesDialog.close();
				this.acceptChangesDialog = null;
			}
			// Clearing the flag makes any UpdateChecker run that is still queued do nothing, so
			// polling stops after every exit path.
			this.checkingForUpdates = false;
			this.fileUpdated = false;
			if (listenerRegistered) {
				BridgeTalkInterface.removeMessageListener(this);
			}
		}
	}
	
	/**
	 * items must be non-empty; an empty list makes get(0) throw.
	 */
	private boolean isSingleEditableComponent(List<IInstance> items) {
		if (items.size() > 1)
			return false;
		
		return Reimporter.isItemRoundtrippableComponent(items.get(0));
	}

    /**
     * timerExec fires once per call, so the single reused checker schedules itself again on each
     * tick. With UPDATE_CHECK_INTERVAL of 1000 ms, that is about one check per second until the
     * file changes or checkingForUpdates is cleared.
     */
    private void scheduleUpdateCheck() {
        if (this.checkingForUpdates) {
        	if (this.updateChecker == null) {
        		this.updateChecker = new UpdateChecker();
        	}
            getActiveWorkbenchWindow().getShell().getDisplay().timerExec(
                LaunchEditFXG.UPDATE_CHECK_INTERVAL,
                this.updateChecker );
        }
    }

	private static IWorkbenchWindow getActiveWorkbenchWindow() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow();
	}

	/**
	 * This runs on the UI thread. A final reply closes launchDialog, which ends modalLoop in
	 * doLaunchEdit.
	 */
	private void handleEditResult(String sender, String message) {
		boolean isDone = false;
		
		switch ( this.appInfo.appType ) {
		case TYPE_ILLUSTRATOR_SCRIPT:
		case TYPE_ILLUSTRATOR_XML:
			isDone = handleIllustratorEditResult(sender, message);
			break;
		case TYPE_PHOTOSHOP:
			isDone = handlePhotoshopEditResult(sender, message);
			break;		
		}
		
		if (isDone)
			this.launchDialog.close();		
	}
	
	/**
	 * Returns true if this handled the final return message, which should cause the wait dialog to dismiss
	 */
	private boolean handleIllustratorEditResult(String sender, String message) {
		boolean isDone = false;
		IllustratorBTMessage aiMessage = new IllustratorBTMessage(message);
		// Paths are compared as Path objects rather than raw strings, so a reply that spells the
		// same file differently still matches. Replies for other files leave isDone false and the
		// wait goes on.
		if (aiMessage.isValid() && new Path(this.reimportPath).equals(new Path(aiMessage.getPath()))) {
			switch (aiMessage.getMessage()) {
			case Done:
				// allow the roundtrip to happen based on timestamp of exported file
				long fileUpdateTime =
					new File( this.reimporter.getLastExportedFXGFilename() )
						.lastModified();
				// This uses != rather than >, so any change of timestamp since export counts as an
				// edit. A Done with the file untouched still ends the wait, but nothing is
				// reimported.
				if (fileUpdateTime != this.exportTime) {
					this.fileUpdated = true;
				}
				isDone = true;
				break;
			case Cancel:
				isDone = true;
				break;
			}
		} // else message wasn't valid or for us -- ignore it and keep waiting
		
		return isDone;
	}
	
	/**
	 * Returns true if this handled the final return message, which should cause the wait dialog to dismiss
	 */
	private boolean handlePhotoshopEditResult(String sender, String message) {
		boolean isDone = false;
		PhotoshopBTMessage psMessage = new PhotoshopBTMessage(message);
		// Replies are matched on the roundtripID sent with the script. FileSaved only marks the
		// file as changed and keeps waiting; it may arrive several times. Only FileClosed ends the
		// wait.
		if (psMessage.isValid() && this.roundtripID.equals(psMessage.getIdentifier())) {
			switch (psMessage.getMessage()) {
			case FileSaved:
				this.fileUpdated = true;
				break;
			case FileClosed:
				isDone = true;
				break;
			}
		}
		
		return isDone;
	}

	/**
	 * Callback from BridgeTalk for a message from the target.  The target
	 * can either say the edit has been finished, or signal that it has
	 * made a change to the file.  Continue accepting messages until the
	 * edit is done & the file has been reimported, or until the edit
	 * is cancelled.
	 * @param sender Not used, can be ignored
	 * @param message The message from the target
	 */

	public void handleBridgeTalkMessage(final String sender, final String message)
	{
		// dispatch processing to UI thread
		Display.getDefault().asyncExec(new Runnable() {
			// BridgeTalk may call back on another thread. Display.getDefault() is used because
			// getCurrent() would be null there. The handler then runs inside the event dispatch of
			// LaunchDialog.modalLoop.
			public void run() {
				handleEditResult(sender, message);
			}
		});
	}

	/**
	 * Save the script that will be executed by the target; useful for debugging.
	 * This makes it possible to see line numbers when diagnosing errors thrown
	 * within the script on the target side.
	 * 
	 * @param script script we're about to execute
	 */
	private void saveScriptForDebugging(String script)
	{
		// The marker and dump files sit at the filesystem root, so the dump happens only on
		// machines where that marker exists.
		File markerFile = new File("/EIDebug.txt"); //$NON-NLS-1$

		if (markerFile.exists()) {
			// save result next to marker file
			File dumpFile = new File("/EIDebugResult.txt"); //$NON-NLS-1$

			// Delete save file if it exists
			if (dumpFile.exists()) {
				dumpFile.delete();
			}

			try {
				FileWriter writer = new FileWriter(dumpFile);
				writer.append(script);
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * This builds the script for TYPE_ILLUSTRATOR_SCRIPT and TYPE_PHOTOSHOP only; XML targets are
	 * sent a message instead. Errors inside the script are caught there and shown by the target
	 * with the localized launchError text.
	 */
	private String getEditScript()
	{
		String result =
			"function BeginEdit()\n" //$NON-NLS-1$
			+ "{\n" //$NON-NLS-1$
			+ "}\n"; //$NON-NLS-1$

		result += "BeginEdit.prototype.run = function(fileName, docID, btID)\n"; //$NON-NLS-1$
		result += "{\n"; //$NON-NLS-1$

		result += "\ttry {\n"; //$NON-NLS-1$

		if (this.appInfo.appType == AppType.TYPE_ILLUSTRATOR_SCRIPT){
			result += "\t\tvar file = new File(fileName);\n"; //$NON-NLS-1$
			result += "\t\tvar doc = app.open(file);\n"; //$NON-NLS-1$
		} else if (this.appInfo.appType == AppType.TYPE_PHOTOSHOP) {
			result += "\t\tvar openPath = new File(fileName);\n"; //$NON-NLS-1$
			result += "\t\tvar saveDesc = new ActionDescriptor();\n"; //$NON-NLS-1$
			result += "\t\tsaveDesc.putString(stringIDToTypeID(\"as\"), \"FXG\");\n"; //$NON-NLS-1$ //$NON-NLS-2$
			result += "\t\tsaveDesc.putPath(stringIDToTypeID(\"in\"), openPath);\n";   //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
			result += "\t\tphotoshop.openFromLightroom(openPath, null, docID, btID, saveDesc, null);\n";
		} else {
			assert(false);
		}

		result += "\t} catch(e) {\n"; //$NON-NLS-1$
		result += "\t\talert( '" + ThermoMessages.getString("LaunchEditFXG.launchError")
				+ "' + e.message, '', true);\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		result += "\t}\n"; //$NON-NLS-1$
		result += "}\n"; //$NON-NLS-1$

		return result;
	}

	/**
	 * Launch/in-progress dialog that can be opened without blocking and then
	 * run its own event loop with a custom exception handler.
	 */
	private class LaunchDialog extends MessageDialog
	{
		public LaunchDialog(Shell parentShell, String dialogTitle, Image dialogTitleImage,
				String dialogMessage, int dialogImageType, String[] dialogButtonLabels,
				int defaultIndex)
		{
			super(parentShell, dialogTitle, dialogTitleImage, dialogMessage,
					dialogImageType, dialogButtonLabels, defaultIndex);
		}


		/**
		 * Opens the dialog but doesn't wait for it to close.
		 * MessageDialog.open is too heavy-handed for our purposes because it runs
		 * the modal loop, which disables other windows, including the drag / drop from
		 * the intermediate file into the other windows while we wait.  So we need
		 * open & modal loop to be separated.  Returns the standard dialog return code
		 * for uniformity with the real dialog open method.
		 */
		protected int openNonModal()
		{
			Shell shell = getShell();
			// create the dialog on demand
			if (shell == null || shell.isDisposed()) {
				shell = null;
				// create the dialog
				create();
				// create sets this.shell
				shell = getShell();
			}

			constrainShellSize();
			// setup the return code
			setReturnCode(-1);

			// open non-modal
			shell.open();  // cannot be null
			// This always returns 0; the -1 set above stays as the return code until a button is
			// pressed.
			return 0;
		}


		protected int modalLoop()
		{
			Display display;
			if (getShell() == null) {
				display = Display.getCurrent();
			} else {
				display = getShell().getDisplay();
			}

			/*
			* Use a custom loop (Display with an exception handler)
			* instead of possibly dangerous default Display loop.
			*/
			while (getShell() != null && !getShell().isDisposed()) {
				// The try sits inside the loop, so an exception from one event is handled and the
				// loop keeps running until the dialog's shell is disposed.
				try {
					if (!display.readAndDispatch()) {
						display.sleep();
					}
				} catch (Throwable e) {
					new DefaultExceptionHandler().handleException(e);
				}
			}

			// Pending paints are flushed before the caller shows its next dialog.
			display.update();
			return getReturnCode();
		}
	}


	private static class DefaultExceptionHandler 
		implements Window.IExceptionHandler
	{
		/**
		 * ThreadDeath must propagate so a stopped thread actually ends; everything else is only
		 * printed.
		 */
		public void handleException(Throwable t)
		{
			// rethrow ThreadDeath, print everything else
			if (t instanceof ThreadDeath)
				throw (ThreadDeath) t;
			t.printStackTrace();
		}

	}


	private class UpdateChecker implements Runnable
	{
		public void run() {		
			if (LaunchEditFXG.this.checkingForUpdates) {
		
				// check for a change in the intermediate file
				long fileUpdateTime =
					new File( LaunchEditFXG.this.reimporter.getLastExportedFXGFilename() )
						.lastModified();
				// Only a strictly newer timestamp counts here. checkingForUpdates is cleared
				// before the dialog closes, so this checker stops rescheduling itself. Closing the
				// dialog ends modalLoop with -1, which leads to the accept-changes question.
				if ( fileUpdateTime > LaunchEditFXG.this.exportTime ) {
					LaunchEditFXG.this.checkingForUpdates = false;
					LaunchEditFXG.this.launchDialog.close();
					LaunchEditFXG.this.launchDialog = null;
					LaunchEditFXG.this.fileUpdated = true;
				} else {
					LaunchEditFXG.this.scheduleUpdateCheck();
				}
			}
		}
	}
}
