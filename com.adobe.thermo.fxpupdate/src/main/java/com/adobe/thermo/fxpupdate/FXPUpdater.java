/*
 * Decides whether an FXP project file can be upgraded to format version 15 and, if so, expands it
 * into a workspace project, runs an ordered series of static update passes over it, records the
 * upgrade in project preferences and finishes opening it. canUpdate checks the creator, source
 * version and destination. updateAndOpen and updateLibrary both zero the shared FXPUpdateStats
 * counters and then call updateProject, which drives the passes. getBaseModel and doneWithModel
 * are the pair the passes use to get an MXML model per file and, for library projects, write it
 * back. If opening fails, the partly expanded project is deleted unless it is a component library.
 */
package com.adobe.thermo.fxpupdate;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.designmodel.DesignModelManager;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.project.IFlexBasedProject;
import com.adobe.flexbuilder.project.IFlexLibraryProject;
import com.adobe.flexbuilder.project.IFlexProject;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.project.fxp.FXPException;
import com.adobe.flexbuilder.project.fxp.FXPUtility;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.fonts.IFontResolveHandler;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.core.flashviews.FlexAlert;
import com.adobe.thermo.core.fonts.ThermoFontHandler;
import com.adobe.thermo.core.fonts.ThermoFontManager;
import com.adobe.thermo.core.fxp.CatalystFXPProperties;
import com.adobe.thermo.core.fxp.FXPOptions;
import com.adobe.thermo.core.fxp.IFXPUpdate;
import com.adobe.thermo.core.fxp.OpenFXP;
import com.adobe.thermo.core.fxp.OpenProject;
import com.adobe.thermo.core.workspace.ComponentLibraryManager;
import com.adobe.thermo.core.workspace.WorkspaceManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Dictionary;
import java.util.Locale;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.osgi.framework.Bundle;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class FXPUpdater implements IFXPUpdate
{

	/**
	 * Returns CAN_CONVERT only when the source version is in [minSupported, 15), the destination
	 * is exactly 15, and, unless dialogs are suppressed, the user accepts the prompt.
	 */
	@Override
	public IFXPUpdate.Result canUpdate(int destFormatVersion, CatalystFXPProperties props)
	{
		// library projects need a newer minimum source version
		int minSupported = (props.mainProjectIsLibrary() ? 4 : 3);
		
		if (props.createdByCatalyst())
		{
			// Catalyst-made files are refused outright when allow10FXP is off, before any version
			// check.
			if(!FXPOptions.allow10FXP())
				return Result.CAN_NOT_CONVERT; 
		}
		else
		{
			// foreign files are only accepted from Builder unless upgrading them is enabled
			if(!FXPOptions.upgradeForeignFXP()) 
			{
				if(!props.createdByBuilder())
				{
					return Result.CAN_NOT_CONVERT;
				}
				else
				{
					// This replaces the 3 or 4 chosen above, so a Builder file must be at least
					// version 9 when foreign upgrading is off; for example, a version 8 Builder
					// file then gets CAN_NOT_CONVERT.
					minSupported = 9;
				}
			}
		}
		
		int srcFormatVersion = props.getVersionNumber();
		// The upper bound is exclusive, so a file already at 15 is not offered. For example, a
		// library file of version 4 passes (4 >= 4 and 4 < 15), while version 3 fails.
		boolean srcFormatVersionCompatibleWithUpdater = (srcFormatVersion >= minSupported) && (srcFormatVersion < 15);		
		boolean compatibleDestination = destFormatVersion == 15;
			
		if (srcFormatVersionCompatibleWithUpdater && compatibleDestination)
		{
			if (WorkspaceManager.getInstance().getSuppressDialogs())
			{
				return IFXPUpdate.Result.CAN_CONVERT;
			}
			else
			{
				// Any dismissal other than OK is reported as USER_REFUSED, which callers can tell
				// apart from CAN_NOT_CONVERT.
				FlexAlert.DismisserId result = new FlexAlert(
						ThermoMessages.getString("FXPUpdater.dlgTitle"),
						ThermoMessages.getString("FXPUpdater.dlgMessageBody"),
						FlexAlert.DismisserSet.OK_CANCEL).showModal();				
				return result == FlexAlert.DismisserId.OK ? IFXPUpdate.Result.CAN_CONVERT
						: IFXPUpdate.Result.USER_REFUSED;
			}
		}
		else
		{
			return IFXPUpdate.Result.CAN_NOT_CONVERT;
		}
	}

	/**
	 * The 100 progress units split as 10 after expanding, 10 for the pre-open step, 30 reported
	 * inside updateProject and 50 for finishing; on failure, up to 50 go to cleanup instead.
	 */
	@Override
	public OpenProject.OpenProjectResult updateAndOpen(File fxpFile, CatalystFXPProperties props, OpenFXP.OpenFXPOptions options,
			IProgressMonitor monitor) throws OpenFXP.OpenFXPException
	{
		// This is declared outside the try so the outer catch can delete whatever expandFXP
		// created. It stays null if expansion itself fails, and cleanup then does nothing.
		IFlexProject proj = null;
		monitor.beginTask(null, 100);
		
		try
		{
			try
			{
				// The counters are static and shared, so they are zeroed here to count only this
				// project's fixes.
				FXPUpdateStats.reset();
				proj = (IFlexProject)FXPUtility.expandFXP(fxpFile);
				
				monitor.worked(10);
				OpenProject.preOpenProjectHeadless(proj, fxpFile,
						options.toOpenProjectOptions(), new SubProgressMonitor(
										monitor, 10));
				// The update passes run between the pre-open and finishing steps of the headless
				// open.
				updateProject(proj, props, monitor);
				OpenProject.OpenProjectResult result = OpenProject.finishOpenProjectHeadless(
						proj, fxpFile, options.toOpenProjectOptions(),
						new SubProgressMonitor(monitor, 50));
				return result;	
			}
			catch (OpenProject.OpenProjectException e)
			{
				// Each checked failure is rewrapped as an OpenFXPException so that the single
				// outer catch handles them all.
				throw new OpenFXP.OpenProjectOpenFXPException(e);
			}
			catch (FileNotFoundException e)
			{
				throw new OpenFXP.InternalOpenFXPException(e);
			}
			catch (FXPException e)
			{
				throw new OpenFXP.InternalOpenFXPException(e);
			}
			catch (IOException e)
			{
				throw new OpenFXP.InternalOpenFXPException(e);
			}
			catch (BackingStoreException e)
			{
				throw new OpenFXP.InternalOpenFXPException(e);
			}
			catch (CoreException e)
			{
				throw new OpenFXP.InternalOpenFXPException(e);
			}
			catch (ModelEditException e)
			{
				throw new OpenFXP.InternalOpenFXPException(e);
			}
		}
		catch(OpenFXP.OpenFXPException e)
		{
			// Deletes the expanded project, then rethrows the same exception; the finally block
			// still calls monitor.done on both paths.
			cleanupAfterFailure(proj, new SubProgressMonitor(monitor, 50));
			throw e;
		}
		finally
		{
			monitor.done();
		}
	}
	
	/**
	 * Any exception is logged and reported as false, and unlike updateAndOpen, the library project
	 * is never deleted.
	 */
	@Override
	public boolean updateLibrary(IFlexLibraryProject proj, CatalystFXPProperties props, IProgressMonitor monitor)
	{
		try
		{
			FXPUpdateStats.reset();
			updateProject(proj, props, monitor);
			return true;
		}
		catch(Exception e)
		{
			GlobalLog.log("error updating FXPL", e);
			return false;
		}
		
	}

	
	/**
	 * The pass order is fixed. Passes for pure Catalyst projects are interleaved with
	 * ClassAndPropertyUpdater, TextInputSkinUpdater and the settings update, which run for every
	 * project. A failure in any pass becomes InternalOpenFXPException and skips marking and
	 * style-block removal.
	 */
	private void updateProject(IFlexBasedProject proj, CatalystFXPProperties props,
			IProgressMonitor monitor) throws OpenFXP.InternalOpenFXPException,
			BackingStoreException, IOException, CoreException,
			ModelEditException
	{
		try
		{
			boolean fromCatalyst = isPureCatalystProject(props);
			// The project is registered with the code model registrar before any update pass runs.
			CMFactory.getRegistrar().registerProject(proj.getProject(), null);
			FXPProjectSettingsUpdater.update(proj, true);
			if (fromCatalyst)
			{
				FXGUpdater.update(proj);
				HaloNamespaceUpdater.update(proj);
				FXPCSSRemover.update(proj);
				AssetNameCleaner.update(proj);
			}
			if (fromCatalyst)
			{
				if (proj instanceof IFlexProject)
				{
					// StrayComponentFixer asserts a full Flex project, so library projects skip
					// it.
					StrayComponentFixer.update(proj);
				}
				FXPPrivateMetaDataCleaner.update(proj);
			}
			ClassAndPropertyUpdater.update(proj, props);
			if (fromCatalyst)
			{
				FXPTextWhitespaceCleaner.update(proj);
				BadTransitionRemover.update(proj);
			}
			TextInputSkinUpdater.update(proj);
			if (fromCatalyst)
			{
				FXPLibsRemover.update(proj);
			}
			// This is the first of three 10-unit steps, for 30 units in all.
			monitor.worked(10);
		}
		catch(Exception e)
		{
			throw new OpenFXP.InternalOpenFXPException(e);
		}

		// record that the project was updated
		markAsUpdated(proj);
		
		// remove the legacy style block, if present
		removeStyleBlock(proj);
		monitor.worked(10);

		// Only full Flex projects are saved for build; library models are saved file by file in
		// doneWithModel.
		if (proj instanceof IFlexProject)
		{
			WorkspaceManager.getInstance().saveForBuild();
		}
		monitor.worked(10);
	}
	
	/**
	 * 
	 * @param props
	 * @return true if the project should be treated as one that originated
	 *         completely in catalyst
	 */
	private boolean isPureCatalystProject(CatalystFXPProperties props)
	{
		// For example, a Catalyst file of version 8 gives true and gets every Catalyst pass, while
		// a Catalyst version 9 file or any Builder file gives false and gets only the shared
		// passes.
		if(props.createdByCatalyst() && props.getVersionNumber() < 9)
			return true;
		else
			return false;			
	}

	/**
	 * A failed delete is logged, not thrown, so the original exception still reaches the caller.
	 */
	private void cleanupAfterFailure(IActionScriptProject proj, IProgressMonitor monitor)
	{
		if((proj != null) && proj.getProject().exists())
		{
			// don't remove it if it is a component library.
			if(!ComponentLibraryManager.getInstance().containsLibrary(proj.getProject()))
			{
				try
				{
					proj.getProject().delete(true, monitor);
				}
				catch (CoreException e)
				{
					GlobalLog.logFatal("Failed to clean up project after failing to upgrade it: " + proj.getProject(), e);
				}	
			}	
		}
	}

	
	private void removeStyleBlock(IFlexBasedProject proj) throws IOException, CoreException, ModelEditException
	{
		// The font manager needs its resolve handler set before it removes the legacy style block.
		if (proj instanceof IFlexProject)
		{
			ThermoFontManager fm = new ThermoFontManager(proj.getProject());
			IFontResolveHandler frh = new ThermoFontHandler(proj.getProject());
			fm.setFontResolveHander(frh);
			fm.removeStyleBlockFromLegacyProject();
		}

	}
	
	/**
	 * Stores "<short US date> version-<bundle version>" under the key "updated" in the
	 * project-scoped node com.adobe.thermo.fxpupdate/com.adobe.thermo.FXPUpdater. The flush call
	 * persists it and can throw BackingStoreException to the caller.
	 */
	private void markAsUpdated(IFlexBasedProject proj) throws BackingStoreException
	{
		String label = "com.adobe.thermo.FXPUpdater";
		Plugin plugin = Activator.getDefault();
		Bundle bundle = plugin.getBundle();
		@SuppressWarnings("unchecked") Dictionary dict = bundle.getHeaders();
		String version = (String)dict.get("Bundle-Version");
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);
		String date = dateFormat.format(new Date());
		
		IProject p = proj.getProject();
		ProjectScope ps = new ProjectScope(p);
		Preferences prefs = ps.getNode("com.adobe.thermo.fxpupdate").node(label);
		String value = date + " version-" + version;
		prefs.put("updated", value);
		prefs.flush();
	}
	
	/**
	 * Flex projects get the workspace-managed model. Any other project is assumed to be a library
	 * and gets a private model, which the caller must pass to doneWithModel to be saved.
	 */
	static IBaseMXMLModel getBaseModel(IFlexBasedProject proj,
			IFile file)
	{
		if(proj instanceof IFlexProject)
			return  (WorkspaceManager.getInstance().getBaseModelForProjectFile(file));
		else
		{
			assert(proj instanceof IFlexLibraryProject);
			return DesignModelManager.getPrivateMXMLModel(file);
		}
	}
	
	/**
	 * Only library models are written to disk. Save errors are logged, not thrown, so a pass moves
	 * on to the next file. For Flex projects nothing happens here, and saving is left to
	 * saveForBuild.
	 */
	static void doneWithModel(IFlexBasedProject proj, IBaseMXMLModel model)
	{
		if(proj instanceof IFlexLibraryProject)
		{
			try
			{
				DesignModelManager.saveDiskModel(model);
			}
			catch(Exception e)
			{				
                GlobalLog.logFatal("Error saving model during project upgrade", e);
			}
		}
	}
}
