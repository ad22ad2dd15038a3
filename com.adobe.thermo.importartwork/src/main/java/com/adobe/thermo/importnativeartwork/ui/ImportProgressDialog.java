/*
 * Drives the import progress Flex dialog. runLoadingLibraries and runImportNewProject hand the
 * dialog manager's doRunnable a title, message, icon and starting progress along with the work; in
 * skip-dialog test mode they run the work synchronously on the workbench display instead. The
 * inner listener turns phase callbacks into work units on an inner IProgressMonitor. That monitor
 * forwards progress, messages and warnings to the dialog manager and pumps the SWT event queue
 * after each update, so the UI keeps repainting during the import.
 */
package com.adobe.thermo.importnativeartwork.ui;

import com.adobe.thermo.importnativeartwork.importer.ImportManager;
import com.adobe.thermo.importnativeartwork.importer.ImportResult;
import com.adobe.thermo.interfaces.FlexDialogManagerInterface;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class ImportProgressDialog implements IRunnableContext
{
	public static final int START_UNITS = 10;
	public static final int LIBRARY_INIT_UNITS = 20;
	public static final int CREATE_PROJTECT_UNITS = 20;
	public static final int NATIVE_IMPORT_UNITS = 30;
	public static final int TRANSLATE_UNITS = 20;
	public static final int OPEN_UNITS = 10;
	/**
	 * The total is 10+20+20+30+20+10 = 110 units; the listener passes it to beginTask, so worked
	 * amounts are scaled against 110 rather than 100.
	 */
	protected static final int TOTAL_PROGRESS_COUNT = (START_UNITS + LIBRARY_INIT_UNITS + CREATE_PROJTECT_UNITS + NATIVE_IMPORT_UNITS + TRANSLATE_UNITS + OPEN_UNITS);

	private ImportResult importResult;

	/* only track open dialog */
	private static int s_CurrentDialogHandle = 0;

	public static ImportProgressDialog CreateProgressDialog( Shell parent )
	{
		// The assert fires only when assertions are enabled and the static handle is non-zero;
		// close resets the handle to 0.
		assert(s_CurrentDialogHandle == 0); // can't create two progress dialogs at once!

		ImportProgressDialog dialog = new ImportProgressDialog(parent);
		dialog.create();

		return dialog;
	}

	public static int GetCurrentProgressDialogHandle()
	{
		return s_CurrentDialogHandle;
	}

	private ImportProgressDialog( Shell parent )
	{
	}

	public void create()
	{
	}


	public int open()
	{
		return 0;
	}

	/**
	 * Resetting the shared static handle lets CreateProgressDialog's assert pass for the next
	 * dialog.
	 */
	public boolean close()
	{
		/* clear the sole dialog */
		s_CurrentDialogHandle = 0;
		return true;
	}

	/**
	 * Each call builds a fresh listener with its own monitor, so its counts are not shared with
	 * other listeners or with createProgressMonitor's monitor.
	 */
	public IImportProgressListener createProgressListener()
	{
		return new ImportProgressListener();
	}

	public IProgressMonitor createProgressMonitor()
	{
		return new ImportProgressMonitor();
	}

	protected void createCancelButton( Composite parent )
	{
	}

	protected void setOperationCancelButtonEnabled( boolean enable )
	{
	}

	public void setStatus( ImportResult inResult ) {
		importResult = inResult;
	}

	public ImportResult getStatus() {
		return importResult;
		}


	// IRunnableContext API method
	public void run( boolean fork, boolean cancelable, IRunnableWithProgress runnable ) throws InvocationTargetException, InterruptedException
	{
  }

	public void runLoadingLibraries( String fileExtension, Runnable runnable ) throws InvocationTargetException, InterruptedException
	{	
		
		// In skip-dialog test mode the runnable runs synchronously on the workbench display thread
		// through syncExec, and no dialog is shown.
		if( ImportManager.isSkipDialogTestMode() )
		{
			Display messagePumpDisplay = PlatformUI.getWorkbench().getDisplay();
			messagePumpDisplay.syncExec(runnable);
			return;
		}		
		
		// Extensions other than psd or ai leave title, message and icon as empty strings, but the
		// dialog is still requested.
		String titleString = "";
		String message = "";
		String icon = "";
		
		if(fileExtension.equalsIgnoreCase("psd")){
			titleString = ImportArtworkMessages.getString("ImportArtwork.importPsDialogTitle");
			message = ImportArtworkMessages.getString("ImportArtwork.loadingPsLibraries");
			icon = "ps_icon";
		} else if (fileExtension.equalsIgnoreCase("ai")){
			titleString = ImportArtworkMessages.getString("ImportArtwork.importAiDialogTitle");
			message = ImportArtworkMessages.getString("ImportArtwork.loadingAiLibraries");
			icon = "ai_icon";
		}
		
		Map<String, Object> alertData = new HashMap<String, Object>();
		alertData.put("title", titleString);
		alertData.put("message", message);
		alertData.put("icon", icon);
		// The dialog opens at 50 of 100 for library loading, against 5 of 100 for the new-project
		// import.
		alertData.put("progress",50);
		alertData.put("progressRange", 100);

		// The work goes to the dialog manager together with the dialog data instead of being run
		// here.
		FlexDialogManagerInterface.getInstance().doRunnable("ImportProgressDialog", alertData, runnable);	
	}	
	
	public void runImportNewProject( String fileExtension, Runnable runnable ) throws InvocationTargetException, InterruptedException
	{
		
		if( ImportManager.isSkipDialogTestMode() )
		{
			Display messagePumpDisplay = PlatformUI.getWorkbench().getDisplay();
			messagePumpDisplay.syncExec(runnable);
			return;
		}		
		
		String titleString = "";
		String message = "";
		String icon = "";
		
		// Same flow as runLoadingLibraries, but it also accepts fxg, and every known type shows
		// the shared analyzing message.
		if(fileExtension.equalsIgnoreCase("psd")){
			titleString = ImportArtworkMessages.getString("ImportArtwork.importPsDialogTitle");
			message = ImportArtworkMessages.getString("ImportArtwork.analyzing");
			icon = "ps_icon";
		} else if (fileExtension.equalsIgnoreCase("ai")){
			titleString = ImportArtworkMessages.getString("ImportArtwork.importAiDialogTitle");
			message = ImportArtworkMessages.getString("ImportArtwork.analyzing");
			icon = "ai_icon";
		}else if (fileExtension.equalsIgnoreCase("fxg")){
			titleString = ImportArtworkMessages.getString("ImportArtwork.importFxgDialogTitle");
			message = ImportArtworkMessages.getString("ImportArtwork.analyzing");
			icon = "fxg_icon";
		}
		
		Map<String, Object> alertData = new HashMap<String, Object>();
		alertData.put("title", titleString);
		alertData.put("message", message);
		alertData.put("icon", icon);	
		alertData.put("progress",5);
		alertData.put("progressRange", 100);

		FlexDialogManagerInterface.getInstance().doRunnable("ImportProgressDialog", alertData, runnable);	
	}		


	// The progress listener used to give feedback to the user during an import
	class ImportProgressListener implements IImportProgressListener
	{
		/**
		 * All listener output goes through this monitor; getMonitor exposes it so callers can
		 * report to the same dialog.
		 */
		private IProgressMonitor fMonitor;

		public ImportProgressListener()
		{
			fMonitor = new ImportProgressMonitor();
		}

		public IProgressMonitor getMonitor()
		{
			return fMonitor;
		}

		public void phaseStart( int inPhase )
		{
			if (inPhase == IImportProgressListener.PHASE_START )
			{
				// Only PHASE_START calls beginTask: it sets the total to 110 and books START_UNITS
				// at once, so the bar shows 10/110 before any other phase.
				fMonitor.beginTask(ImportArtworkMessages.getString("ImportArtwork.progress"), TOTAL_PROGRESS_COUNT);
				fMonitor.worked(START_UNITS);
				fMonitor.subTask(ImportArtworkMessages.getString("ImportArtwork.analyzing"));
			}
			else if (inPhase == IImportProgressListener.PHASE_LIBRARY_INIT )
			{
				// nothing to report
			}
			else if (inPhase == IImportProgressListener.PHASE_NATIVE_IMPORT )
			{
				// nothing to report
			}
			else if (inPhase == IImportProgressListener.PHASE_TRANSLATE1 )
			{
				fMonitor.subTask(ImportArtworkMessages.getString("ImportArtwork.importingLayers"));
			}
			else if (inPhase == IImportProgressListener.PHASE_TRANSLATE3 )
			{
				// Later translate passes add a second localized line, after a blank line, to the
				// layers message.
				fMonitor.subTask(ImportArtworkMessages.getString("ImportArtwork.importingLayers") + "\n\n" + ImportArtworkMessages.getString("ImportArtwork.severalMinutes"));
			}
			else if (inPhase == IImportProgressListener.PHASE_TRANSLATE5 )
			{
				fMonitor.subTask(ImportArtworkMessages.getString("ImportArtwork.importingLayers") + "\n\n" + ImportArtworkMessages.getString("ImportArtwork.severalMinutes"));
			}
		}

		public void loading( String inFilePath )
		{
		}

		public void warning( String inWarning )
		{
			// The guard is needed because warning is not part of IProgressMonitor; fMonitor is set
			// only in the constructor, to an ImportProgressMonitor.
			if (fMonitor instanceof ImportProgressMonitor)
			{
				((ImportProgressMonitor) fMonitor).warning(inWarning);
			}
		}

		public boolean isCancelled()
		{
			return fMonitor.isCanceled();
		}

		public void progress( int inPercent )
		{
		}

		public void phaseEnd( int inPhase )
		{
			// Each phase end books the units named for the following step: ending PHASE_START adds
			// LIBRARY_INIT_UNITS and ending PHASE_LIBRARY_INIT adds CREATE_PROJTECT_UNITS. Start
			// plus the first three ends gives 10+20+20+30 = 80 of 110.
			switch (inPhase)
			{
			// PHASE_DONE sets worked to the full total through done, whatever has been booked
			// before.
			case IImportProgressListener.PHASE_DONE:
				fMonitor.done();
				break;

			case IImportProgressListener.PHASE_START:
				fMonitor.worked(LIBRARY_INIT_UNITS);
				break;

			case IImportProgressListener.PHASE_LIBRARY_INIT:
				fMonitor.worked(CREATE_PROJTECT_UNITS);
				break;

			case IImportProgressListener.PHASE_NATIVE_IMPORT:
				fMonitor.worked(NATIVE_IMPORT_UNITS);
				break;

			case IImportProgressListener.PHASE_TRANSLATE1:
				fMonitor.worked(TRANSLATE_UNITS);
				break;

			case IImportProgressListener.PHASE_TRANSLATE3:
				fMonitor.worked(TRANSLATE_UNITS);
				break;
				
			case IImportProgressListener.PHASE_TRANSLATE5:
				fMonitor.worked(TRANSLATE_UNITS);
				break;

			// PHASE_LAYERS books nothing, while each of the three translate phases adds 20.
			case IImportProgressListener.PHASE_LAYERS:
				break;

			case IImportProgressListener.PHASE_OPEN:
				fMonitor.worked(OPEN_UNITS);
				break;
			}
		}

		public void phasePartial( int inPhase, int inPartialPercent )
		{
		}
	}


	
	// An ImportProgress monitor for reporting to the Flash portion of the progress dialog.
	class ImportProgressMonitor implements IProgressMonitor
	{
		/**
		 * Starts at 100, so worked calls made before beginTask are scaled against 100.
		 */
		private int m_totalWork = 100;
		private int m_worked = 0;

		public ImportProgressMonitor()
		{
		}

		@Override
		public void beginTask( String name, int totalWork )
		{
			m_totalWork = totalWork;
			// Pumps events for about 10 ms so the dialog can paint before the work begins.
			this.yield( 10 );
		}

		@Override
		public void done()
		{
			m_worked = m_totalWork;
			setDialogProgress();
		}

		@Override
		public void internalWorked( double work )
		{
		}

		@Override
		public boolean isCanceled()
		{
			// Always reports not cancelled, and setCanceled is ignored, so the listener's
			// isCancelled is always false.
			return false;
		}

		@Override
		public void setCanceled(boolean value)
		{
		}

		@Override
		public void setTaskName(String name)
		{
		}

		@Override
		public void subTask(String name)
		{
			FlexDialogManagerInterface.getInstance().setDialogMessage(name);
			pumpMessages();
		}

		public void warning( String name )
		{
			FlexDialogManagerInterface.getInstance().setDialogWarning(name);
			pumpMessages();
		}

		@Override
		public void worked(int work)
		{
			// Work accumulates: two calls of 20 after beginTask with 110 report 40/110 to the
			// dialog.
			m_worked += work;
			setDialogProgress();
		}

		// Keeps the UI responsive for the given time
		public void yield( int milliseconds )
		{
			// The loop pumps events and then sleeps; sleep blocks until the next event, so the
			// loop ends at the first wake after the deadline or when the display is disposed.
			long endTime = System.currentTimeMillis() + milliseconds;
			Display messagePumpDisplay = PlatformUI.getWorkbench().getDisplay();
			while(!messagePumpDisplay.isDisposed() && System.currentTimeMillis() < endTime)
			{
				pumpMessages();
				messagePumpDisplay.sleep();
			}
		}

		private void setDialogProgress(){
			FlexDialogManagerInterface.getInstance().setDialogProgress(m_worked, m_totalWork);
			pumpMessages();
		}

		private void pumpMessages(){
			// Keep the UI alive whilst we work
			Display messagePumpDisplay = PlatformUI.getWorkbench().getDisplay();
			// A disposed display is skipped, since SWT throws when a disposed display is read;
			// otherwise events are dispatched until readAndDispatch reports none pending.
			if ( messagePumpDisplay.isDisposed() ) return;
			while(messagePumpDisplay.readAndDispatch());
		}
	};

}
