// Stand-in for the host IDE's provider of ActionScript document models: the model of a file from its
// current text; an .mxml file's model also gives the parsed MXML.
package com.adobe.flexide.as.core.document;

import com.adobe.flexbuilder.codemodel.common.IMXMLDataProvider;
import com.adobe.flexbuilder.codemodel.mxml.MXMLData;
import com.adobe.flexbuilder.designmodel.DesignModelManager;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

public class ASModelProvider
{
	private static final ASModelProvider PROVIDER = new ASModelProvider();

	private static class MXMLModel implements IASModel, IMXMLDataProvider
	{
		private final IFile file;
		private final MXMLData data;
		MXMLModel(IFile file, String text) { this.file = file; data = new MXMLData(text); }
		public IFile getFile() { return file; }
		public MXMLData getMXMLData() { return data; }
	}

	public static ASModelProvider getProvider()
	{
		return PROVIDER;
	}

	/** The model of the file, or null when it can't be read. */
	public IASModel getModel(IFile file)
	{
		String text;
		try
		{
			text = DesignModelManager.read(file);
		}
		catch (CoreException e)
		{
			return null;
		}
		if ("mxml".equals(file.getFileExtension()))
			return new MXMLModel(file, text);
		return () -> file;
	}
}
