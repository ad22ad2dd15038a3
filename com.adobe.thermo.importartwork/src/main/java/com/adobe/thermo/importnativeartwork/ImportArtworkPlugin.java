/*
 * Activates the native artwork import plug-in. start installs the external clipboard helper on the
 * MXML model and looks up the platform's native importer library. Only when that library is found
 * does it configure and initialize the native importer, and then CoolType with the address the
 * importer returns. AWT and ImageIO are then warmed up, on a background thread on Mac and inline
 * elsewhere. A static field holds the running instance from construction until stop, and the
 * static log and preference helpers go through it.
 */
package com.adobe.thermo.importnativeartwork;

import com.adobe.flexbuilder.mxmlmodel.MXMLModel;
import com.adobe.flexbuilder.utils.osnative.NativeControl;
import com.adobe.flexbuilder.utils.osnative.NativeMemStats;
import com.adobe.flexide.nativelibs.CoolTypeJNI;
import com.adobe.flexide.nativelibs.NativeImporter;
import com.adobe.flexide.nativelibs.NativeLibsPlugin;
import com.adobe.thermo.importnativeartwork.clipboard.ExternalClipboardOperations;
import com.adobe.thermo.interfaces.DebugInterface;
import com.adobe.thermo.preferences.LocaleSettingsManager;

import java.awt.Toolkit;
import java.util.Date;

import javax.imageio.ImageIO;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/*
 * Plugin activator for native artwork import
 */
public class ImportArtworkPlugin extends AbstractUIPlugin implements IStartup {

	public static final String PLUGIN_ID = "com.adobe.thermo.importartwork";

	// the shared instance
	private static ImportArtworkPlugin plugin;

	public ImportArtworkPlugin() {
		plugin = this;
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);
		MXMLModel.setExternalClipboardHelper(new ExternalClipboardOperations());

		String importerLib;

		// Mac gets the .bundle form of the importer and every other OS the .dll name; the path
		// lookup below resolves whichever name was chosen.
		if (Platform.getOS().equals("macosx")) {
			importerLib = "AIFXGImporter.bundle";
		} else {
			importerLib = "AIFXGImporter.dll";
		}

		String importersPath = NativeLibsPlugin.getPathForNativeLib(importerLib);

		// When no library path is found, neither the importer nor CoolType is initialized, and
		// start goes straight on to the AWT step.
		if (importersPath != null) {
			// Folder path and locale are set before Initialize, and the BIB address proc is read
			// only after it, since CoolType.Initialize takes that value.
			NativeImporter.SetImportersFolderPath(importersPath);
			NativeImporter.SetImporterLocale(LocaleSettingsManager.getCurrentLocale());
			NativeImporter.Initialize();
			int bibAddressProc = NativeImporter.GetBIBAddressProc();
			CoolTypeJNI.Initialize(false, bibAddressProc);
		}

		// On Mac, AWT initialization is done on a separate thread.
		if (NativeControl.isMacOSX()) {
			Thread awtThread = new Thread(new Runnable() {
				public void run() {
					initializeAWT();
				}
			});
			awtThread.start();
		} else {
			initializeAWT();
		}
	}

	private void initializeAWT() {
		// Loads the default AWT toolkit and has ImageIO register any image reader and writer
		// plug-ins on the class path, so later image work finds them ready.
		Toolkit.getDefaultToolkit();
		ImageIO.scanForPlugins();
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static ImportArtworkPlugin getDefault() {
		return plugin;
	}

	public static void log(String message, Throwable e) {
		ImportArtworkPlugin plugin = ImportArtworkPlugin.getDefault();
		plugin.getLog().log(
				new Status(Status.ERROR, plugin.getBundle().getSymbolicName(), 1, message, e));
	}

	/**
	 * Keys join section and name with an underscore, so section "Import" and key "Scale" read the
	 * int stored under "Import_Scale"; setPreferenceInt writes the same key.
	 */
	public static int getPreferenceInt(String strSection, String strKeyName) {
		return ImportArtworkPlugin.getDefault().getPreferenceStore()
				.getInt(strSection + "_" + strKeyName);
	}

	public static void setPreferenceInt(String strSection, String strKeyName, int iSetting) {
		ImportArtworkPlugin.getDefault().getPreferenceStore()
				.setValue(strSection + "_" + strKeyName, iSetting);
	}

	/**
	 * Does nothing; all setup happens in start.
	 */
	public void earlyStartup() {
	}

	/**
	 * Spawn a thread to do some periodic dumping of debug memory status
	 */
	private void spawnMemStatusThread() {
		Thread t = new Thread() {
			public void run() {
				try {
					// Waits ten seconds before the first report. Each report is posted to the UI
					// thread with asyncExec and prints native memory stats, the JVM maximum and
					// free memory in kilobytes, and player memory when a debug interface exists.
					Thread.sleep(10000);
					while (true) {
						Display.getDefault().asyncExec(new Runnable() {
							public void run() {
								String s = NativeMemStats.getNativeMemStats();
								System.out
										.println("Process memory status @ " + new Date());
								System.out.println(s);

								Runtime runtime = Runtime.getRuntime();
								System.out.println(String.format("%8dK java heap size",
										runtime.maxMemory() / (1024)));

								System.out.println(String.format("%8dK java free memory",
										runtime.freeMemory() / (1024)));

								DebugInterface dbg = DebugInterface.getInstance();
								if (dbg != null) {
									Double mem = dbg.getTotalMemory(false);
									System.out.println(String.format("%8dK player memory used",
											mem.intValue() / 1024));
								}
							}
						});
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
	}

}
