/*
 * Defines the callbacks an import reports through: numbered phases bracketed by phaseStart and
 * phaseEnd, overall and per-phase percent progress, file loading notices and warnings, plus a
 * cancel query and the IProgressMonitor behind the listener.
 */
package com.adobe.thermo.importnativeartwork.ui;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IImportProgressListener
{
	/**
	 * Phase ids are the consecutive ints 0 to 8, and ImportProgressDialog's listener matches on
	 * them in an if chain and a switch.
	 */
	public static final int	PHASE_START = 0;
	public static final int PHASE_LIBRARY_INIT = 1;
	public static final int PHASE_NATIVE_IMPORT = 2;
	public static final int PHASE_TRANSLATE1 = 3;
	public static final int PHASE_TRANSLATE3 = 4;
	public static final int PHASE_TRANSLATE5 = 5;
	public static final int PHASE_LAYERS = 6;
	public static final int PHASE_OPEN = 7;
	public static final int PHASE_DONE = 8;

	public void phaseStart( int inPhase );
	public void phaseEnd( int inPhase );

	public void progress( int inPercent );

	public void loading( String inFilePath );

	public void phasePartial(int inPhase, int inPartialPercent);
	public void warning( String inWarning );

	public boolean isCancelled();

	public IProgressMonitor getMonitor();
}
