/*
 * Bundle activator that keeps the running instance in a static field between start and stop, hands
 * preference lookups to the core MXML plugin's store, and writes error entries to its own log.
 */
package com.adobe.thermo.mxml.editor;

import com.adobe.flexide.mxml.core.MXMLCorePlugin;

import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class MXMLEditorPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.adobe.thermo.mxml.editor";
	
	private static MXMLEditorPlugin plugin;
	
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}
	
	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}
	
	public static MXMLEditorPlugin getDefault() {
		return plugin;
	}
	
	@SuppressWarnings("restriction")
	public IPreferenceStore getPreferenceStore() {
		return MXMLCorePlugin.getDefault().getPreferenceStore();
	}
	
	/**
	 * Goes through getDefault, so it works only while the bundle is started; after stop that field
	 * is null.
	 */
	public static void log(String message, Throwable e) {
		MXMLEditorPlugin.getDefault().getLog().log(new Status(Status.ERROR,MXMLEditorPlugin.PLUGIN_ID,
				message,e));
	}
}
